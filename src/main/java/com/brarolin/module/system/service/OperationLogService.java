package com.brarolin.module.system.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.module.system.entity.OperationLog;

import java.time.LocalDateTime;

public interface OperationLogService {

    void record(OperationLog log);

    /**
     * Pages operation records filtered by username, request path, success and the range from
     * startTime to endTime.
     */
    Page<OperationLog> page(Page<OperationLog> page, String username, String requestPath, Integer success, LocalDateTime startTime, LocalDateTime endTime);

    OperationLog getById(Long id);

    void delete(Long id);

    void clear();
}
