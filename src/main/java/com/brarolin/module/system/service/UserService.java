/*
 * Declares user administration: paging filtered by keyword, department, role and status, create,
 * update and delete, a password change and profile update for the caller, an admin password reset
 * that returns the generated password, reading a user's roles and permissions, and assigning roles
 * to a user.
 */
package com.brarolin.module.system.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.module.system.dto.ChangePasswordDTO;
import com.brarolin.module.system.dto.UpdateProfileDTO;
import com.brarolin.module.system.dto.UserDTO;
import com.brarolin.module.system.vo.PermissionVO;
import com.brarolin.module.system.vo.RoleVO;
import com.brarolin.module.system.vo.UserVO;

import java.util.List;

public interface UserService {

    Page<UserVO> listPage(Page<UserVO> page, String keyword, Long departmentId, Long roleId, Integer status);

    UserVO getById(Long id);

    void create(UserDTO dto);

    void update(UserDTO dto);

    void delete(Long id);

    void changePassword(ChangePasswordDTO dto);

    void updateProfile(UpdateProfileDTO dto);

    /**
     * @return 新的随机密码
     */
    String resetPassword(Long id);

    List<RoleVO> getRolesByUserId(Long userId);

    List<PermissionVO> getPermissionsByUserId(Long userId);

    void assignRoles(Long userId, List<Long> roleIds);
}
