/*
 * Builds a prefix-plus-number code by starting just after the count of rows whose code begins with
 * the prefix, then stepping forward until no row holds the candidate.
 */
package com.brarolin.common.utils;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

/**
 * 按前缀递增的编号：序号为已有同前缀编号数加一（至少4位，不足补0），已被占用时顺延
 */
public final class CodeSequenceUtils {

    private CodeSequenceUtils() {
    }

    public static <T> String nextCode(BaseMapper<T> mapper, SFunction<T, String> codeColumn, String codePrefix) {
        long sequence = mapper.selectCount(new LambdaQueryWrapper<T>().likeRight(codeColumn, codePrefix));
        String code;
        do {
            // Example: 3 matching rows try prefix+0004, then 0005 if taken; %04d pads to four
            // digits but allows more beyond 9999.
            code = codePrefix + String.format("%04d", ++sequence);
        } while (mapper.exists(new LambdaQueryWrapper<T>().eq(codeColumn, code)));
        return code;
    }
}
