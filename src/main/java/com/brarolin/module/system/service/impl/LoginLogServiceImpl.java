/*
 * Writes and queries login audit rows through LoginLogMapper. Each success or failure record
 * combines the caller's arguments with the client IP and user agent read from RequestUtils. The
 * page query applies optional filters and sorts newest first. delete removes one row and clear
 * removes every row.
 */
package com.brarolin.module.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.entity.BaseEntity;
import com.brarolin.common.utils.RequestUtils;
import com.brarolin.module.system.entity.LoginLog;
import com.brarolin.module.system.mapper.LoginLogMapper;
import com.brarolin.module.system.service.LoginLogService;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Slf4j
@Service
@RequiredArgsConstructor
public class LoginLogServiceImpl implements LoginLogService {

    /**
     * Every method calls this mapper directly; nothing here adds a transaction or a cache.
     */
    private final LoginLogMapper loginLogMapper;

    @Override
    public void recordSuccess(Long userId, String username) {
        LoginLog loginLog = new LoginLog();
        loginLog.setUserId(userId);
        loginLog.setUsername(username);
        // The result is stored as the literal "success" or "fail", and these are the values that
        // page's loginResult filter matches exactly.
        loginLog.setLoginResult("success");
        loginLog.setIp(RequestUtils.getClientIp());
        loginLog.setUserAgent(RequestUtils.getUserAgent());
        loginLogMapper.insert(loginLog);
    }

    @Override
    public void recordFail(String username, String reason) {
        LoginLog loginLog = new LoginLog();
        // A failed attempt stores no user ID, only the submitted username.
        loginLog.setUsername(username);
        loginLog.setLoginResult("fail");
        // The reason is trimmed and capped at 200 characters, and a null reason stays null.
        loginLog.setFailReason(truncate(reason, 200));
        loginLog.setIp(RequestUtils.getClientIp());
        loginLog.setUserAgent(RequestUtils.getUserAgent());
        loginLogMapper.insert(loginLog);
    }

    @Override
    public Page<LoginLog> page(Page<LoginLog> page,
                                 String username,
                                 String loginResult,
                                 LocalDateTime startTime,
                                 LocalDateTime endTime) {
        LambdaQueryWrapper<LoginLog> wrapper = new LambdaQueryWrapper<>();
        if (StringUtils.hasText(username)) {
            // Username is a substring LIKE match while the result is an exact match; a null or
            // blank string skips its filter.
            wrapper.like(LoginLog::getUsername, username);
        }
        if (StringUtils.hasText(loginResult)) {
            wrapper.eq(LoginLog::getLoginResult, loginResult);
        }
        if (startTime != null) {
            // Both time bounds are inclusive on createTime, and either one may be left null for an
            // open range.
            wrapper.ge(BaseEntity::getCreateTime, startTime);
        }
        if (endTime != null) {
            wrapper.le(BaseEntity::getCreateTime, endTime);
        }
        wrapper.orderByDesc(BaseEntity::getCreateTime);
        return loginLogMapper.selectPage(page, wrapper);
    }

    @Override
    public void delete(Long id) {
        loginLogMapper.deleteById(id);
    }

    @Override
    public void clear() {
        // The wrapper has no conditions, so this deletes every login log row.
        loginLogMapper.delete(new LambdaQueryWrapper<>());
    }
    /**
     * Trimming happens before the length check. For example, a 205-character value with 6 trailing
     * spaces is returned whole at 199 characters, while a 250-character value without spaces is
     * cut to its first 200.
     */
    private static String truncate(String value, int maxLen) {
        if (value == null) return null;
        String v = value.trim();
        if (v.length() <= maxLen) return v;
        return v.substring(0, maxLen);
    }
}
