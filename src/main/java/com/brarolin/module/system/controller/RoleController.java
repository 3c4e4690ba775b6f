/*
 * Exposes role management over HTTP under /api/system/role: paged and full listing, lookup by id,
 * create, update, delete and permission assignment. Each handler logs its inputs, delegates to the
 * injected RoleService and wraps what comes back with Result.success. The controller keeps no
 * state besides the logger and the service. Request bodies are marked @Valid and the class is
 * @Validated, so parameters and bodies are checked by Bean Validation before a handler runs. Only
 * the four write endpoints declare a @PreAuthorize authority; the three read endpoints declare
 * none here.
 */
package com.brarolin.module.system.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.result.Result;
import com.brarolin.module.system.dto.RoleDTO;
import com.brarolin.module.system.service.RoleService;
import com.brarolin.module.system.vo.RoleVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 角色管理控制器
 *
 * @description 提供角色的增删改查接口
 */
@RestController
@RequestMapping("/api/system/role")
@Validated
@RequiredArgsConstructor
@Tag(name = "角色管理", description = "角色的增删改查接口")
public class RoleController {

    private static final Logger log = LoggerFactory.getLogger(RoleController.class);

    private final RoleService roleService;

    /**
     * 分页查询角色列表
     *
     * @param current  当前页
     * @param size     每页数量
     * @param keyword  关键词
     * @param roleType 角色类型
     * @param status   状态
     * @return 角色列表
     */
    @GetMapping("/list")
    @Operation(summary = "查询角色列表", description = "分页查询角色列表,支持按关键词、角色类型、状态查询")
    public Result<Page<RoleVO>> listPage(
            @Parameter(description = "页码", example = "1") @RequestParam(defaultValue = "1") Long current,
            @Parameter(description = "每页数量", example = "10") @RequestParam(defaultValue = "10") Long size,
            @Parameter(description = "关键词(角色编码、角色名称模糊查询)") @RequestParam(required = false) String keyword,
            @Parameter(description = "角色类型(system-系统内置 custom-自定义)") @RequestParam(required = false) String roleType,
            @Parameter(description = "状态(1启用 0禁用)") @RequestParam(required = false) Integer status) {
        log.info("查询角色列表,页码:{},每页数量:{},关键词:{},角色类型:{},状态:{}", current, size, keyword, roleType, status);
        // MyBatis-Plus Page built from the request values, which default to page 1 of 10 rows when
        // omitted; for example, current=3 and size=20 asks for rows 41 to 60. The service gets
        // this Page together with the optional filters, and absent filters reach it as null.
        Page<RoleVO> page = new Page<>(current, size);
        Page<RoleVO> result = roleService.listPage(page, keyword, roleType, status);
        return Result.success(result);
    }

    /**
     * 查询所有角色(下拉选择框用)
     *
     * @return 角色列表
     */
    @GetMapping("/all")
    @Operation(summary = "查询所有角色", description = "查询所有启用状态的角色,用于下拉选择框")
    public Result<List<RoleVO>> listAll() {
        log.info("查询所有角色");
        // No paging or filtering is applied at this layer; the whole list from the service is
        // returned as it is.
        List<RoleVO> result = roleService.listAll();
        return Result.success(result);
    }

    /**
     * 根据ID查询角色详情
     *
     * @param id 角色ID
     * @return 角色信息
     */
    @GetMapping("/{id}")
    @Operation(summary = "查询角色详情", description = "根据ID查询角色详细信息,包含权限列表")
    public Result<RoleVO> getById(
            @Parameter(description = "角色ID", required = true) @PathVariable @NotNull Long id) {
        log.info("查询角色详情,ID:{}", id);
        // The id is already known to be non-null, because @NotNull under the class-level
        // @Validated rejects a violation before this line runs.
        RoleVO vo = roleService.getById(id);
        return Result.success(vo);
    }

    /**
     * 新增角色
     *
     * @param dto 角色信息
     * @return 空
     */
    @PostMapping
    @PreAuthorize("hasAuthority('system:role:add')")
    @Operation(summary = "新增角色", description = "新增角色")
    public Result<Void> create(@Valid @RequestBody RoleDTO dto) {
        log.info("新增角色,角色编码:{}", dto.getRoleCode());
        // Validation of the body has already run by this point; the handler returns an empty
        // success without data.
        roleService.create(dto);
        return Result.success();
    }

    /**
     * 修改角色
     *
     * @param id  角色ID
     * @param dto 角色信息
     * @return 空
     */
    @PutMapping("/{id}")
    @PreAuthorize("hasAuthority('system:role:edit')")
    @Operation(summary = "修改角色", description = "修改角色")
    public Result<Void> update(
            @Parameter(description = "角色ID", required = true) @PathVariable @NotNull Long id,
            @Valid @RequestBody RoleDTO dto) {
        log.info("修改角色,角色ID:{}", id);
        // The path id overwrites whatever id the body carried. The service receives only the DTO,
        // so this must happen before the call or the body's id would be the one used.
        dto.setId(id);
        roleService.update(dto);
        return Result.success();
    }

    /**
     * 删除角色
     *
     * @param id 角色ID
     * @return 空
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("hasAuthority('system:role:delete')")
    @Operation(summary = "删除角色", description = "删除角色(系统内置角色不允许删除)")
    public Result<Void> delete(
            @Parameter(description = "角色ID", required = true) @PathVariable @NotNull Long id) {
        log.info("删除角色,ID:{}", id);
        // No role-type check is made here before delegating.
        roleService.delete(id);
        return Result.success();
    }

    /**
     * 为角色分配权限
     *
     * @param roleId        角色ID
     * @param permissionIds 权限ID列表
     * @return 空
     */
    @PostMapping("/{roleId}/permissions")
    @PreAuthorize("hasAuthority('system:role:edit')")
    @Operation(summary = "为角色分配权限", description = "为角色分配权限")
    public Result<Void> assignPermissions(
            @Parameter(description = "角色ID", required = true) @PathVariable @NotNull Long roleId,
            @Parameter(description = "权限ID列表", required = true) @RequestBody List<Long> permissionIds) {
        // Guarded by the same 'system:role:edit' authority as update. The list body is not marked
        // @Valid and is handed to the service unchanged, so an empty list reaches it as an empty
        // list.
        log.info("为角色分配权限,角色ID:{},权限ID列表:{}", roleId, permissionIds);
        roleService.assignPermissions(roleId, permissionIds);
        return Result.success();
    }
}
