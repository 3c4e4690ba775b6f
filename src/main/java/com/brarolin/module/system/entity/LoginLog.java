package com.brarolin.module.system.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.brarolin.common.entity.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 登录日志实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_login_log")
public class LoginLog extends BaseEntity {

    /** 主键ID */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 用户ID（失败时为空） */
    private Long userId;

    /** 用户名 */
    private String username;

    /** 登录结果：success/fail */
    private String loginResult;

    /** 失败原因 */
    private String failReason;

    /** IP地址 */
    private String ip;

    /** 浏览器标识 */
    private String userAgent;
}
