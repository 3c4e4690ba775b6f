/*
 * Declares role management: filtered paging, listing all roles or a user's roles, create, update
 * and delete, and reading or replacing the permission ids assigned to a role.
 */
package com.brarolin.module.system.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.module.system.dto.RoleDTO;
import com.brarolin.module.system.vo.RoleVO;

import java.util.List;

public interface RoleService {

    Page<RoleVO> listPage(Page<RoleVO> page, String keyword, String roleType, Integer status);

    RoleVO getById(Long id);

    List<RoleVO> listByUserId(Long userId);

    List<RoleVO> listAll();

    void create(RoleDTO dto);

    void update(RoleDTO dto);

    void delete(Long id);

    void assignPermissions(Long roleId, List<Long> permissionIds);

    List<Long> getPermissionIdsByRoleId(Long roleId);
}
