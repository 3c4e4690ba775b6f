/*
 * Serves department reads as a tree, as a flat page and by id, plus create, update and delete,
 * under /api/system/department. Each handler logs its inputs at info level, calls
 * DepartmentService and wraps the result in Result. The three write endpoints require
 * system:dept:add, edit or delete, and the update copies the path id into the DTO before the
 * service call. POST, PUT and DELETE calls also pass through the operation-log aspect, which
 * records the DTO and id.
 */
package com.brarolin.module.system.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.result.Result;
import com.brarolin.module.system.dto.DepartmentDTO;
import com.brarolin.module.system.service.DepartmentService;
import com.brarolin.module.system.vo.DepartmentVO;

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
 * 部门管理控制器
 */
@RestController
@RequestMapping("/api/system/department")
@RequiredArgsConstructor
@Validated
@Tag(name = "部门管理", description = "部门的增删改查接口")
public class DepartmentController {

    /**
     * Used by every handler to log request inputs before delegating.
     */
    private static final Logger log = LoggerFactory.getLogger(DepartmentController.class);
    
    private final DepartmentService departmentService;

    /**
     * 查询部门树
     */
    @GetMapping("/tree")
    @Operation(summary = "查询部门树", description = "查询树形结构的部门数据，支持按部门名称和状态过滤")
    public Result<List<DepartmentVO>> listTree(
            @Parameter(description = "部门名称(模糊查询)") @RequestParam(required = false) String departmentName,
            @Parameter(description = "状态(1启用 0禁用)") @RequestParam(required = false) Integer status) {
        
        log.info("查询部门树，部门名称：{}，状态：{}", departmentName, status);
        
        // Both filters are optional and reach the service as null when omitted; the tree shape
        // comes from the service, not from this method.
        List<DepartmentVO> tree = departmentService.listTree(departmentName, status);
        return Result.success(tree);
    }

    /**
     * 分页查询部门
     */
    @GetMapping("/list")
    @Operation(summary = "查询部门列表", description = "分页查询部门列表(平铺)")
    public Result<Page<DepartmentVO>> listPage(
            @Parameter(description = "页码", example = "1") @RequestParam(defaultValue = "1") Long current,
            @Parameter(description = "每页数量", example = "10") @RequestParam(defaultValue = "10") Long size,
            @Parameter(description = "部门名称(模糊查询)") @RequestParam(required = false) String departmentName,
            @Parameter(description = "状态(1启用 0禁用)") @RequestParam(required = false) Integer status) {
        
        log.info("查询部门列表,页码:{},每页数量:{},部门名称:{},状态:{}", current, size, departmentName, status);
        
        // Page is built from current and size, which default to 1 and 10; e.g. current=3, size=20
        // asks for the third page of twenty rows.
        Page<DepartmentVO> page = new Page<>(current, size);
        Page<DepartmentVO> result = departmentService.listPage(page, departmentName, status);
        
        return Result.success(result);
    }

    /**
     * 根据ID查询部门详情
     */
    @GetMapping("/{id}")
    @Operation(summary = "查询部门详情", description = "根据ID查询部门详细信息")
    public Result<DepartmentVO> getById(
            @Parameter(description = "部门ID", required = true) @PathVariable @NotNull Long id) {
        
        log.info("查询部门详情,ID:{}", id);
        
        DepartmentVO vo = departmentService.getById(id);
        return Result.success(vo);
    }

    /**
     * 新增部门
     */
    @PostMapping
    @PreAuthorize("hasAuthority('system:dept:add')")
    @Operation(summary = "新增部门", description = "新增部门")
    public Result<Void> create(@Valid @RequestBody DepartmentDTO dto) {
        
        // By this point @Valid has already checked the body, so a rejected DTO never reaches this
        // log line.
        log.info("新增部门,部门名称:{}", dto.getDepartmentName());
        
        departmentService.create(dto);
        // Success responses from the write endpoints carry only a message and null data.
        return Result.success(null, "新增部门成功,这个部门搞定了");
    }

    /**
     * 修改部门
     */
    @PutMapping("/{id}")
    @PreAuthorize("hasAuthority('system:dept:edit')")
    @Operation(summary = "修改部门", description = "修改部门信息")
    public Result<Void> update(
            @Parameter(description = "部门ID", required = true) @PathVariable @NotNull Long id,
            @Valid @RequestBody DepartmentDTO dto) {
        
        log.info("修改部门,部门ID:{}", id);
        
        // Overwrites any id sent in the body with the path id, so PUT /5 with body id 7 hands the
        // service a DTO whose id is 5.
        dto.setId(id);
        // update takes only the DTO, which is why the id must be set on it first.
        departmentService.update(dto);
        return Result.success(null, "修改部门成功,搞定了");
    }

    /**
     * 删除部门
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("hasAuthority('system:dept:delete')")
    @Operation(summary = "删除部门", description = "删除部门")
    public Result<Void> delete(
            @Parameter(description = "部门ID", required = true) @PathVariable @NotNull Long id) {
        
        log.info("删除部门,ID:{}", id);
        
        // Delegates with the path id only; an exception thrown by the service propagates, and the
        // aspect then records success 0 with its message.
        departmentService.delete(id);
        return Result.success(null, "删除部门成功,这个部门没了");
    }

}
