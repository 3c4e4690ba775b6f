/*
 * Exposes the asset REST endpoints under /api/asset and passes each request to AssetService, which
 * does the querying, saving, Excel import and Excel export. Query parameters, path ids and JSON
 * bodies come in and are logged. Most endpoints wrap the service's return value in Result. Export
 * instead writes straight to the servlet response. Every write, import and export endpoint needs
 * its own authority, such as asset:add, while list and detail carry no @PreAuthorize here.
 * Class-level @Validated makes the @NotNull path-id constraints apply as method validation.
 */
package com.brarolin.module.asset.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.result.Result;
import com.brarolin.module.asset.dto.AssetDTO;
import com.brarolin.module.asset.service.AssetService;
import com.brarolin.module.asset.vo.AssetVO;
import com.brarolin.module.asset.vo.ImportResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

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
import org.springframework.web.multipart.MultipartFile;

/**
 * 资产管理控制器
 */
@Slf4j
@RestController
@RequestMapping("/api/asset")
@Validated
@Tag(name = "资产管理", description = "资产的增删改查接口")
@RequiredArgsConstructor
public class AssetController {

    /**
     * The single collaborator, set once through the constructor that Lombok generates; no endpoint
     * keeps any other state.
     */
    private final AssetService assetService;

    /**
     * 分页查询资产列表
     */
    @GetMapping("/list")
    @Operation(summary = "查询资产列表", description = "分页查询资产列表,支持按关键词、类型、负责人、部门、状态查询")
    public Result<Page<AssetVO>> listPage(
            @Parameter(description = "页码", example = "1") @RequestParam(defaultValue = "1") Long current,
            @Parameter(description = "每页数量", example = "10") @RequestParam(defaultValue = "10") Long size,
            @Parameter(description = "关键词(资产名称、IP地址、域名模糊查询)") @RequestParam(required = false) String keyword,
            @Parameter(description = "资产名称(模糊查询)") @RequestParam(required = false) String assetName,
            @Parameter(description = "资产编号(模糊查询)") @RequestParam(required = false) String assetCode,
            @Parameter(description = "资产类型") @RequestParam(required = false) String assetType,
            @Parameter(description = "负责人ID") @RequestParam(required = false) Long ownerId,
            @Parameter(description = "部门ID") @RequestParam(required = false) Long departmentId,
            @Parameter(description = "状态(1启用 0禁用)") @RequestParam(required = false) Integer status) {
        
        // Optional filters that were not sent are logged as null.
        log.info("查询资产列表,页码:{},每页数量:{},关键词:{},资产名称:{},资产编号:{},资产类型:{},负责人ID:{},部门ID:{},状态:{}", 
                current, size, keyword, assetName, assetCode, assetType, ownerId, departmentId, status);
        
        // MyBatis-Plus pages are 1-based, so the defaults (current=1, size=10) ask for rows 1–10,
        // and current=3, size=10 asks for rows 21–30.
        Page<AssetVO> page = new Page<>(current, size);
        // All seven filters are passed through unchanged, including nulls; whether a null filter
        // is ignored is decided by the service.
        Page<AssetVO> result = assetService.listPage(page, keyword, assetName, assetCode, assetType, ownerId, departmentId, status);
        
        return Result.success(result);
    }

    /**
     * 查询资产详情
     */
    @GetMapping("/{id}")
    @Operation(summary = "查询资产详情", description = "根据ID查询资产详细信息")
    public Result<AssetVO> getById(
            @Parameter(description = "资产ID", required = true) @PathVariable @NotNull Long id) {
        
        log.info("查询资产详情,ID:{}", id);
        // Whatever the service returns, including null, is wrapped as the success payload.
        AssetVO vo = assetService.getById(id);
        return Result.success(vo);
    }

    /**
     * 新增资产
     */
    @PostMapping
    @PreAuthorize("hasAuthority('asset:add')")
    @Operation(summary = "新增资产", description = "新增资产")
    public Result<Void> create(@Valid @RequestBody AssetDTO dto) {
        log.info("新增资产,资产名称:{}", dto.getAssetName());
        // @Valid has already checked the body against AssetDTO's constraints; a body that fails
        // validation never gets this far.
        assetService.create(dto);
        return Result.success(null, "新增资产成功,这个资产搞定了");
    }

