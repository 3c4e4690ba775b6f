package com.brarolin.module.system.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.brarolin.common.entity.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 操作日志实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_operation_log")
public class OperationLog extends BaseEntity {

    /** 主键ID */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 用户ID */
    private Long userId;

    /** 用户名 */
    private String username;

    /** IP地址 */
    private String ip;

    /** 浏览器标识 */
    private String userAgent;

    /** HTTP方法 */
    private String httpMethod;

    /** 请求路径 */
    private String requestPath;

    /** 请求参数（JSON） */
    private String requestParams;

    /** 是否成功：1-成功 0-失败 */
    private Integer success;

    /** 错误信息 */
    private String errorMessage;

    /** 耗时（毫秒） */
    private Long costMs;
}
