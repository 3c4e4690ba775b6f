/*
 * Serves login and operation log records under /api/system/log. It offers paged search with
 * optional filters, detail lookup for operation logs, and single deletion and clearing for each
 * kind of log. Every endpoint requires its own authority through @PreAuthorize, with the operation
 * query authority shared by paging and detail lookup. Time-range filters arrive as text and pass
 * through parseDateTime, which turns blank input into null and malformed input into a
 * BusinessException before either service is called. The two services do the querying and
 * deleting; the controller only builds the Page and wraps results.
 */
package com.brarolin.module.system.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.exception.BusinessException;
import com.brarolin.common.result.Result;
import com.brarolin.module.system.entity.LoginLog;
import com.brarolin.module.system.entity.OperationLog;
import com.brarolin.module.system.service.LoginLogService;
import com.brarolin.module.system.service.OperationLogService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.StringUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 日志管理Controller
 *
 * @description 提供登录日志与操作日志的查询、筛选能力
 */
@Tag(name = "日志管理", description = "登录日志、操作日志的查询与管理")
@RestController
@RequestMapping("/api/system/log")
@RequiredArgsConstructor
@Validated
public class SystemLogController {

  private static final Logger log = LoggerFactory.getLogger(SystemLogController.class);

  /** 时间解析格式 */
  private static final DateTimeFormatter DT_FMT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  /** 登录日志 Service */
  private final LoginLogService loginLogService;

  /** 操作日志 Service */
  private final OperationLogService operationLogService;

  /**
   * 分页查询登录日志
   *
   * @param current 当前页
   * @param size 每页条数
   * @param username 用户名（可选）
   * @param loginResult 登录结果：success/fail（可选）
   * @param startTime 开始时间：yyyy-MM-dd HH:mm:ss（可选）
   * @param endTime 结束时间：yyyy-MM-dd HH:mm:ss（可选）
   * @return 分页结果
   */
  @Operation(summary = "分页查询登录日志")
  @GetMapping("/login/page")
  @PreAuthorize("hasAuthority('system:log:login:query')")
  public Result<Page<LoginLog>> pageLoginLog(
      @Parameter(description = "页码", example = "1") @RequestParam(defaultValue = "1") Long current,
      @Parameter(description = "每页数量", example = "10") @RequestParam(defaultValue = "10")
          Long size,
      @Parameter(description = "用户名") @RequestParam(required = false) String username,
      @Parameter(description = "登录结果：success/fail") @RequestParam(required = false)
          String loginResult,
      @Parameter(description = "开始时间：yyyy-MM-dd HH:mm:ss") @RequestParam(required = false)
          String startTime,
      @Parameter(description = "结束时间：yyyy-MM-dd HH:mm:ss") @RequestParam(required = false)
          String endTime) {
    // Page number and size default to 1 and 10; username and loginResult are forwarded as given,
    // and are null when absent.
    Page<LoginLog> page = new Page<>(current, size);
    // Both time strings are parsed while the argument list is built, start first. A bad start time
    // therefore fails before the end time is looked at and before the service runs.
    return Result.success(
        loginLogService.page(
            page, username, loginResult, parseDateTime(startTime), parseDateTime(endTime)));
  }

  /**
   * 删除登录日志
   *
   * @param id 登录日志 ID
   * @return 空结果
   */
  @Operation(summary = "删除登录日志")
  @DeleteMapping("/login/{id}")
  @PreAuthorize("hasAuthority('system:log:login:delete')")
  public Result<Void> deleteLoginLog(@PathVariable @NotNull Long id) {
    // Spring matches DELETE /login/clear to clearLoginLog rather than to this handler, because a
    // literal path segment takes precedence over the {id} variable.
    loginLogService.delete(id);
    // A null payload is passed together with a fixed message instead of using the no-argument
    // success form.
    return Result.success(null, "删除成功");
  }

  /**
   * 清空登录日志
   *
   * @return 空结果
   */
  @Operation(summary = "清空登录日志")
  @DeleteMapping("/login/clear")
  @PreAuthorize("hasAuthority('system:log:login:clear')")
  public Result<Void> clearLoginLog() {
    // Takes no filter; the scope of the clear is whatever LoginLogService.clear covers.
    loginLogService.clear();
    return Result.success(null, "清空成功");
  }

