/*
 * Manages roles and their links to permissions through RoleMapper, returning RoleVO copies built
 * by convertToVO for every read. The paged query, the all-active list and the single-role lookup
 * all filter or sort the same role table. The detail, all-role and per-role permission lookups are
 * stored in Spring caches, and each write runs in one transaction and then clears the cache
 * regions whose contents it may have changed. Checks for existence, duplicate role codes and the
 * "system" role type run before any row is written, so a rejected call changes nothing.
 */
package com.brarolin.module.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.exception.BusinessException;
import com.brarolin.module.system.dto.RoleDTO;
import com.brarolin.module.system.entity.Role;
import com.brarolin.module.system.mapper.RoleMapper;
import com.brarolin.module.system.service.RoleService;
import com.brarolin.module.system.vo.RoleVO;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
@Service
@RequiredArgsConstructor
public class RoleServiceImpl implements RoleService {

    private final RoleMapper roleMapper;

    @Override
    public Page<RoleVO> listPage(Page<RoleVO> page, String keyword, String roleType, Integer status) {
        log.info("查询角色列表,页码:{},每页数量:{},关键词:{},角色类型:{},状态:{}", page.getCurrent(), page.getSize(), keyword, roleType, status);

        LambdaQueryWrapper<Role> wrapper = new LambdaQueryWrapper<>();
        // 关键词搜索（角色编码或角色名称）
        wrapper.and(StringUtils.hasText(keyword), w -> 
            w.like(Role::getRoleCode, keyword).or().like(Role::getRoleName, keyword));
        // 角色类型过滤
        wrapper.eq(StringUtils.hasText(roleType), Role::getRoleType, roleType);
        // 状态过滤
        wrapper.eq(status != null, Role::getStatus, status);
        // Sorting by sort order and then by id gives ties a fixed order, so rows do not shift
        // between pages.
        wrapper.orderByAsc(Role::getSortOrder);
        wrapper.orderByAsc(Role::getId);

        // 执行分页查询
        Page<Role> rolePage = roleMapper.selectPage(
            new Page<>(page.getCurrent(), page.getSize()), wrapper);

        // 转换为VO
        Page<RoleVO> voPage = new Page<>(page.getCurrent(), page.getSize(), rolePage.getTotal());
        voPage.setRecords(rolePage.getRecords().stream()
            .map(this::convertToVO)
            .collect(Collectors.toList()));

        return voPage;
    }

    @Override
    @Cacheable(value = "role:detail", key = "#id", unless = "#result == null")
    public RoleVO getById(Long id) {
        log.info("查询角色详情,ID:{}（未命中缓存，查数据库）", id);
        Role role = roleMapper.selectById(id);
        // A missing id throws, so the null check in the cache rule never applies and errors are
        // not cached.
        if (role == null) {
            throw new BusinessException("角色不存在,这个ID是不是搞错了");
        }
        RoleVO vo = convertToVO(role);
        // 同时查询角色的权限ID列表
        List<Long> permissionIds = roleMapper.selectPermissionIdsByRoleId(id);
        // Only this lookup fills permissionIds; the list methods leave it unset. This is why
        // permission changes also clear role:detail.
        vo.setPermissionIds(permissionIds);
        return vo;
    }

    @Override
    public List<RoleVO> listByUserId(Long userId) {
        log.info("查询用户角色列表,用户ID:{}", userId);
        // Not cached, and the row order is whatever the mapper query returns.
        List<Role> roles = roleMapper.selectRolesByUserId(userId);
        return roles.stream()
            .map(this::convertToVO)
            .collect(Collectors.toList());
    }

