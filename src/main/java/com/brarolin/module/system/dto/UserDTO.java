package com.brarolin.module.system.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

import java.util.List;

/**
 * 用户新增/修改参数
 */
@Data
public class UserDTO {

    /** 用户ID（修改时取路径） */
    private Long id;

    /** 用户名 */
    @NotBlank(message = "用户名不能为空")
    private String username;

    /** 密码（仅新增时使用） */
    private String password;

    /** 真实姓名 */
    private String realName;

    /** 手机号 */
    private String phone;

    /** 邮箱 */
    private String email;

    /** 主部门ID */
    private Long departmentId;

    /** 角色码 */
    private String userRole;

    /** 状态：1-启用 0-禁用 */
    private Integer status;

    /** 角色ID列表，优先于角色码 */
    private List<Long> roleIds;
}
