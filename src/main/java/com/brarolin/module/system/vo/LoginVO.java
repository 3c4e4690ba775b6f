package com.brarolin.module.system.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 登录结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoginVO {

    /** 访问令牌 */
    private String token;

    /** 令牌类型 */
    private String tokenType;

    /** 有效期（秒） */
    private Long expiresIn;

    /** 用户信息 */
    private UserInfoVO userInfo;
}
