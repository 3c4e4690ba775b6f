package com.brarolin.module.system.vo;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 用户信息（不含密码）
 */
@Data
public class UserVO {

    /** 用户ID */
    private Long id;

    /** 用户名 */
    private String username;

    /** 真实姓名 */
    private String realName;

    /** 手机号 */
    private String phone;

    /** 邮箱 */
    private String email;

    /** 主部门ID */
    private Long departmentId;

    /** 主部门名称 */
    private String departmentName;

    /** 角色码 */
    private String userRole;

    /** 状态：1-启用 0-禁用 */
    private Integer status;

    /** 提交漏洞数 */
    private Integer vulnSubmittedCount;

    /** 修复漏洞数 */
    private Integer vulnFixedCount;

    /** 创建时间 */
    private LocalDateTime createTime;

    /** 更新时间 */
    private LocalDateTime updateTime;

    /** 角色ID列表 */
    private List<Long> roleIds;
}
