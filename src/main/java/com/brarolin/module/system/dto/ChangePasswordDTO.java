package com.brarolin.module.system.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * 修改密码参数
 */
@Data
public class ChangePasswordDTO {

    /** 旧密码 */
    @NotBlank(message = "旧密码不能为空")
    private String oldPassword;

    /** 新密码 */
    @NotBlank(message = "新密码不能为空")
    private String newPassword;

    /** 确认密码 */
    @NotBlank(message = "确认密码不能为空")
    private String confirmPassword;
}