  /**
   * 分页查询操作日志
   *
   * @param current 当前页
   * @param size 每页条数
   * @param username 用户名（可选）
   * @param requestPath 请求路径（可选）
   * @param success 是否成功（可选）
   * @param startTime 开始时间：yyyy-MM-dd HH:mm:ss（可选）
   * @param endTime 结束时间：yyyy-MM-dd HH:mm:ss（可选）
   * @return 分页结果
   */
  @Operation(summary = "分页查询操作日志")
  @GetMapping("/operation/page")
  @PreAuthorize("hasAuthority('system:log:operation:query')")
  public Result<Page<OperationLog>> pageOperationLog(
      @Parameter(description = "页码", example = "1") @RequestParam(defaultValue = "1") Long current,
      @Parameter(description = "每页数量", example = "10") @RequestParam(defaultValue = "10")
          Long size,
      @Parameter(description = "用户名") @RequestParam(required = false) String username,
      @Parameter(description = "请求路径") @RequestParam(required = false) String requestPath,
      @Parameter(description = "是否成功：1-成功 0-失败") @RequestParam(required = false)
          Integer success,
      @Parameter(description = "开始时间：yyyy-MM-dd HH:mm:ss") @RequestParam(required = false)
          String startTime,
      @Parameter(description = "结束时间：yyyy-MM-dd HH:mm:ss") @RequestParam(required = false)
          String endTime) {
    Page<OperationLog> page = new Page<>(current, size);
    // Same parsing order as the login log query. success is an Integer, so an omitted value stays
    // null rather than defaulting to 0.
    return Result.success(
        operationLogService.page(
            page,
            username,
            requestPath,
            success,
            parseDateTime(startTime),
            parseDateTime(endTime)));
  }

  /**
   * 查询操作日志详情
   *
   * @param id 操作日志 ID
   * @return 操作日志详情
   */
  @Operation(summary = "查询操作日志详情")
  @GetMapping("/operation/{id}")
  @PreAuthorize("hasAuthority('system:log:operation:query')")
  public Result<OperationLog> getOperationLog(@PathVariable @NotNull Long id) {
    // Shares the query authority with the paged search, so any caller who can list operation logs
    // can also read a single record in full.
    return Result.success(operationLogService.getById(id));
  }

  /**
   * 删除操作日志
   *
   * @param id 操作日志 ID
   * @return 空结果
   */
  @Operation(summary = "删除操作日志")
  @DeleteMapping("/operation/{id}")
  @PreAuthorize("hasAuthority('system:log:operation:delete')")
  public Result<Void> deleteOperationLog(@PathVariable @NotNull Long id) {
    // As with login logs, the literal /operation/clear path takes precedence over this {id}
    // mapping.
    operationLogService.delete(id);
    return Result.success(null, "删除成功");
  }

  /**
   * 清空操作日志
   *
   * @return 空结果
   */
  @Operation(summary = "清空操作日志")
  @DeleteMapping("/operation/clear")
  @PreAuthorize("hasAuthority('system:log:operation:clear')")
  public Result<Void> clearOperationLog() {
    operationLogService.clear();
    return Result.success(null, "清空成功");
  }

  /**
   * 解析时间字符串
   *
   * @param value 时间字符串
   * @return 解析后的时间
   */
  private LocalDateTime parseDateTime(String value) {
    // hasText is false for null, for an empty string and for whitespace-only input, so each of
    // those means no bound and yields null.
    if (!StringUtils.hasText(value)) {
      return null;
    }
    try {
      // Leading and trailing spaces are removed before parsing, so a value padded by the client
      // still matches DT_FMT.
      return LocalDateTime.parse(value.trim(), DT_FMT);
    } catch (DateTimeParseException e) {
      // The parse error is replaced by a BusinessException that quotes the untrimmed input; the
      // original exception is not attached as a cause.
      throw new BusinessException("时间格式不正确，应为 yyyy-MM-dd HH:mm:ss：" + value);
    }
  }
}
