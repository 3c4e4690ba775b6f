/*
 * Declares permission queries: a filtered page, a filtered tree, the full list, and lists scoped
 * to one user or one role, plus create, update by DTO and delete by id. The page and tree take the
 * same keyword, type and status filters.
 */
package com.brarolin.module.system.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.module.system.dto.PermissionDTO;
import com.brarolin.module.system.vo.PermissionVO;

import java.util.List;

public interface PermissionService {

    Page<PermissionVO> listPage(Page<PermissionVO> page, String keyword, String permissionType, Integer status);

    PermissionVO getById(Long id);

    List<PermissionVO> listByUserId(Long userId);

    List<PermissionVO> listByRoleId(Long roleId);

    List<PermissionVO> listAllTree(String keyword, String permissionType, Integer status);

    List<PermissionVO> listAll();

    void create(PermissionDTO dto);

    void update(PermissionDTO dto);

    void delete(Long id);
}
