/*
 * Stores and reads operation audit entries through OperationLogMapper. record inserts an entry the
 * caller has already filled in and ignores null. page filters by optional username, request path,
 * success flag and creation-time range, and sorts newest first. getById turns a missing row into a
 * BusinessException, while delete and clear remove one row or all rows.
 */
package com.brarolin.module.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.entity.BaseEntity;
import com.brarolin.common.exception.BusinessException;
import com.brarolin.module.system.entity.OperationLog;
import com.brarolin.module.system.mapper.OperationLogMapper;
import com.brarolin.module.system.service.OperationLogService;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class OperationLogServiceImpl implements OperationLogService {

    private final OperationLogMapper operationLogMapper;

    @Override
    public void record(OperationLog log) {
        // A null entry is dropped without an error, so callers need no null check of their own.
        if (log == null) {
            return;
        }
        operationLogMapper.insert(log);
    }

    @Override
    public Page<OperationLog> page(Page<OperationLog> page,
                                   String username,
                                   String requestPath,
                                   Integer success,
                                   LocalDateTime startTime,
                                   LocalDateTime endTime) {
        LambdaQueryWrapper<OperationLog> wrapper = new LambdaQueryWrapper<>();
        if (StringUtils.hasText(username)) {
            wrapper.like(OperationLog::getUsername, username);
        }
        if (StringUtils.hasText(requestPath)) {
            // Request path, like username, is a substring match, so "/user" also matches
            // "/user/list".
            wrapper.like(OperationLog::getRequestPath, requestPath);
        }
        // success is compared exactly, and null returns both outcomes.
        if (success != null) {
            wrapper.eq(OperationLog::getSuccess, success);
        }
        if (startTime != null) {
            wrapper.ge(BaseEntity::getCreateTime, startTime);
        }
        if (endTime != null) {
            wrapper.le(BaseEntity::getCreateTime, endTime);
        }
        // Rows are sorted newest first by createTime, and the page object supplies the offset and
        // size.
        wrapper.orderByDesc(BaseEntity::getCreateTime);
        return operationLogMapper.selectPage(page, wrapper);
    }

    @Override
    public OperationLog getById(Long id) {
        OperationLog log = operationLogMapper.selectById(id);
        // Unlike delete, which ignores an unknown ID, reading a missing entry raises a
        // BusinessException.
        if (log == null) {
            throw new BusinessException("操作日志不存在");
        }
        return log;
    }

    @Override
    public void delete(Long id) {
        operationLogMapper.deleteById(id);
    }

    @Override
    public void clear() {
        // There are no conditions, so every operation log row is removed.
        operationLogMapper.delete(new LambdaQueryWrapper<>());
    }
}
