/*
 * Maintains the user–role join table: deleteByUserId clears all of a user's links and batchInsert
 * writes many in one statement, so calling them in that order replaces a user's roles.
 */
package com.brarolin.module.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brarolin.module.system.entity.UserRole;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import java.util.List;

/**
 * 用户角色关联Mapper
 */
@Mapper
public interface UserRoleMapper extends BaseMapper<UserRole> {

    @Delete("DELETE FROM sys_user_role WHERE user_id = #{userId}")
    int deleteByUserId(@Param("userId") Long userId);

    /**
     * Only userId and roleId are written and the id comes from the auto-increment column; two
     * items give (u,r1),(u,r2).
     */
    @Insert("<script>INSERT INTO sys_user_role (user_id, role_id) VALUES "
            + "<foreach collection=\"list\" item=\"item\" separator=\",\">(#{item.userId}, #{item.roleId})</foreach>"
            + "</script>")
    int batchInsert(@Param("list") List<UserRole> list);

    @Select("SELECT role_id FROM sys_user_role WHERE user_id = #{userId}")
    List<Long> selectRoleIdsByUserId(@Param("userId") Long userId);
}
