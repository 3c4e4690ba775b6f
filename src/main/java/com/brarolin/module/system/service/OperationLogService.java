package com.brarolin.module.system.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.module.system.entity.OperationLog;

import java.time.LocalDateTime;

public interface OperationLogService {

    void record(OperationLog log);

    /**
     * Pages operation records filtered by module, operator, status and the range from startTime to
     * endTime.
     */
    Page<OperationLog> page(Page<OperationLog> page, String module, String operator, Integer status, LocalDateTime startTime, LocalDateTime endTime);

    OperationLog getById(Long id);

    void delete(Long id);

    void clear();
}
