/*
 * Turns exceptions raised in controller calls into Result bodies: business errors keep their own
 * message, validation failures return the first violation's message with code 400, and access
 * denials return 403.
 */
package com.brarolin.common.exception;

import com.brarolin.common.result.Result;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 把业务异常、参数校验失败和无权限转成带消息的 Result
 */
@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(BusinessException.class)
    public Result<Void> handleBusiness(BusinessException e) {
        log.warn("业务异常：{}", e.getMessage());
        return Result.error(e.getMessage());
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Result<Void> handleInvalidBody(MethodArgumentNotValidException e) {
        // getFieldError gives only the first field error; an object-level error leaves it null,
        // hence the generic fallback message.
        FieldError error = e.getBindingResult().getFieldError();
        return Result.error(400, error != null ? error.getDefaultMessage() : "参数校验失败");
    }

    @ExceptionHandler(ConstraintViolationException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Result<Void> handleInvalidParam(ConstraintViolationException e) {
        // The violation set has no defined order, so when several constraints fail, which message
        // is returned is not fixed.
        return Result.error(400, e.getConstraintViolations().stream()
                .map(ConstraintViolation::getMessage).findFirst().orElse("参数校验失败"));
    }

    /**
     * Covers denials from method security, which SecurityConfig enables; denials raised in the
     * filter chain go to its accessDeniedHandler instead.
     */
    @ExceptionHandler(AccessDeniedException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public Result<Void> handleAccessDenied(AccessDeniedException e) {
        return Result.error(403, "没有权限访问");
    }
}
