package com.brarolin.module.system.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.module.system.entity.LoginLog;

import java.time.LocalDateTime;

public interface LoginLogService {

    void recordSuccess(Long userId, String username);

    /**
     * Failures are recorded by username and reason only, since no user id is passed.
     */
    void recordFail(String username, String reason);

    Page<LoginLog> page(Page<LoginLog> page, String username, String loginResult, LocalDateTime startTime, LocalDateTime endTime);

    void delete(Long id);

    void clear();
}
