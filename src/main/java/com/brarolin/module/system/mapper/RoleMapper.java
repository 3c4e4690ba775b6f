/*
 * Role data access plus the role–permission join table: reading a role's permission ids and
 * listing a user's roles, while the delete and insert methods together let a caller replace a
 * role's permission set.
 */
package com.brarolin.module.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brarolin.module.system.entity.Role;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import java.util.List;

/**
 * 角色Mapper，角色与权限的关联在 sys_role_permission
 */
@Mapper
public interface RoleMapper extends BaseMapper<Role> {

    /**
     * Reads ids straight from the join table, without joining sys_permission.
     */
    @Select("SELECT permission_id FROM sys_role_permission WHERE role_id = #{roleId}")
    List<Long> selectPermissionIdsByRoleId(@Param("roleId") Long roleId);

    /**
     * Returns disabled roles too, ordered by sort order and then id.
     */
    @Select("SELECT r.* FROM sys_role r JOIN sys_user_role ur ON ur.role_id = r.id "
            + "WHERE ur.user_id = #{userId} ORDER BY r.sort_order, r.id")
    List<Role> selectRolesByUserId(@Param("userId") Long userId);

    /**
     * Returns the number of links removed, which is zero when the role had none.
     */
    @Delete("DELETE FROM sys_role_permission WHERE role_id = #{roleId}")
    int deleteRolePermissions(@Param("roleId") Long roleId);

    /**
     * Builds one multi-row INSERT, e.g. roleId 5 with permissionIds [1, 2] gives (5,1),(5,2).
     */
    @Insert("<script>INSERT INTO sys_role_permission (role_id, permission_id) VALUES "
            + "<foreach collection=\"permissionIds\" item=\"permissionId\" separator=\",\">(#{roleId}, #{permissionId})</foreach>"
            + "</script>")
    int insertRolePermissions(@Param("roleId") Long roleId, @Param("permissionIds") List<Long> permissionIds);
}
