/*
 * Exposes dictionary item operations over HTTP under /api/system/dict-data. Each handler logs its
 * input, delegates to DictDataService and wraps the outcome in Result. Reads come in three shapes:
 * enabled items of one type, all items of one type for the admin view, and a map from type to
 * items for several types at once. Writes and cache eviction require the system:dict authorities,
 * which @PreAuthorize checks before the method body runs. Because the class is @Validated,
 * constraint annotations on parameters are enforced on each call, so a blank type or an empty list
 * is rejected before the service sees it.
 */
package com.brarolin.module.system.controller;

import com.brarolin.common.result.Result;
import com.brarolin.module.system.entity.DictData;
import com.brarolin.module.system.service.DictDataService;
import com.brarolin.module.system.vo.DictDataVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Map;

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
import org.springframework.web.bind.annotation.RestController;

/**
 * 字典数据管理控制器
 */
@Slf4j
@RestController
@RequestMapping("/api/system/dict-data")
@Validated
@RequiredArgsConstructor
@Tag(name = "字典数据管理", description = "字典数据的增删改查接口")
public class DictDataController {

    /**
     * Injected through the Lombok-generated constructor; the controller holds no other state, so
     * every handler goes straight to this service.
     */
    private final DictDataService dictDataService;

    /**
     * 根据字典类型查询字典数据（只查启用的）
     */
    @GetMapping("/{dictType}")
    @Operation(summary = "查询字典数据", description = "根据字典类型查询启用的字典数据列表")
    public Result<List<DictDataVO>> listByType(
            @Parameter(description = "字典类型编码", required = true, example = "vuln_source")
            @PathVariable @NotBlank(message = "字典类型不能为空") String dictType) {
        log.info("查询字典数据（只查启用的），类型：{}", dictType);
        // Unlike the admin variant, this handler has no @PreAuthorize, so who may call it is
        // decided only by the wider security setup; leaving out disabled items is done by the
        // service.
        List<DictDataVO> dataList = dictDataService.listByType(dictType);
        return Result.success(dataList);
    }

    /**
     * 根据字典类型查询字典数据（含禁用的）
     * 仅管理后台使用，需要权限
     */
    @GetMapping("/admin/{dictType}")
    @PreAuthorize("hasAuthority('system:dict:query')")
    @Operation(summary = "管理后台查询所有字典数据", description = "包括禁用的字典项，仅管理员可用")
    public Result<List<DictDataVO>> listAllByType(
            @Parameter(description = "字典类型编码", required = true, example = "vuln_source")
            @PathVariable @NotBlank(message = "字典类型不能为空") String dictType) {
        log.info("管理后台查询所有字典数据（含禁用），类型：{}", dictType);
        // Takes the same path variable as the public lookup, but sits under /admin and is guarded
        // by system:dict:query; the service method called is the only difference in what comes
        // back.
        List<DictDataVO> dataList = dictDataService.listAllByType(dictType);
        return Result.success(dataList);
    }

    /**
     * 批量查询字典数据
     */
    @PostMapping("/batch")
    @PreAuthorize("hasAuthority('system:dict:query')")
    @Operation(summary = "批量查询字典数据", description = "根据多个字典类型批量查询字典数据")
    public Result<Map<String, List<DictDataVO>>> listByTypes(
            @Parameter(description = "字典类型编码列表", required = true)
            @RequestBody @NotEmpty(message = "字典类型列表不能为空") List<String> dictTypes) {
        log.info("批量查询字典数据，类型列表：{}", dictTypes);
        // The request body is a JSON array of type codes, such as ["vuln_source"]; an empty array
        // fails @NotEmpty, while the map's keys and the handling of repeated or unknown codes come
        // from the service.
        Map<String, List<DictDataVO>> dataMap = dictDataService.listByTypes(dictTypes);
        return Result.success(dataMap);
    }

    /**
     * 创建字典数据
     */
    @PostMapping
    @PreAuthorize("hasAuthority('system:dict:add')")
    @Operation(summary = "创建字典数据", description = "创建新的字典数据项（仅管理员）")
    public Result<Void> create(@Valid @RequestBody DictData dictData) {
        log.info("创建字典数据，类型：{}，标签：{}", dictData.getDictTypeCode(), dictData.getDictLabel());
        // The body is bound straight to the DictData entity and has already passed @Valid by this
        // point.
        dictDataService.create(dictData);
        // Success carries null data and a fixed message, so the caller gets nothing back about the
        // created item.
        return Result.success(null, "创建字典数据成功");
    }

    /**
     * 更新字典数据
     */
    @PutMapping("/{id}")
    @PreAuthorize("hasAuthority('system:dict:edit')")
    @Operation(summary = "更新字典数据", description = "更新字典数据（仅管理员）")
    public Result<Void> update(
            @Parameter(description = "字典数据ID", required = true)
            @PathVariable Long id,
            @Valid @RequestBody DictData dictData) {
        log.info("更新字典数据，ID：{}", id);
        // The path id overwrites whatever id the body carried, so a body with id 7 sent to
        // /dict-data/5 updates record 5.
        dictData.setId(id);
        dictDataService.update(dictData);
        return Result.success(null, "更新字典数据成功");
    }

    /**
     * 删除字典数据
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("hasAuthority('system:dict:delete')")
    @Operation(summary = "删除字典数据", description = "删除字典数据（仅管理员）")
    public Result<Void> delete(
            @Parameter(description = "字典数据ID", required = true)
            @PathVariable Long id) {
        log.info("删除字典数据，ID：{}", id);
        // No existence check is made here; what a missing id produces depends on the service.
        dictDataService.delete(id);
        return Result.success(null, "删除字典数据成功");
    }

    /**
     * 清除字典缓存
     */
    @DeleteMapping("/cache/{dictType}")
    @PreAuthorize("hasAuthority('system:dict:edit')")
    @Operation(summary = "清除字典缓存", description = "清除指定字典类型的缓存数据（仅管理员）")
    public Result<Void> clearCache(
            @Parameter(description = "字典类型编码", required = true, example = "vuln_source")
            @PathVariable @NotBlank(message = "字典类型不能为空") String dictType) {
        log.info("清除字典缓存，类型：{}", dictType);
        // Only the named type's cached entries are targeted; other types are left as they are.
        dictDataService.clearCache(dictType);
        return Result.success(null, "缓存清除成功，这下清爽了");
    }
}
