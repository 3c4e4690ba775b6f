package com.brarolin.module.system.dto;

import lombok.Data;

/**
 * 个人信息修改参数
 */
@Data
public class UpdateProfileDTO {

    /** 真实姓名 */
    private String realName;

    /** 手机号 */
    private String phone;

    /** 邮箱 */
    private String email;
}
