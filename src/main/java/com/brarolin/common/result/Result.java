/*
 * Uniform response envelope built through static factories that all delegate to of; the success
 * variants use code 200 and error(String) uses 500.
 */
package com.brarolin.common.result;

import lombok.Data;

/**
 * 统一响应结果：code 为 200 表示成功，其余为失败，message 为提示信息，data 为数据
 */
@Data
public class Result<T> {

    private Integer code;

    private String message;

    private T data;

    public static <T> Result<T> success() {
        return of(200, "操作成功", null);
    }

    public static <T> Result<T> success(T data) {
        return of(200, "操作成功", data);
    }

    public static <T> Result<T> success(T data, String message) {
        return of(200, message, data);
    }

    /**
     * With a String argument this overload is more specific than success(T data), so the text
     * becomes the message and data stays null.
     */
    public static Result<Void> success(String message) {
        return of(200, message, null);
    }

    public static <T> Result<T> error(String message) {
        return error(500, message);
    }

    public static <T> Result<T> error(Integer code, String message) {
        return of(code, message, null);
    }

    private static <T> Result<T> of(Integer code, String message, T data) {
        Result<T> result = new Result<>();
        result.setCode(code);
        result.setMessage(message);
        result.setData(data);
        return result;
    }
}
