package com.brarolin.module.system.vo;

import lombok.Data;

/**
 * 当前登录用户信息
 */
@Data
public class UserInfoVO {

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
}
