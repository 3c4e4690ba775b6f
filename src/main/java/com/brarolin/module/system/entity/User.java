package com.brarolin.module.system.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.brarolin.common.entity.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 系统用户实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_user")
public class User extends BaseEntity {

    /** 主键ID */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 用户名 */
    private String username;

    /** 密码（BCrypt） */
    private String password;

    /** 真实姓名 */
    private String realName;

    /** 手机号 */
    private String phone;

    /** 邮箱 */
    private String email;

    /** 主部门ID */
    private Long departmentId;

    /** 主部门名称（冗余） */
    private String departmentName;

    /** 角色码，登录后为 ROLE_{角色码} */
    private String userRole;

    /** 状态：1-启用 0-禁用 */
    private Integer status;

    /** 提交漏洞数 */
    private Integer vulnSubmittedCount;

    /** 修复漏洞数 */
    private Integer vulnFixedCount;
}
