/*
 * Unchecked exception whose message GlobalExceptionHandler returns to the caller as a Result with
 * code 500.
 */
package com.brarolin.common.exception;

/**
 * 业务异常：其消息原样返回给调用方
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }
}
