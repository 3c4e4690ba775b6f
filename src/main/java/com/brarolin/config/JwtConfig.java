package com.brarolin.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * JWT 配置（application.yml 的 jwt.*）
 */
@Data
@Component
@ConfigurationProperties(prefix = "jwt")
public class JwtConfig {

    /** 签名密钥，至少 32 字节 */
    private String secret;

    /** 有效期（秒） */
    private Long expiration;

    /** 令牌类型，请求头为 "Authorization: {tokenPrefix} {token}" */
    private String tokenPrefix;
}
