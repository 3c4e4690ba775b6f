/*
 * Exposes create, read, update, delete, enable/disable and test-send endpoints for alarm
 * configurations under /api/system/alarm-config, each guarded by its own system:alarm authority
 * and each delegating straight to AlarmConfigService, wrapping the outcome in Result. Write
 * endpoints return no data, only a fixed success message. The class-level @Validated makes Spring
 * check the @NotNull constraints on method parameters, while @Valid checks the DTO body. Because
 * the package matches the operation-log pointcut, every POST, PUT and DELETE here is also recorded
 * with its arguments.
 */
package com.brarolin.module.system.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.result.Result;
import com.brarolin.module.system.dto.AlarmConfigDTO;
import com.brarolin.module.system.service.AlarmConfigService;
import com.brarolin.module.system.vo.AlarmConfigVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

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
 * 告警管理控制器
 */
@RestController
@RequestMapping("/api/system/alarm-config")
@RequiredArgsConstructor
@Validated
@Tag(name = "告警管理", description = "钉钉Webhook告警配置管理")
public class AlarmConfigController {

    private static final Logger log = LoggerFactory.getLogger(AlarmConfigController.class);

    private final AlarmConfigService alarmConfigService;

    /**
     * 分页查询告警配置（支持按名称/URL搜索+按启用状态过滤）
     */
    @GetMapping("/page")
    @PreAuthorize("hasAuthority('system:alarm:query')")
    @Operation(summary = "分页查询告警配置")
    public Result<Page<AlarmConfigVO>> page(
            @Parameter(description = "页码", example = "1")
            @RequestParam(defaultValue = "1") Long current,
            @Parameter(description = "每页数量", example = "10")
            @RequestParam(defaultValue = "10") Long size,
            @Parameter(description = "关键词（名称/URL模糊查询）")
            @RequestParam(required = false) String keyword,
            @Parameter(description = "启用状态：1-启用 0-禁用")
            @RequestParam(required = false) Integer enabled) {

        // current and size default to 1 and 10, so a bare request asks for the first page of ten;
        // keyword and enabled stay null when absent and are passed on as null.
        Page<AlarmConfigVO> page = new Page<>(current, size);
        return Result.success(alarmConfigService.page(page, keyword, enabled));
    }

    /**
     * 根据ID查询告警配置详情
     */
    @GetMapping("/{id}")
    @PreAuthorize("hasAuthority('system:alarm:query')")
    @Operation(summary = "查询告警配置详情")
    public Result<AlarmConfigVO> getById(@PathVariable @NotNull Long id) {
        // The VO from the service is returned as is; this endpoint needs only the query authority,
        // the same one as paging.
        return Result.success(alarmConfigService.getById(id));
    }

    /**
     * 新增告警配置
     */
    @PostMapping
    @PreAuthorize("hasAuthority('system:alarm:add')")
    @Operation(summary = "新增告警配置")
    public Result<Void> create(@Valid @RequestBody AlarmConfigDTO dto) {
        alarmConfigService.create(dto);
        // Result.success(null, message) returns no payload, only the message; the same form ends
        // every write endpoint here.
        return Result.success(null, "新增告警配置成功");
    }

    /**
     * 修改告警配置
     */
    @PutMapping("/{id}")
    @PreAuthorize("hasAuthority('system:alarm:edit')")
    @Operation(summary = "修改告警配置")
    public Result<Void> update(@PathVariable @NotNull Long id, @Valid @RequestBody AlarmConfigDTO dto) {
        // The path id is passed to the service as its own argument rather than copied into the
        // DTO.
        alarmConfigService.update(id, dto);
        return Result.success(null, "修改告警配置成功");
    }

    /**
     * 删除告警配置
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("hasAuthority('system:alarm:delete')")
    @Operation(summary = "删除告警配置")
    public Result<Void> delete(@PathVariable @NotNull Long id) {
        alarmConfigService.delete(id);
        return Result.success(null, "删除告警配置成功");
    }

    /**
     * 启用/禁用告警
     */
    @PutMapping("/{id}/enabled")
    @PreAuthorize("hasAuthority('system:alarm:enable')")
    @Operation(summary = "启用/禁用告警配置")
    public Result<Void> setEnabled(@PathVariable @NotNull Long id,
                                   @RequestParam @NotNull Integer enabled) {
        // enabled is passed through unchanged; 1 and 0 are the values documented for the page
        // filter.
        alarmConfigService.setEnabled(id, enabled);
        return Result.success(null, "操作成功");
    }

    /**
     * 测试告警（发送测试消息）
     */
    @PostMapping("/{id}/test")
    @PreAuthorize("hasAuthority('system:alarm:test')")
    @Operation(summary = "测试告警通知")
    public Result<Void> test(@PathVariable @NotNull Long id) {
        // Mapped to POST, so unlike a read it passes the operation-log aspect's method check and
        // each test send is recorded.
        alarmConfigService.sendTest(id);
        return Result.success(null, "测试通知已发送");
    }

}