    @Override
    @Cacheable(value = "role:all", unless = "#result == null || #result.isEmpty()")
    public List<RoleVO> listAll() {
        log.info("查询所有角色（未命中缓存，查数据库）");
        LambdaQueryWrapper<Role> wrapper = new LambdaQueryWrapper<>();
        // Only roles whose status is 1 are listed. Because empty results are not cached, an empty
        // table is queried on every call.
        wrapper.eq(Role::getStatus, 1);
        wrapper.orderByAsc(Role::getSortOrder);
        wrapper.orderByAsc(Role::getId);
        List<Role> roles = roleMapper.selectList(wrapper);
        return roles.stream()
            .map(this::convertToVO)
            .collect(Collectors.toList());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "role:all", allEntries = true)
    public void create(RoleDTO dto) {
        log.info("新增角色,角色编码:{}，清除角色列表缓存", dto.getRoleCode());

        // 检查角色编码是否已存在
        LambdaQueryWrapper<Role> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(Role::getRoleCode, dto.getRoleCode());
        Role existRole = roleMapper.selectOne(wrapper);
        if (existRole != null) {
            throw new BusinessException("角色编码已存在,这个憨批换个编码吧");
        }

        // 创建角色
        Role role = new Role();
        // Spring's copyProperties copies every property with a matching name and type, nulls
        // included.
        BeanUtils.copyProperties(dto, role);
        roleMapper.insert(role);

        log.info("新增角色成功,角色ID:{}", role.getId());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = {"role:detail", "role:all", "user:roles"}, allEntries = true)
    public void update(RoleDTO dto) {
        log.info("修改角色,角色ID:{}，清除角色缓存", dto.getId());

        // 查询角色是否存在
        Role role = roleMapper.selectById(dto.getId());
        if (role == null) {
            throw new BusinessException("角色不存在,这个ID是不是搞错了");
        }

        // 系统内置角色不允许修改编码
        if ("system".equals(role.getRoleType()) && !role.getRoleCode().equals(dto.getRoleCode())) {
            throw new BusinessException("系统内置角色不允许修改编码,这个憨批想干嘛");
        }

        // 如果修改了角色编码，检查新编码是否已存在
        if (!role.getRoleCode().equals(dto.getRoleCode())) {
            LambdaQueryWrapper<Role> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(Role::getRoleCode, dto.getRoleCode());
            Role existRole = roleMapper.selectOne(wrapper);
            if (existRole != null) {
                throw new BusinessException("角色编码已存在,这个憨批换个编码吧");
            }
        }

        // 更新角色
        BeanUtils.copyProperties(dto, role);
        roleMapper.updateById(role);

        log.info("修改角色成功,角色ID:{}", role.getId());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = {"role:detail", "role:all", "role:permissions", "perm:role", "user:roles", "user:permissions"}, allEntries = true)
    public void delete(Long id) {
        log.info("删除角色,角色ID:{}，清除所有角色和用户缓存", id);

        // 查询角色是否存在
        Role role = roleMapper.selectById(id);
        if (role == null) {
            throw new BusinessException("角色不存在,这个ID是不是搞错了");
        }

        // 系统内置角色不允许删除
        if ("system".equals(role.getRoleType())) {
            throw new BusinessException("系统内置角色不允许删除,这个憨批想干嘛");
        }

        // 删除角色及其权限关系
        roleMapper.deleteById(id);
        roleMapper.deleteRolePermissions(id);

        log.info("删除角色成功,角色ID:{}", id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = {"role:detail", "role:permissions", "perm:role", "user:permissions"}, allEntries = true)
    public void assignPermissions(Long roleId, List<Long> permissionIds) {
        log.info("为角色分配权限,角色ID:{},权限ID列表:{}，清除所有用户权限缓存", roleId, permissionIds);

        // 查询角色是否存在
        Role role = roleMapper.selectById(roleId);
        if (role == null) {
            throw new BusinessException("角色不存在,这个ID是不是搞错了");
        }

        // 删除角色原有的权限关系
        roleMapper.deleteRolePermissions(roleId);

        // 重新分配权限
        if (!CollectionUtils.isEmpty(permissionIds)) {
            roleMapper.insertRolePermissions(roleId, permissionIds);
        }

        log.info("为角色分配权限成功,角色ID:{},权限数量:{}", roleId, (CollectionUtils.isEmpty(permissionIds) ? 0 : permissionIds.size()));
    }

    @Override
    @Cacheable(value = "role:permissions", key = "#roleId", unless = "#result == null || #result.isEmpty()")
    public List<Long> getPermissionIdsByRoleId(Long roleId) {
        log.info("查询角色权限ID列表,角色ID:{}（未命中缓存，查数据库）", roleId);
        return roleMapper.selectPermissionIdsByRoleId(roleId);
    }

    private RoleVO convertToVO(Role role) {
        RoleVO vo = new RoleVO();
        // A shallow copy by property name; any RoleVO field without a matching Role property stays
        // unset.
        BeanUtils.copyProperties(role, vo);
        return vo;
    }
}
