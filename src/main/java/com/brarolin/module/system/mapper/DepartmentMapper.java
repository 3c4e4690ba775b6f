/*
 * Department data access: besides the inherited CRUD, two checks ask whether a department still
 * has child departments or users assigned to it.
 */
package com.brarolin.module.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brarolin.module.system.entity.Department;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 部门Mapper
 */
@Mapper
public interface DepartmentMapper extends BaseMapper<Department> {

    /**
     * True as soon as one row names this id as its parent, so only direct children are checked.
     */
    @Select("SELECT EXISTS(SELECT 1 FROM sys_department WHERE parent_id = #{id})")
    boolean existsChildren(@Param("id") Long id);

    @Select("SELECT COUNT(*) FROM sys_user WHERE department_id = #{deptId}")
    int countUsersByDeptId(@Param("deptId") Long deptId);
}
