/*
 * Reads permissions as flat lists ordered by parent, sort order and id, so each level comes out in
 * display order; the per-user query filters by status, while the per-role and full queries also
 * return disabled rows.
 */
package com.brarolin.module.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brarolin.module.system.entity.Permission;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import java.util.List;

/**
 * 权限Mapper
 */
@Mapper
public interface PermissionMapper extends BaseMapper<Permission> {

    /**
     * 用户经由启用的角色得到的启用权限（去重）
     */
    @Select("SELECT DISTINCT p.* FROM sys_permission p "
            + "JOIN sys_role_permission rp ON rp.permission_id = p.id "
            + "JOIN sys_role r ON r.id = rp.role_id AND r.status = 1 "
            + "JOIN sys_user_role ur ON ur.role_id = r.id "
            + "WHERE ur.user_id = #{userId} AND p.status = 1 ORDER BY p.parent_id, p.sort_order, p.id")
    List<Permission> selectPermissionsByUserId(@Param("userId") Long userId);

    /**
     * Includes disabled permissions and ignores the status of the role itself.
     */
    @Select("SELECT p.* FROM sys_permission p JOIN sys_role_permission rp ON rp.permission_id = p.id "
            + "WHERE rp.role_id = #{roleId} ORDER BY p.parent_id, p.sort_order, p.id")
    List<Permission> selectPermissionsByRoleId(@Param("roleId") Long roleId);

    /**
     * Every permission regardless of status, with no paging.
     */
    @Select("SELECT * FROM sys_permission ORDER BY parent_id, sort_order, id")
    List<Permission> selectAll();
}