    /**
     * 修改资产
     */
    @PutMapping("/{id}")
    @PreAuthorize("hasAuthority('asset:edit')")
    @Operation(summary = "修改资产", description = "修改资产信息")
    public Result<Void> update(
            @Parameter(description = "资产ID", required = true) @PathVariable @NotNull Long id,
            @Valid @RequestBody AssetDTO dto) {
        log.info("修改资产,资产ID:{}", id);
        // The path id replaces any id sent in the body, so the URL always picks the record to
        // update. This happens after @Valid, so body validation never sees this id.
        dto.setId(id);
        assetService.update(dto);
        return Result.success(null, "修改资产成功,搞定了");
    }

    /**
     * 删除资产
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("hasAuthority('asset:delete')")
    @Operation(summary = "删除资产", description = "删除资产")
    public Result<Void> delete(
            @Parameter(description = "资产ID", required = true) @PathVariable @NotNull Long id) {
        log.info("删除资产,ID:{}", id);
        // Only the id is checked here; this endpoint does not check that the asset exists.
        assetService.delete(id);
        return Result.success(null, "删除资产成功,这个资产没了");
    }

    /**
     * 批量导入资产
     */
    @PostMapping("/import")
    @PreAuthorize("hasAuthority('asset:import')")
    @Operation(summary = "批量导入资产", description = "从Excel文件批量导入资产")
    public Result<ImportResult> importAssets(
            @Parameter(description = "Excel文件", required = true) @RequestParam("file") MultipartFile file) {
        // The file is logged before its type is checked, so rejected uploads are logged too.
        log.info("开始导入资产,文件名:{}", file.getOriginalFilename());
        
        // 校验文件类型
        String filename = file.getOriginalFilename();
        // The check is on the extension only and is case-sensitive. For example, "assets.xlsx"
        // passes, while "assets.XLSX", "assets.csv" or a missing filename are rejected. File
        // content is not inspected.
        if (filename == null || (!filename.endsWith(".xlsx") && !filename.endsWith(".xls"))) {
            // Rejection returns an error Result rather than throwing, so the service is never
            // called for such uploads.
            return Result.error("只支持Excel文件,这个憨批上传的是什么玩意");
        }
        
        ImportResult result = assetService.importAssets(file);
        // The counts go into the message. For example, 8 imported and 2 failed rows give
        // "导入完成,成功8条,失败2条", and the full ImportResult is still returned as data.
        return Result.success(result, String.format("导入完成,成功%d条,失败%d条", 
                result.getSuccessCount(), result.getFailCount()));
    }

    /**
     * 导出资产
     */
    @GetMapping("/export")
    @PreAuthorize("hasAuthority('asset:export')")
    @Operation(summary = "导出资产", description = "导出资产列表到Excel文件")
    public void exportAssets(
            HttpServletResponse response,
            @Parameter(description = "关键词(资产名称、IP地址、域名模糊查询)") @RequestParam(required = false) String keyword,
            @Parameter(description = "资产类型") @RequestParam(required = false) String assetType,
            @Parameter(description = "负责人ID") @RequestParam(required = false) Long ownerId,
            @Parameter(description = "部门ID") @RequestParam(required = false) Long departmentId,
            @Parameter(description = "状态(1启用 0禁用)") @RequestParam(required = false) Integer status) {
        
        // Unlike the list endpoint, export takes no assetName or assetCode filter; only these five
        // reach the service.
        log.info("导出资产列表,关键词:{},资产类型:{},负责人ID:{},部门ID:{},状态:{}", 
                keyword, assetType, ownerId, departmentId, status);
        
        // The method returns void and takes the HttpServletResponse, so Spring writes no Result
        // body. Headers and file content come only from what the service writes to the response.
        assetService.exportAssets(response, keyword, assetType, ownerId, departmentId, status);
    }
}
