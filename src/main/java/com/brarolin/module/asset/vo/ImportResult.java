/*
 * Running tally for an import: addError records a message and bumps failCount together,
 * incrementSuccess bumps successCount, and totalCount is set separately.
 */
package com.brarolin.module.asset.vo;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 导入结果：总行数、成功数、失败数及每个失败行的原因
 */
@Data
public class ImportResult {

    private int totalCount;

    private int successCount;

    private int failCount;

    private List<String> errors = new ArrayList<>();

    public void addError(String error) {
        errors.add(error);
        failCount++;
    }

    public void incrementSuccess() {
        successCount++;
    }
}
