/*
 * Serves permission records under /api/system/permission. Reads come in several forms: a page, a
 * filtered tree, a flat full list, and single lookups by permission, user or role id. Create,
 * update and delete are guarded. Each handler logs its arguments and hands them to
 * PermissionService, which does the filtering, tree building and persistence; the controller
 * itself only builds the MyBatis-Plus Page for the paged query and copies the path id into the DTO
 * on update. Read handlers carry no @PreAuthorize, while writes need the system:permission add,
 * edit or delete authority, and @Validated makes the @NotNull path constraints take effect on each
 * call.
 */
package com.brarolin.module.system.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.result.Result;
import com.brarolin.module.system.dto.PermissionDTO;
import com.brarolin.module.system.service.PermissionService;
import com.brarolin.module.system.vo.PermissionVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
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
 * 权限管理控制器
 */
@Slf4j
@RestController
@RequestMapping("/api/system/permission")
@Validated
@RequiredArgsConstructor
@Tag(name = "权限管理", description = "权限的增删改查接口")
public class PermissionController {

    /**
     * Injected once through the Lombok constructor; all handlers share this service and nothing
     * else.
     */
    private final PermissionService permissionService;

    /**
     * 查询权限列表(分页)
     */
    @GetMapping("/list")
    @Operation(summary = "查询权限列表", description = "分页查询权限列表,支持按关键词、权限类型、状态查询")
    public Result<Page<PermissionVO>> listPage(
            @Parameter(description = "页码", example = "1")
            @RequestParam(defaultValue = "1") Long current,
            @Parameter(description = "每页数量", example = "10")
            @RequestParam(defaultValue = "10") Long size,
            @Parameter(description = "关键词(权限编码、权限名称模糊查询)")
            @RequestParam(required = false) String keyword,
            @Parameter(description = "权限类型(menu-菜单 button-按钮 api-接口)")
            @RequestParam(required = false) String permissionType,
            @Parameter(description = "状态(1启用 0禁用)")
            @RequestParam(required = false) Integer status) {
        log.info("查询权限列表,页码:{},每页数量:{},关键词:{},权限类型:{},状态:{}",
                current, size, keyword, permissionType, status);

        // MyBatis-Plus pages are 1-based, so the defaults current=1, size=10 ask for the first ten
        // rows, and current=3, size=20 asks for rows 41 to 60; the page object carries these
        // bounds to the service, which fills in the records and totals.
        Page<PermissionVO> page = new Page<>(current, size);
        // Filters left out of the query string arrive as null and are passed on unchanged; how
        // each optional filter is applied is up to the service.
        Page<PermissionVO> result = permissionService.listPage(page, keyword, permissionType, status);

        return Result.success(result);
    }

    /**
     * 查询权限树
     */
    @GetMapping("/tree")
    @Operation(summary = "查询权限树", description = "查询所有权限的树形结构，支持按关键词、类型、状态过滤")
    public Result<List<PermissionVO>> listAllTree(
            @Parameter(description = "关键词(权限编码、权限名称模糊查询)")
            @RequestParam(required = false) String keyword,
            @Parameter(description = "权限类型(menu-菜单 button-按钮 api-接口)")
            @RequestParam(required = false) String permissionType,
            @Parameter(description = "状态(1启用 0禁用)")
            @RequestParam(required = false) Integer status) {
        log.info("查询权限树，关键词：{}，权限类型：{}，状态：{}", keyword, permissionType, status);
        // Takes the same three filters as the paged list but no paging, so the whole matching set
        // comes back as nested nodes.
        List<PermissionVO> result = permissionService.listAllTree(keyword, permissionType, status);
        return Result.success(result);
    }

    /**
     * 查询所有权限(不组装树)
     */
    @GetMapping("/all")
    @Operation(summary = "查询所有权限", description = "查询所有权限的列表(不组装树形结构)")
    public Result<List<PermissionVO>> listAll() {
        log.info("查询所有权限列表");
        // The flat counterpart of the tree endpoint, with no filters, for callers that build their
        // own hierarchy.
        List<PermissionVO> result = permissionService.listAll();
        return Result.success(result);
    }

    /**
     * 根据ID查询权限详情
     */
    @GetMapping("/{id}")
    @Operation(summary = "查询权限详情", description = "根据ID查询权限详细信息")
    public Result<PermissionVO> getById(
            @Parameter(description = "权限ID", required = true)
            @PathVariable @NotNull Long id) {
        log.info("查询权限详情,ID:{}", id);
        PermissionVO vo = permissionService.getById(id);
        return Result.success(vo);
    }

    /**
     * 根据用户ID查询权限列表
     */
    @GetMapping("/user/{userId}")
    @Operation(summary = "查询用户权限列表", description = "查询某个用户拥有的所有权限(通过角色关联)")
    public Result<List<PermissionVO>> listByUserId(
            @Parameter(description = "用户ID", required = true)
            @PathVariable @NotNull Long userId) {
        log.info("查询用户权限列表,用户ID:{}", userId);
        // The path gives only the user id; resolving permissions through the user's roles happens
        // in the service.
        List<PermissionVO> result = permissionService.listByUserId(userId);
        return Result.success(result);
    }

    /**
     * 根据角色ID查询权限列表
     */
    @GetMapping("/role/{roleId}")
    @Operation(summary = "查询角色权限列表", description = "查询某个角色拥有的所有权限")
    public Result<List<PermissionVO>> listByRoleId(
            @Parameter(description = "角色ID", required = true)
            @PathVariable @NotNull Long roleId) {
        log.info("查询角色权限列表,角色ID:{}", roleId);
        // Unlike the user lookup, this takes the role id directly, so no user-to-role step is
        // involved at this level.
        List<PermissionVO> result = permissionService.listByRoleId(roleId);
        return Result.success(result);
    }

    /**
     * 新增权限
     */
    @PostMapping
    @PreAuthorize("hasAuthority('system:permission:add')")
    @Operation(summary = "新增权限", description = "新增权限")
    public Result<Void> create(@Valid @RequestBody PermissionDTO dto) {
        log.info("新增权限,权限编码:{}", dto.getPermissionCode());
        // The DTO has passed @Valid; any further checks on the permission code are done in the
        // service.
        permissionService.create(dto);
        return Result.success();
    }

    /**
     * 修改权限
     */
    @PutMapping("/{id}")
    @PreAuthorize("hasAuthority('system:permission:edit')")
    @Operation(summary = "修改权限", description = "修改权限")
    public Result<Void> update(
            @Parameter(description = "权限ID", required = true)
            @PathVariable @NotNull Long id,
            @Valid @RequestBody PermissionDTO dto) {
        log.info("修改权限,权限ID:{}", id);
        // The path id replaces any id in the body, so PUT /permission/8 targets permission 8
        // whatever id the DTO carried.
        dto.setId(id);
        permissionService.update(dto);
        return Result.success();
    }

    /**
     * 删除权限
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("hasAuthority('system:permission:delete')")
    @Operation(summary = "删除权限", description = "删除权限(有子权限不允许删除)")
    public Result<Void> delete(
            @Parameter(description = "权限ID", required = true)
            @PathVariable @NotNull Long id) {
        log.info("删除权限,ID:{}", id);
        // This handler makes no child check itself; the operation description states that deletion
        // is refused when child permissions exist.
        permissionService.delete(id);
        return Result.success();
    }
}
