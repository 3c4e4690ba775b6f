package com.brarolin.module.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brarolin.module.system.entity.DictData;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import java.util.List;

/**
 * 字典数据Mapper
 */
@Mapper
public interface DictDataMapper extends BaseMapper<DictData> {

    /**
     * 某类型下启用的字典项
     */
    @Select("SELECT * FROM sys_dict_data WHERE dict_type_code = #{dictType} AND status = 1 ORDER BY sort_order, id")
    List<DictData> selectByType(@Param("dictType") String dictType);

    /**
     * 某类型下全部字典项（含禁用）
     */
    @Select("SELECT * FROM sys_dict_data WHERE dict_type_code = #{dictType} ORDER BY sort_order, id")
    List<DictData> selectAllByType(@Param("dictType") String dictType);
}
