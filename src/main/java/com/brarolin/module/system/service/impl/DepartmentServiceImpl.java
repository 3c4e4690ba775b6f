/*
 * Serves the department tree, a paged list and single-department detail, and checks and writes
 * department creates, updates and deletes through DepartmentMapper. UserMapper is used both to
 * check leaders and to name them. Reads turn each Department row into a DepartmentVO via
 * convertToVO, which adds the leader's username. The tree and detail reads are cached under
 * dept:tree and dept:detail. Create clears dept:tree, while update and delete clear every entry of
 * both caches, so the next read goes back to the database. Update walks parent links upward with
 * isDescendant to block cycles, and delete refuses a department that still has child departments
 * or users.
 */
package com.brarolin.module.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.exception.BusinessException;
import com.brarolin.module.system.dto.DepartmentDTO;
import com.brarolin.module.system.entity.Department;
import com.brarolin.module.system.entity.User;
import com.brarolin.module.system.mapper.DepartmentMapper;
import com.brarolin.module.system.mapper.UserMapper;
import com.brarolin.module.system.service.DepartmentService;
import com.brarolin.module.system.vo.DepartmentVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 部门管理Service实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DepartmentServiceImpl implements DepartmentService {

    private final DepartmentMapper departmentMapper;
    private final UserMapper userMapper;

    /**
     * Builds the tree in memory from one filtered query: rows are indexed by id, then each one is
     * attached to its parent's children list. Example: rows 1 (parent 0), 2 (parent 1) and 3
     * (parent 2) give one root, 1, holding 2, which holds 3. If the name filter drops row 1, row 2
     * becomes a root holding 3. The order of roots and siblings follows the hash map's iteration,
     * not sortOrder.
     */
    @Override
    @Cacheable(value = "dept:tree", 
               key = "#departmentName + '_' + #status", 
               unless = "#result == null || #result.isEmpty()")
    public List<DepartmentVO> listTree(String departmentName, Integer status) {
        // The query applies both filters, and they also shape the cache key. An empty result is
        // not cached, so the next call queries again.
        log.info("查询部门树（未命中缓存，查数据库），部门名称：{}，状态：{}", departmentName, status);
        // 查询符合条件的部门
        List<Department> allDepartments = departmentMapper.selectList(new LambdaQueryWrapper<Department>()
                .like(StringUtils.hasText(departmentName), Department::getDepartmentName, departmentName)
                .eq(status != null, Department::getStatus, status));

        // When no rows match, the method returns an empty list rather than null.
        if (allDepartments.isEmpty()) {
            return new ArrayList<>();
        }

        // 转换为VO并建立Map索引
        Map<Long, DepartmentVO> deptMap = allDepartments.stream()
                .map(this::convertToVO)
                .collect(Collectors.toMap(DepartmentVO::getId, dept -> dept));

        // 构建树形结构
        List<DepartmentVO> tree = new ArrayList<>();
        // A department whose parent is not among the loaded rows (parentId 0, or a parent that the
        // filters left out) is a root, so a matching department is never dropped from the tree.
        for (DepartmentVO dept : deptMap.values()) {
            DepartmentVO parent = deptMap.get(dept.getParentId());
            if (parent == null) {
                tree.add(dept);
            } else {
                // A children list is created only when the first child arrives, so a leaf keeps a
                // null list. The hasChildren pass below treats both null and empty as false.
                if (parent.getChildren() == null) {
                    parent.setChildren(new ArrayList<>());
                }
                parent.getChildren().add(dept);
            }
        }

        // 设置hasChildren标识
        deptMap.values().forEach(dept -> 
            dept.setHasChildren(dept.getChildren() != null && !dept.getChildren().isEmpty())
        );

        return tree;
    }

    /**
     * Pages through departments with the same name and status filters as the tree, ordered by
     * sortOrder then id. It returns a flat page with no children filled in. Only current and size
     * are read from the incoming page; a fresh page is queried, and a new page is built with the
     * database total.
     */
    @Override
    public Page<DepartmentVO> listPage(Page<DepartmentVO> page, String departmentName, Integer status) {
        log.info("查询部门列表，页码：{}，每页数量：{}，部门名称：{}，状态：{}", 
                page.getCurrent(), page.getSize(), departmentName, status);

        // 查询条件
        LambdaQueryWrapper<Department> wrapper = new LambdaQueryWrapper<>();
        wrapper.like(StringUtils.hasText(departmentName), Department::getDepartmentName, departmentName)
               .eq(status != null, Department::getStatus, status)
               .orderByAsc(Department::getSortOrder, Department::getId);

        // 分页查询
        Page<Department> departmentPage = departmentMapper.selectPage(
                new Page<>(page.getCurrent(), page.getSize()), 
                wrapper
        );

        // 转换为VO
        Page<DepartmentVO> voPage = new Page<>(page.getCurrent(), page.getSize(), departmentPage.getTotal());
        // convertToVO runs one user query for each record that has a leader, so a page of 10 such
        // records adds 10 lookups.
        voPage.setRecords(departmentPage.getRecords().stream()
                .map(this::convertToVO)
                .collect(Collectors.toList()));

        return voPage;
    }

    /**
     * Results are cached per id in dept:detail. A missing id throws BusinessException instead of
     * returning a value, so nothing is cached for it and every later call queries again.
     */
    @Override
    @Cacheable(value = "dept:detail", 
               key = "#id", 
               unless = "#result == null")
    public DepartmentVO getById(Long id) {
        log.info("查询部门详情，ID：{}（未命中缓存，查数据库）", id);
        Department department = departmentMapper.selectById(id);
        if (department == null) {
            throw new BusinessException("部门不存在，这个ID是不是搞错了");
        }
        return convertToVO(department);
    }

    /**
     * Only dept:tree is cleared, because a new id has no dept:detail entry yet. rollbackFor =
     * Exception.class rolls back on checked exceptions as well as runtime ones.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "dept:tree", allEntries = true)
    public void create(DepartmentDTO dto) {
        log.info("新增部门，部门名称：{}，清除部门树缓存", dto.getDepartmentName());
        // 校验父部门是否存在
        if (dto.getParentId() != null && dto.getParentId() != 0) {
            // A parentId of null or 0 marks a top-level department, so only other values must
            // match an existing row.
            Department parent = departmentMapper.selectById(dto.getParentId());
            if (parent == null) {
                throw new BusinessException("父部门不存在，这个憨批的父部门ID搞错了");
            }
        }

        // 校验负责人是否存在
        if (dto.getLeaderId() != null) {
            User leader = userMapper.selectById(dto.getLeaderId());
            if (leader == null) {
                throw new BusinessException("负责人不存在，这个负责人ID搞错了");
            }
        }

        // 创建部门
        Department department = new Department();
        // Properties with matching names are copied from the DTO. After insert, the entity holds
        // the id that is logged below.
        BeanUtils.copyProperties(dto, department);
        departmentMapper.insert(department);
        log.info("新增部门成功，部门ID：{}", department.getId());
    }

    /**
     * Both caches are cleared in full, because a move or a rename changes both the tree and this
     * id's detail.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = {"dept:tree", "dept:detail"}, allEntries = true)
    public void update(DepartmentDTO dto) {
        log.info("修改部门，部门ID：{}，清除缓存", dto.getId());
        // 校验部门是否存在
        Department department = departmentMapper.selectById(dto.getId());
        if (department == null) {
            throw new BusinessException("部门不存在，这个ID是不是搞错了");
        }

        // 校验父部门
        if (dto.getParentId() != null && !dto.getParentId().equals(department.getParentId())) {
            // 不能将父部门设置为自己
            if (dto.getParentId().equals(dto.getId())) {
                throw new BusinessException("不能将部门设为自己的父部门，这个憨批在搞什么");
            }

            // These checks are reached only when parentId is non-null and differs from the stored
            // value, so resending the current parent skips them. A parentId of 0 means top level
            // and needs no parent row and no cycle check.
            if (dto.getParentId() != 0) {
                Department parent = departmentMapper.selectById(dto.getParentId());
                if (parent == null) {
                    throw new BusinessException("父部门不存在，这个父部门ID搞错了");
                }

                // 递归校验是否会形成循环引用
                if (isDescendant(dto.getId(), dto.getParentId())) {
                    // isDescendant walks up from the new parent. Example: 1 is the parent of 2,
                    // and 2 is the parent of 3. Moving 1 under 3 checks 3, then 2, then reaches 1,
                    // so the move is refused.
                    throw new BusinessException("不能将部门设为自己的子孙部门，这个憨批在搞循环引用");
                }
            }
        }

        // 校验负责人
        if (dto.getLeaderId() != null) {
            User leader = userMapper.selectById(dto.getLeaderId());
            if (leader == null) {
                throw new BusinessException("负责人不存在，这个负责人ID搞错了");
            }
        }

        // 更新部门
        // 使用copyProperties，id已经从dto中复制过来了，不需要重复设置
        BeanUtils.copyProperties(dto, department);
        departmentMapper.updateById(department);
        log.info("修改部门成功，部门ID：{}", department.getId());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = {"dept:tree", "dept:detail"}, allEntries = true)
    public void delete(Long id) {
        log.info("删除部门，部门ID：{}，清除缓存", id);
        // 校验部门是否存在
        Department department = departmentMapper.selectById(id);
        if (department == null) {
            throw new BusinessException("部门不存在，这个ID是不是搞错了");
        }

        // 校验是否有子部门
        boolean hasChildren = departmentMapper.existsChildren(id);
        // Both conditions must hold before deleteById runs: there are no child departments and the
        // user count is zero.
        if (hasChildren) {
            throw new BusinessException("该部门下有子部门，不能删除，这个憨批先去删子部门");
        }

        // 校验部门下是否有用户
        int userCount = departmentMapper.countUsersByDeptId(id);
        if (userCount > 0) {
            throw new BusinessException("该部门下有" + userCount + "个用户，不能删除，先去转移用户");
        }

        // 删除部门
        departmentMapper.deleteById(id);
        log.info("删除部门成功，部门ID：{}", id);
    }

    /**
     * 判断targetId是否为ancestorId本身或其子孙部门
     *
     * @param ancestorId 祖先部门ID
     * @param targetId   目标部门（父部门）ID
     * @return true - 是，false - 不是
     */
    private boolean isDescendant(Long ancestorId, Long targetId) {
        // The recursion ends in one of three ways. It returns false at a top-level marker (null or
        // 0), true at the department itself, and false at a parent id with no row. Each level
        // costs one selectById.
        if (targetId == null || targetId == 0) {
            return false;
        }

        if (targetId.equals(ancestorId)) {
            return true;
        }

        Department dept = departmentMapper.selectById(targetId);
        if (dept == null) {
            return false;
        }

        return isDescendant(ancestorId, dept.getParentId());
    }

    /**
     * 转换为VO
     */
    private DepartmentVO convertToVO(Department department) {
        // Fields with matching names are copied first, then leaderName is filled from the leader's
        // username. A missing leader row leaves leaderName unset and does not fail.
        DepartmentVO vo = new DepartmentVO();
        BeanUtils.copyProperties(department, vo);

        // 查询负责人姓名
        if (department.getLeaderId() != null) {
            User leader = userMapper.selectById(department.getLeaderId());
            if (leader != null) {
                vo.setLeaderName(leader.getUsername());
            }
        }

        return vo;
    }
}
