/*
 * Manages user accounts: paged search, detail lookup, creation, editing, deletion, password
 * changes and resets, profile edits, and user-role assignment, all through MyBatis-Plus mappers.
 * User rows go through UserMapper and user-role link rows through UserRoleMapper, and each UserVO
 * returned by listPage or getById gets its role IDs from one extra lookup per record. Detail, role
 * and permission results sit in three Spring caches keyed by user ID; update, delete and
 * assignRoles evict all three entries for that user after they succeed. Passwords are stored only
 * as PasswordEncoder hashes, and update keeps the stored hash so only changePassword and
 * resetPassword replace it.
 */
package com.brarolin.module.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.exception.BusinessException;
import com.brarolin.common.utils.SecurityUtils;
import com.brarolin.module.system.dto.ChangePasswordDTO;
import com.brarolin.module.system.dto.UpdateProfileDTO;
import com.brarolin.module.system.dto.UserDTO;
import com.brarolin.module.system.entity.Department;
import com.brarolin.module.system.entity.Permission;
import com.brarolin.module.system.entity.Role;
import com.brarolin.module.system.entity.User;
import com.brarolin.module.system.entity.UserRole;
import com.brarolin.module.system.mapper.DepartmentMapper;
import com.brarolin.module.system.mapper.PermissionMapper;
import com.brarolin.module.system.mapper.RoleMapper;
import com.brarolin.module.system.mapper.UserMapper;
import com.brarolin.module.system.mapper.UserRoleMapper;
import com.brarolin.module.system.service.UserService;
import com.brarolin.module.system.vo.DepartmentVO;
import com.brarolin.module.system.vo.PermissionVO;
import com.brarolin.module.system.vo.RoleVO;
import com.brarolin.module.system.vo.UserVO;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 用户Service实现类
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class UserServiceImpl implements UserService {

    /**
     * Shared across calls and threads; it supplies the random bytes for resetPassword.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Lombok generates a constructor over these final fields, so Spring injects each mapper and
     * the encoder through it.
     */
    private final UserMapper userMapper;
    private final DepartmentMapper departmentMapper;
    private final UserRoleMapper userRoleMapper;
    private final RoleMapper roleMapper;
    private final PermissionMapper permissionMapper;
    private final PasswordEncoder passwordEncoder;

    /**
     * Builds one filter from the optional arguments, orders users by newest creation time, then
     * rebuilds the page as UserVO with the same current, size and total. Each null or blank
     * argument drops its condition; with all of them null every user is listed.
     */
    @Override
    public Page<UserVO> listPage(Page<UserVO> page, String keyword, Long departmentId, Long roleId, Integer status) {
        log.info("查询用户列表，页码：{}，每页数量：{}，关键词：{}，部门ID：{}，角色ID：{}，状态：{}",
            page.getCurrent(), page.getSize(), keyword, departmentId, roleId, status);

        // 构建查询条件
        LambdaQueryWrapper<User> wrapper = new LambdaQueryWrapper<>();
        // Passing the keyword check as the condition wraps both LIKEs in parentheses, so the OR
        // stays inside and later filters AND onto the whole group; a blank keyword adds nothing.
        wrapper.and(StringUtils.hasText(keyword), w -> w
            .like(User::getUsername, keyword)
            .or()
            .like(User::getRealName, keyword)
        );
        wrapper.eq(departmentId != null, User::getDepartmentId, departmentId);
        // 按角色筛选:需要通过子查询
        if (roleId != null) {
            // The subquery correlates on sys_user.id and keeps users with at least one link row
            // for this role, one result row per user; roleId is bound to the {0} placeholder as a
            // parameter.
            wrapper.exists("SELECT 1 FROM sys_user_role ur WHERE ur.user_id = sys_user.id AND ur.role_id = {0}", roleId);
        }
        wrapper.eq(status != null, User::getStatus, status);
        wrapper.orderByDesc(User::getCreateTime);

        // 分页查询
        Page<User> userPage = userMapper.selectPage(
            new Page<>(page.getCurrent(), page.getSize()),
            wrapper
        );

        // 转换为VO
        Page<UserVO> voPage = new Page<>(page.getCurrent(), page.getSize(), userPage.getTotal());
        // convertToVO runs one role-ID query per record, so a page of 20 users costs 20 extra
        // lookups.
        voPage.setRecords(userPage.getRecords().stream()
            .map(this::convertToVO)
            .collect(Collectors.toList()));

        return voPage;
    }

    /**
     * 根据ID查询用户详情
     *
     * @param id 用户ID
     * @return 用户详情
     */
    @Override
    @Cacheable(value = "user:detail", key = "#id", unless = "#result == null")
    public UserVO getById(Long id) {
        // The body runs only when user:detail has no entry for this id; a missing user throws, and
        // because exceptions are not cached the next call queries again.
        log.info("查询用户详情，ID：{}（未命中缓存，查数据库）", id);

        // 查询用户
        User user = userMapper.selectById(id);
        if (user == null) {
            throw new BusinessException("用户不存在，这个ID是不是搞错了");
        }

        // 转换为VO
        return convertToVO(user);
    }

    /**
     * Validation order is unique username, password of 6 to 20 characters, existing department
     * when one is given, then a non-blank role code. The role code is required even when roleIds
     * are supplied, in which case roleIds win and the code is never looked up.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void create(UserDTO dto) {
        log.info("新增用户，用户名：{}", dto.getUsername());

        // 检查用户名是否存在
        LambdaQueryWrapper<User> checkWrapper = new LambdaQueryWrapper<>();
        checkWrapper.eq(User::getUsername, dto.getUsername());
        Long count = userMapper.selectCount(checkWrapper);
        if (count > 0) {
            throw new BusinessException("用户名已存在（可能是已删除的用户），请换个用户名");
        }

        // 验证密码
        if (!StringUtils.hasText(dto.getPassword())) {
            throw new BusinessException("密码不能为空，在搞什么");
        }
        // Length counts chars, so "abc12" (5) and any 21-character password fail, while lengths 6
        // and 20 pass.
        if (dto.getPassword().length() < 6 || dto.getPassword().length() > 20) {
            throw new BusinessException("密码长度必须在6-20之间");
        }

        // 验证部门是否存在，同时获取部门名称
        String departmentName = null;
        if (dto.getDepartmentId() != null) {
            Department dept = departmentMapper.selectById(dto.getDepartmentId());
            if (dept == null) {
                throw new BusinessException("主部门不存在，这个憨批的部门ID搞错了");
            }
            departmentName = dept.getDepartmentName();
        }

        // 验证角色：必须传递角色码
        if (!StringUtils.hasText(dto.getUserRole())) {
            throw new BusinessException("角色不能为空，必须选择一个角色");
        }

        // 创建用户实体
        User user = new User();
        // Copies every same-named property, including the plain password, which the encoded hash
        // replaces a few lines below.
        BeanUtils.copyProperties(dto, user);

        // 设置部门冗余名称
        if (departmentName != null) {
            user.setDepartmentName(departmentName);
        }

        // 密码必须加密
        user.setPassword(passwordEncoder.encode(dto.getPassword()));

        // 设置默认漏洞统计数据
        user.setVulnSubmittedCount(0);
        user.setVulnFixedCount(0);

        // 插入用户
        userMapper.insert(user);
        // The insert fills the generated id into the entity, which the role rows below need.
        log.info("新增用户成功，用户ID：{}", user.getId());

        // 保存用户角色关联
        if (!CollectionUtils.isEmpty(dto.getRoleIds())) {
            // 使用roleIds字段
            saveRoles(user.getId(), dto.getRoleIds());
        } else if (StringUtils.hasText(dto.getUserRole())) {
            // 使用userRole字段(角色码)
            // 根据角色码查询角色ID
            Role role = roleMapper.selectOne(new LambdaQueryWrapper<Role>()
                .eq(Role::getRoleCode, dto.getUserRole())
            );
            // This check runs after the insert; throwing here rolls back the new user too, since
            // rollbackFor covers all exceptions.
            if (role == null) {
                throw new BusinessException("角色不存在：" + dto.getUserRole());
            }
            saveRoles(user.getId(), List.of(role.getId()));
            log.info("通过userRole字段分配角色，角色代码：{}，角色ID：{}", dto.getUserRole(), role.getId());
        }
    }

    /**
     * The three cache entries for dto.id are evicted only after the method returns normally; a
     * thrown BusinessException leaves them in place.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = {"user:detail", "user:roles", "user:permissions"}, key = "#dto.id")
    public void update(UserDTO dto) {
        log.info("修改用户，用户ID：{}，清除缓存", dto.getId());

        // 检查用户是否存在
        User user = userMapper.selectById(dto.getId());
        if (user == null) {
            throw new BusinessException("用户不存在，这个ID是不是搞错了");
        }

        // 检查用户名是否存在（排除自己）
        if (!user.getUsername().equals(dto.getUsername())) {
            // Only checked when the name changes; the ne on id keeps this user's own row out of
            // the count.
            LambdaQueryWrapper<User> checkWrapper = new LambdaQueryWrapper<>();
            checkWrapper.eq(User::getUsername, dto.getUsername());
            checkWrapper.ne(User::getId, dto.getId());
            Long count = userMapper.selectCount(checkWrapper);
            if (count > 0) {
                throw new BusinessException("用户名已存在（可能是已删除的用户），请换个用户名");
            }
        }

        // 验证部门是否存在，同时获取部门名称
        String departmentName = null;
        if (dto.getDepartmentId() != null) {
            Department dept = departmentMapper.selectById(dto.getDepartmentId());
            if (dept == null) {
                throw new BusinessException("主部门不存在，这个憨批的部门ID搞错了");
            }
            departmentName = dept.getDepartmentName();
        }

        // 保存原密码
        String originalPassword = user.getPassword();

        // 修改用户信息（不修改密码）
        BeanUtils.copyProperties(dto, user);

        // 设置部门冗余名称
        if (departmentName != null) {
            user.setDepartmentName(departmentName);
        }

        // 密码不在这里修改，使用原密码
        user.setPassword(originalPassword);

        // copyProperties above also copies the DTO's password and its null fields, so the hash
        // saved before the copy was restored first; null DTO fields still overwrite the loaded
        // values in this write.
        userMapper.updateById(user);
        log.info("修改用户成功，用户ID：{}", user.getId());

        // 更新用户角色关联
        if (dto.getRoleIds() != null) {
            // 先删除原有角色关联
            userRoleMapper.deleteByUserId(user.getId());
            // 再保存新的角色关联
            if (!CollectionUtils.isEmpty(dto.getRoleIds())) {
                // A non-null but empty roleIds list still passed the delete above and skips this,
                // leaving the user with no roles; only a null list falls through to the userRole
                // code.
                saveRoles(user.getId(), dto.getRoleIds());
            }
        } else if (StringUtils.hasText(dto.getUserRole())) {
            // 如果没有传递roleIds，但有userRole字段，也更新角色
            // 根据角色码查询角色ID
            Role role = roleMapper.selectOne(new LambdaQueryWrapper<Role>()
                .eq(Role::getRoleCode, dto.getUserRole())
            );
            // The code is resolved before the old links are deleted, so an unknown code fails
            // without touching existing roles.
            if (role == null) {
                throw new BusinessException("角色不存在：" + dto.getUserRole());
            }
            // 先删除原有角色关联
            userRoleMapper.deleteByUserId(user.getId());
            // 保存新的角色关联
            saveRoles(user.getId(), List.of(role.getId()));
            log.info("通过userRole字段更新角色，角色代码：{}，角色ID：{}", dto.getUserRole(), role.getId());
        }
    }

    /**
     * Removes the user row, then every role link for that id, in one transaction; the caches are
     * cleared only after both succeed.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = {"user:detail", "user:roles", "user:permissions"}, key = "#id")
    public void delete(Long id) {
        log.info("删除用户，用户ID：{}，清除缓存", id);

        // 检查用户是否存在
        User user = userMapper.selectById(id);
        if (user == null) {
            throw new BusinessException("用户不存在，这个ID是不是搞错了");
        }

        // 删除用户
        userMapper.deleteById(id);

        // 删除用户角色关联
        userRoleMapper.deleteByUserId(id);

        log.info("删除用户成功，用户ID：{}", id);
    }

    /**
     * Works only on the logged-in user from SecurityUtils, never on an id from the request; a
     * confirmation mismatch is rejected before any database read.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void changePassword(ChangePasswordDTO dto) {
        log.info("修改密码，用户ID：{}", SecurityUtils.getCurrentUserId());

        // 检查新密码和确认密码是否一致
        if (!dto.getNewPassword().equals(dto.getConfirmPassword())) {
            throw new BusinessException("新密码和确认密码不一致，这个憨批再看看");
        }

        // 获取当前登录用户ID
        Long userId = SecurityUtils.getCurrentUserId();

        // 查询用户
        User user = userMapper.selectById(userId);
        if (user == null) {
            throw new BusinessException("用户不存在，这个会话过期了");
        }

        // 验证旧密码
        if (!passwordEncoder.matches(dto.getOldPassword(), user.getPassword())) {
            // matches hashes the supplied old password and compares it with the stored hash; a
            // wrong one stops here with no write.
            throw new BusinessException("旧密码不正确，这个憨批记性不好");
        }

        // 更新密码
        user.setPassword(passwordEncoder.encode(dto.getNewPassword()));
        // The loaded entity is written back with only its password replaced by the new hash.
        userMapper.updateById(user);

        log.info("修改密码成功，用户ID：{}", userId);
    }

    /**
     * Only user:detail for the current user is evicted; the SpEL key calls SecurityUtils directly,
     * giving the same id the body uses.
     */
    @Override
    @CacheEvict(value = "user:detail", key = "T(com.brarolin.common.utils.SecurityUtils).getCurrentUserId()")
    public void updateProfile(UpdateProfileDTO dto) {
        // 获取当前登录用户ID
        Long currentUserId = SecurityUtils.getCurrentUserId();
        
        log.info("用户更新个人信息，用户ID：{}", currentUserId);
        
        // 更新当前用户的个人信息
        User user = new User();
        // Starting from an empty entity, only id and non-null DTO fields are set, so with
        // MyBatis-Plus's default null-skipping update a null field is left unchanged while an
        // empty string is written.
        user.setId(currentUserId);
        if (dto.getRealName() != null) {
            user.setRealName(dto.getRealName());
        }
        if (dto.getPhone() != null) {
            user.setPhone(dto.getPhone());
        }
        if (dto.getEmail() != null) {
            user.setEmail(dto.getEmail());
        }
        userMapper.updateById(user);
        
        log.info("用户个人信息更新成功");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public String resetPassword(Long userId) {
        log.info("重置密码，用户ID：{}", userId);

        // 检查用户是否存在
        User user = userMapper.selectById(userId);
        if (user == null) {
            throw new BusinessException("用户不存在，这个ID是不是搞错了");
        }

        // 重置为随机密码（12位），由管理员转告用户
        byte[] randomBytes = new byte[9];
        // Nine random bytes encode to exactly 12 URL-safe Base64 characters (9 / 3 × 4 = 12) with
        // no padding, drawn from letters, digits, '-' and '_'.
        SECURE_RANDOM.nextBytes(randomBytes);
        String newPassword = Base64.getUrlEncoder().encodeToString(randomBytes);
        user.setPassword(passwordEncoder.encode(newPassword));
        userMapper.updateById(user);

        log.info("重置密码成功，用户ID：{}", userId);
        // The plain password leaves only through this return value; the database holds just its
        // hash.
        return newPassword;
    }

    /**
     * 保存用户角色关联
     */
    private void saveRoles(Long userId, List<Long> roleIds) {
        // Each id becomes one link row in list order; duplicate ids are not removed.
        List<UserRole> list = roleIds.stream().map(roleId -> {
            UserRole ur = new UserRole();
            ur.setUserId(userId);
            ur.setRoleId(roleId);
            return ur;
        }).collect(Collectors.toList());
        // An empty list skips the batch call entirely.
        if (!list.isEmpty()) {
            userRoleMapper.batchInsert(list);
        }
    }

    /**
     * 转换为VO
     */
    private UserVO convertToVO(User user) {
        // Copies matching properties, then attaches role IDs read from the link table for this
        // user.
        UserVO vo = new UserVO();
        BeanUtils.copyProperties(user, vo);

        // 查询用户角色
        List<Long> roleIds = userRoleMapper.selectRoleIdsByUserId(user.getId());
        vo.setRoleIds(roleIds);

        return vo;
    }

    /**
     * 转换部门为VO
     */
    private DepartmentVO convertDeptToVO(Department dept) {
        // Plain property copy with no extra lookup.
        DepartmentVO vo = new DepartmentVO();
        BeanUtils.copyProperties(dept, vo);
        return vo;
    }

    // ==================== RBAC相关接口实现 ====================

    /**
     * 查询用户的角色列表
     *
     * @param userId 用户ID
     * @return 角色列表
     */
    @Override
    @Cacheable(value = "user:roles", key = "#userId", unless = "#result == null || #result.isEmpty()")
    public List<RoleVO> getRolesByUserId(Long userId) {
        // Empty role lists are not cached, so a user with no roles reaches the database on every
        // call.
        log.info("查询用户角色列表，用户ID：{}（未命中缓存，查数据库）", userId);
        List<Role> roles = roleMapper.selectRolesByUserId(userId);
        return roles.stream().map(role -> {
            RoleVO vo = new RoleVO();
            BeanUtils.copyProperties(role, vo);
            return vo;
        }).collect(Collectors.toList());
    }

    /**
     * 查询用户的有效权限列表
     *
     * @param userId 用户ID
     * @return 权限列表
     */
    @Override
    @Cacheable(value = "user:permissions", key = "#userId", unless = "#result == null || #result.isEmpty()")
    public List<PermissionVO> getPermissionsByUserId(Long userId) {
        // As with roles, an empty permission list is not cached and is queried again on each call.
        log.info("查询用户权限列表，用户ID：{}（未命中缓存，查数据库）", userId);
        List<Permission> permissions = permissionMapper.selectPermissionsByUserId(userId);
        return permissions.stream().map(permission -> {
            PermissionVO vo = new PermissionVO();
            BeanUtils.copyProperties(permission, vo);
            return vo;
        }).collect(Collectors.toList());
    }

    /**
     * 为用户分配角色
     *
     * @param userId  用户ID
     * @param roleIds 角色ID列表
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = {"user:detail", "user:roles", "user:permissions"}, key = "#userId")
    public void assignRoles(Long userId, List<Long> roleIds) {
        // Replaces roles wholesale: all existing links are deleted, then one row is inserted per
        // given id, so roleIds [3, 5] leaves exactly two links and a null or empty list leaves
        // none.
        log.info("为用户分配角色，用户ID：{}，角色ID列表：{}，清除缓存", userId, roleIds);

        // 验证用户是否存在
        User user = userMapper.selectById(userId);
        if (user == null) {
            throw new BusinessException("用户不存在，这个ID是不是搞错了");
        }

        // 删除原有的角色关联
        userRoleMapper.deleteByUserId(userId);

        // 添加新的角色关联
        if (!CollectionUtils.isEmpty(roleIds)) {
            List<UserRole> list = roleIds.stream().map(roleId -> {
                UserRole ur = new UserRole();
                ur.setUserId(userId);
                ur.setRoleId(roleId);
                return ur;
            }).collect(Collectors.toList());
            userRoleMapper.batchInsert(list);
        }

        // Logs 0 for a null list rather than calling size on it.
        log.info("为用户分配角色成功，用户ID：{}，角色数量：{}", userId, CollectionUtils.isEmpty(roleIds) ? 0 : roleIds.size());
    }
}
