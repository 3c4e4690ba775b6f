/*
 * Serves dictionary type records under /api/dict/type, passing each request to DictTypeService and
 * returning its result inside Result. Lookups by list, id or code carry no method-level authority,
 * while create, update and delete require the system:dict add, edit and delete authorities. The
 * class has no @Validated, so only the @Valid request bodies are checked, and path values reach
 * the service as given.
 */
package com.brarolin.module.system.controller;

import com.brarolin.common.result.Result;
import com.brarolin.module.system.entity.DictType;
import com.brarolin.module.system.service.DictTypeService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 字典类型管理控制器
 */
@Slf4j
@RestController
@RequestMapping("/api/dict/type")
@RequiredArgsConstructor
@Tag(name = "字典类型管理", description = "字典类型的CRUD操作")
public class DictTypeController {

    /**
     * This is the only collaborator, supplied by the Lombok constructor; no state is held between
     * requests.
     */
    private final DictTypeService dictTypeService;

    /**
     * 查询所有字典类型
     */
    @GetMapping("/list")
    @Operation(summary = "查询所有字典类型", description = "返回所有字典类型列表")
    public Result<List<DictType>> list() {
        log.info("查询所有字典类型");
        // Returns every type without paging, so the response grows with the table.
        List<DictType> list = dictTypeService.listAll();
        return Result.success(list);
    }

    /**
     * 根据ID查询字典类型
     */
    @GetMapping("/{id}")
    @Operation(summary = "查询字典类型详情")
    public Result<DictType> getById(@PathVariable Long id) {
        log.info("查询字典类型详情，ID：{}", id);
        DictType dictType = dictTypeService.getById(id);
        return Result.success(dictType);
    }

    /**
     * 根据字典编码查询字典类型
     */
    @GetMapping("/code/{dictCode}")
    @Operation(summary = "根据编码查询字典类型")
    public Result<DictType> getByCode(@PathVariable String dictCode) {
        log.info("根据编码查询字典类型，编码：{}", dictCode);
        // The code comes straight from the path with no constraint applied, so any string,
        // blank-looking or not, is handed to the service.
        DictType dictType = dictTypeService.getByCode(dictCode);
        return Result.success(dictType);
    }

    /**
     * 创建字典类型
     */
    @PostMapping
    @PreAuthorize("hasAuthority('system:dict:add')")
    @Operation(summary = "创建字典类型", description = "创建新的字典类型（仅管理员）")
    public Result<Void> create(@Valid @RequestBody DictType dictType) {
        log.info("创建字典类型，编码：{}", dictType.getDictCode());
        // The entity has passed @Valid before this call; any further checks, such as whether the
        // code is already in use, belong to the service.
        dictTypeService.create(dictType);
        return Result.success("创建字典类型成功");
    }

    /**
     * 更新字典类型
     */
    @PutMapping("/{id}")
    @PreAuthorize("hasAuthority('system:dict:edit')")
    @Operation(summary = "更新字典类型", description = "更新字典类型（仅管理员）")
    public Result<Void> update(@PathVariable Long id, @Valid @RequestBody DictType dictType) {
        log.info("更新字典类型，ID：{}", id);
        // Copying the path id into the entity makes the URL, not the body, decide which row is
        // updated.
        dictType.setId(id);
        dictTypeService.update(dictType);
        return Result.success("更新字典类型成功");
    }

    /**
     * 删除字典类型
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("hasAuthority('system:dict:delete')")
    @Operation(summary = "删除字典类型", description = "删除字典类型（仅管理员）")
    public Result<Void> delete(@PathVariable Long id) {
        log.info("删除字典类型，ID：{}", id);
        // Only the id is passed on; whether dictionary items that use this type block or follow
        // the deletion is decided by the service.
        dictTypeService.delete(id);
        return Result.success("删除字典类型成功");
    }
}
