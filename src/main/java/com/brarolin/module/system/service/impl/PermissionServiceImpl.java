/*
 * Manages permission rows: paged and tree listings, lookups by ID, user and role, and validated
 * create, update and delete. listPage and listAllTree share their filters through
 * buildFilterWrapper. Every entity is copied to a PermissionVO by convertToVO before it is
 * returned. Detail, role and tree results are cached in perm:detail, perm:role and perm:tree. Each
 * write runs in a transaction and clears all entries of those caches, and update and delete also
 * clear user:permissions.
 */
package com.brarolin.module.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.exception.BusinessException;
import com.brarolin.module.system.dto.PermissionDTO;
import com.brarolin.module.system.entity.Permission;
import com.brarolin.module.system.mapper.PermissionMapper;
import com.brarolin.module.system.service.PermissionService;
import com.brarolin.module.system.vo.PermissionVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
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

/**
 * 权限服务
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PermissionServiceImpl implements PermissionService {
    private final PermissionMapper permissionMapper;

    @Override
    public Page<PermissionVO> listPage(Page<PermissionVO> page, String keyword, String permissionType, Integer status) {
        log.info("查询权限列表,页码:{},每页数量:{},关键词:{},权限类型:{},状态:{}",
                page.getCurrent(), page.getSize(), keyword, permissionType,status);
        // 构建查询条件
        LambdaQueryWrapper<Permission> wrapper = buildFilterWrapper(keyword, permissionType, status);
        // 排序,按父权限ID升序 -> 排序号升序 -> ID升序
        wrapper.orderByAsc(Permission::getParentId);
        wrapper.orderByAsc(Permission::getSortOrder);
        wrapper.orderByAsc(Permission::getId);
        // 执行分页查询
        Page<Permission> permissionPage = permissionMapper.selectPage(new Page<>(page.getCurrent(), page.getSize()), wrapper);
        // 构建返回结果
        Page<PermissionVO> voPage = new Page<>(page.getCurrent(), page.getSize(), permissionPage.getTotal());
        voPage.setRecords(permissionPage.getRecords().stream()
                .map(this::convertToVO)
                .collect(Collectors.toList()));
        return voPage;
    }

    @Override
    @Cacheable(value = "perm:detail", key = "#id", unless = "#result == null")
    public PermissionVO getById(Long id) {
        // 若缓存不存在 → 走 Service 逻辑查数据库，并自动写入缓存
        log.info("查询权限详情,ID:{}（未命中缓存，查数据库）", id);
        Permission permission = permissionMapper.selectById(id);
        // A missing row throws instead of returning null, and an exception stops caching, so
        // unknown IDs are never cached.
        if (permission == null) {
            throw new BusinessException("权限不存在,这个ID是不是搞错了");
        }
        return convertToVO(permission);
    }

    @Override
    public List<PermissionVO> listByUserId(Long userId) {
        log.info("查询用户权限列表,用户ID:{}", userId);
        // This lookup is not cached, unlike listByRoleId, so each call queries the mapper.
        List<Permission> permissions = permissionMapper.selectPermissionsByUserId(userId);
        return permissions.stream()
                .map(this::convertToVO)
                .collect(Collectors.toList());
    }

    /**
     * Empty lists are kept out of the cache, so a role with no permissions is queried on every
     * call.
     */
    @Override
    @Cacheable(value = "perm:role", key = "#roleId", unless = "#result == null || #result.isEmpty()")
    public List<PermissionVO> listByRoleId(Long roleId) {
        log.info("查询角色权限列表,角色ID:{}（未命中缓存，查数据库）", roleId);
        List<Permission> permissions = permissionMapper.selectPermissionsByRoleId(roleId);
        return permissions.stream()
                .map(this::convertToVO)
                .collect(Collectors.toList());
    }

    /**
     * Filters as listPage does; each combination of keyword, type and status gets its own cache
     * entry. Create, update and delete clear every entry.
     */
    @Override
    @Cacheable(value = "perm:tree",key = "#keyword + '_' + #permissionType + '_' + #status",unless = "#result == null || #result.isEmpty()")
    public List<PermissionVO> listAllTree(String keyword, String permissionType, Integer status) {
        log.info("查询所有权限树（未命中缓存，查数据库），关键词：{}，权限类型：{}，状态：{}",
                keyword, permissionType, status);
        // 查询符合条件的权限（不分页），条件与分页查询相同
        List<Permission> allPermissions = permissionMapper.selectList(buildFilterWrapper(keyword, permissionType, status));
        if (CollectionUtils.isEmpty(allPermissions)) {
            // An empty result returns a new list, which the unless clause keeps out of the cache.
            return new ArrayList<>();
        }
        // 转换为 VO 并构建树结构
        List<PermissionVO> allVos = allPermissions.stream()
                .map(this::convertToVO)
                .collect(Collectors.toList());
        // The tree is rooted at parent ID 0 and at each parent that the filters left out, so a
        // matching child is kept. Rows whose parent is null are not reachable.
        Set<Long> ids = allVos.stream().map(PermissionVO::getId).collect(Collectors.toSet());
        // Example: rows 1 (parent 0), 2 (parent 1) and 5 (parent 4), where row 4 was filtered out,
        // give root parents 0 and 4. These produce the trees 1 with child 2, and 5 on its own. The
        // roots follow the order in which each missing parent ID first appears in the list.
        return allVos.stream().map(PermissionVO::getParentId)
                .filter(parentId -> parentId != null && !ids.contains(parentId)).distinct()
                .flatMap(parentId -> buildTree(allVos, parentId).stream())
                .collect(Collectors.toList());
    }

    @Override
    public List<PermissionVO> listAll() {
        log.info("查询所有权限列表");
        // selectAll applies no filters, and this result is not cached.
        List<Permission> permissions = permissionMapper.selectAll();
        return permissions.stream()
                .map(this::convertToVO)
                .collect(Collectors.toList());
    }

    /**
     * Create evicts only the three perm caches; user:permissions is left as it is, unlike in
     * update and delete.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = {"perm:tree", "perm:detail", "perm:role"}, allEntries = true)
    public void create(PermissionDTO dto) {
        log.info("新增权限,权限编码:{}，清除所有权限缓存", dto.getPermissionCode());
        // 校验权限编码唯一性
        LambdaQueryWrapper<Permission> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(Permission::getPermissionCode, dto.getPermissionCode());
        Permission existPermission = permissionMapper.selectOne(wrapper);
        if (existPermission != null) {
            throw new BusinessException("权限编码已存在,这个憨批换个编码吧");
        }
        // 校验父权限是否存在
        if (dto.getParentId() != null && dto.getParentId() > 0) {
            Permission parentPermission = permissionMapper.selectById(dto.getParentId());
            if (parentPermission == null) {
                throw new BusinessException("父权限不存在,这个憨批的父权限ID搞错了");
            }
        }
        // 构建实体
        Permission permission = new Permission();
        // Every matching property is copied from the DTO, including its ID. The log then reads the
        // ID back from the entity after the insert.
        BeanUtils.copyProperties(dto, permission);
        // 保存权限
        permissionMapper.insert(permission);
        log.info("新增权限成功,权限ID:{}", permission.getId());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = {"perm:tree", "perm:detail", "perm:role", "user:permissions"}, allEntries = true)
    public void update(PermissionDTO dto) {
        log.info("修改权限,权限ID:{}，清除所有权限缓存", dto.getId());
        // 校验权限是否存在
        Permission permission = permissionMapper.selectById(dto.getId());
        if (permission == null) {
            throw new BusinessException("权限不存在,这个ID是不是搞错了");
        }
        // 校验权限编码唯一性(排除自己)
        if (!permission.getPermissionCode().equals(dto.getPermissionCode())) {
            LambdaQueryWrapper<Permission> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(Permission::getPermissionCode, dto.getPermissionCode());
            Permission existPermission = permissionMapper.selectOne(wrapper);
            if (existPermission != null) {
                throw new BusinessException("权限编码已存在,这个憨批换个编码吧");
            }
        }
        // 校验父权限是否存在,且不能把自己设置为自己的父权限
        if (dto.getParentId() != null && dto.getParentId() > 0) {
            // Self-parenting is rejected before the lookup, because the row itself would otherwise
            // pass the existence check.
            if (dto.getParentId().equals(dto.getId())) {
                throw new BusinessException("不能把自己设置为自己的父权限,这个憨批脑子有病吗");
            }
            Permission parentPermission = permissionMapper.selectById(dto.getParentId());
            if (parentPermission == null) {
                throw new BusinessException("父权限不存在,这个憨批的父权限ID搞错了");
            }
        }
        // 构建实体
        BeanUtils.copyProperties(dto, permission);
        // 保存权限
        permissionMapper.updateById(permission);
        log.info("修改权限成功,权限ID:{}", permission.getId());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = {"perm:tree", "perm:detail", "perm:role", "user:permissions"}, allEntries = true)
    public void delete(Long id) {
        log.info("删除权限,权限ID:{}，清除所有权限缓存", id);
        // 校验权限是否存在
        Permission permission = permissionMapper.selectById(id);
        if (permission == null) {
            throw new BusinessException("权限不存在,这个ID是不是搞错了");
        }
        // 校验是否有子权限
        LambdaQueryWrapper<Permission> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(Permission::getParentId, id);
        // Only direct children are counted, and any child blocks deletion, so a subtree has to be
        // removed from its leaves upward.
        Long count = permissionMapper.selectCount(wrapper);
        if (count > 0) {
            throw new BusinessException("该权限下有子权限,不允许删除,这个憨批先删子权限");
        }
        // 删除权限
        permissionMapper.deleteById(id);
        log.info("删除权限成功,权限ID:{}", id);
    }

    /**
     * 分页列表与权限树共用的筛选条件
     */
    private LambdaQueryWrapper<Permission> buildFilterWrapper(String keyword, String permissionType, Integer status) {
        LambdaQueryWrapper<Permission> wrapper = new LambdaQueryWrapper<>();
        // 关键词模糊查询,只针对权限编码和权限名
        wrapper.and(StringUtils.hasText(keyword), w ->
                w.like(Permission::getPermissionCode, keyword)
                        .or()
                        .like(Permission::getPermissionName, keyword)
        );
        // 权限类型筛选
        wrapper.eq(StringUtils.hasText(permissionType), Permission::getPermissionType, permissionType);
        // 状态筛选
        wrapper.eq(status != null, Permission::getStatus, status);
        return wrapper;
    }

    /**
     * Converts a Permission object to a PermissionVO object.
     *
     * @param permission the Permission object to be converted
     * @return the converted PermissionVO object
     */
    private PermissionVO convertToVO(Permission permission) {
        // This is a shallow copy of matching properties; buildTree later sets children on these
        // VOs.
        PermissionVO vo = new PermissionVO();
        BeanUtils.copyProperties(permission, vo);
        return vo;
    }

    /**
     * 构建权限树结构
     *
     * @param allPermissions 所有的权限列表，用于构建权限树
     * @param parentId       父权限的ID，用于确定树的根节点
     * @return 返回构建好的权限树列表
     */
    private List<PermissionVO> buildTree(List<PermissionVO> allPermissions, Long parentId) {
        List<PermissionVO> tree = new ArrayList<>();
        for (PermissionVO permission : allPermissions) {
            // Calling equals on parentId means a row with a null parent never matches. Each call
            // scans the whole list, so building the tree takes roughly n calls over n rows.
            if (parentId.equals(permission.getParentId())) {
                // 递归构建子权限树
                List<PermissionVO> children = buildTree(allPermissions, permission.getId());
                // Leaves get no children assigned, so their children value is left as convertToVO
                // produced it.
                if (!CollectionUtils.isEmpty(children)) {
                    permission.setChildren(children);
                }
                tree.add(permission);
            }
        }
        return tree;
    }
}
