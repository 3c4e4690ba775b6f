/*
 * Wraps every controller method under com.brarolin.module and, for HTTP calls other than GET,
 * OPTIONS or /api/auth/ paths, builds an OperationLog of caller, client IP, user agent, method,
 * path and serialized arguments. The call runs inside try, so the entry gets success 1 or 0, a
 * truncated error message and the elapsed milliseconds, and finally stores it through
 * OperationLogService.
 */
package com.brarolin.module.system.aspect;

import cn.hutool.json.JSONUtil;

import com.brarolin.common.utils.RequestUtils;
import com.brarolin.common.utils.SecurityUtils;
import com.brarolin.module.system.entity.OperationLog;
import com.brarolin.module.system.service.OperationLogService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 操作日志切面（无注解方案）
 * 自动拦截 module 下所有 controller.*(..) 方法，基于 HTTP 方法记录操作日志。
 * 记录除 GET/OPTIONS 以外的请求，跳过 GET/OPTIONS。
 */
@Aspect
@Component
@RequiredArgsConstructor
public class OperationLogAspect {

    /**
     * Used only to warn when storing a log entry fails.
     */
    private static final Logger log = LoggerFactory.getLogger(OperationLogAspect.class);

    private final OperationLogService operationLogService;

    /**
     * Matches every method of any class in a controller package under com.brarolin.module, so
     * both controllers below pass through around().
     */
    @Pointcut("execution(* com.brarolin.module..controller..*(..))")
    public void controllerMethods() {
    }

    @Around("controllerMethods()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        long start = System.currentTimeMillis();

        HttpServletRequest request = RequestUtils.getCurrentRequest();

        // 认证接口（/api/auth/）不记录操作日志
        String path = request != null ? request.getRequestURI() : null;
        // path is null exactly when request is null, so calls without a request skip this branch
        // and leave at the next check.
        if (path != null && path.startsWith("/api/auth/")) {
            return joinPoint.proceed();
        }

        // 没有 HTTP 请求上下文（定时任务等），直接放行不记录日志
        if (request == null) {
            return joinPoint.proceed();
        }
        String httpMethod = request.getMethod();

        // GET 查询不记录（下拉框、列表加载、详情查看日志都不需要）
        // OPTIONS 是浏览器 CORS 预检请求，无业务意义
        if ("GET".equalsIgnoreCase(httpMethod) || "OPTIONS".equalsIgnoreCase(httpMethod)) {
            return joinPoint.proceed();
        }

        // Filled before proceed, so arguments are captured as they arrive, before the controller
        // can change them.
        OperationLog opLog = new OperationLog();
        opLog.setUserId(SecurityUtils.getCurrentUserId());
        opLog.setUsername(SecurityUtils.getCurrentUserName());
        opLog.setIp(RequestUtils.getClientIp());
        opLog.setUserAgent(RequestUtils.getUserAgent());
        opLog.setHttpMethod(httpMethod);
        opLog.setRequestPath(path);
        opLog.setRequestParams(buildParams(joinPoint.getArgs()));

        try {
            Object result = joinPoint.proceed();
            opLog.setSuccess(1);
            return result;
        } catch (Throwable ex) {
            opLog.setSuccess(0);
            opLog.setErrorMessage(truncate(ex.getMessage(), 500));
            // Rethrown after marking failure; finally still stores the entry and the caller gets
            // the original exception.
            throw ex;
        } finally {
            opLog.setCostMs(System.currentTimeMillis() - start);
            try {
                // An Exception from storage is caught here, so it never replaces the controller's
                // return value or exception.
                operationLogService.record(opLog);
            } catch (Exception e) {
                // 日志记录要兜底，不能因为记日志失败把正常业务搞挂了
                log.warn("记录操作日志失败：{}", e.getMessage());
            }
        }
    }

    /**
     * Drops servlet request and response objects, serializes the rest to JSON, falling back to
     * String.valueOf when that fails, and joins them with commas, e.g. a path id and a body give
     * the id then the body JSON; the text is cut to 2000 characters, and if every argument was
     * dropped the result is an empty string rather than null.
     */
    private static String buildParams(Object[] args) {
        if (args == null || args.length == 0) {
            return null;
        }
        String json = Arrays.stream(args)
                .filter(arg -> !(arg instanceof HttpServletRequest))
                .filter(arg -> !(arg instanceof HttpServletResponse))
                .map(arg -> {
                    try {
                        return JSONUtil.toJsonStr(arg);
                    } catch (Exception e) {
                        return String.valueOf(arg);
                    }
                })
                .collect(Collectors.joining(","));
        return truncate(json, 2000);
    }

    /**
     * Keeps the first maxLen chars, counted as UTF-16 code units; e.g. a 2300-character string
     * with maxLen 2000 keeps characters 0 to 1999, and null stays null.
     */
    private static String truncate(String value, int maxLen) {
        if (value == null) {
            return null;
        }
        return value.length() <= maxLen ? value : value.substring(0, maxLen);
    }
}
