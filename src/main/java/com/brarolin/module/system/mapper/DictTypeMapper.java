/*
 * Looks up dictionary types by their code, in addition to the inherited CRUD by id.
 */
package com.brarolin.module.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brarolin.module.system.entity.DictType;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 字典类型Mapper
 */
@Mapper
public interface DictTypeMapper extends BaseMapper<DictType> {

    /**
     * Returns null when no type has the given code.
     */
    @Select("SELECT * FROM sys_dict_type WHERE dict_code = #{dictCode}")
    DictType selectByCode(@Param("dictCode") String dictCode);

    /**
     * Answers only whether the code is taken, without loading the row.
     */
    @Select("SELECT EXISTS(SELECT 1 FROM sys_dict_type WHERE dict_code = #{dictCode})")
    boolean existsByCode(@Param("dictCode") String dictCode);
}
