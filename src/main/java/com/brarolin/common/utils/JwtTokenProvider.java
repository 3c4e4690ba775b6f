/*
 * Issues and verifies HMAC-signed JWTs with the secret from JwtConfig; generateToken puts the
 * username in the subject plus userId, userRole and permissions claims, and parseToken returns
 * those claims or null when the token fails.
 */
package com.brarolin.common.utils;

import com.brarolin.config.JwtConfig;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import org.springframework.stereotype.Component;

import javax.crypto.SecretKey;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

/**
 * JWT 令牌的生成与解析：subject 为用户名，另带用户ID、角色码和权限码
 */
@Component
public class JwtTokenProvider {

    private final JwtConfig jwtConfig;

    /** 签名密钥，按配置算一次，每个请求校验令牌时复用 */
    private final SecretKey key;

    public JwtTokenProvider(JwtConfig jwtConfig) {
        this.jwtConfig = jwtConfig;
        // hmacShaKeyFor rejects keys under 256 bits, so a secret shorter than 32 UTF-8 bytes makes
        // construction throw at startup; the key size also picks the HS algorithm.
        this.key = Keys.hmacShaKeyFor(jwtConfig.getSecret().getBytes(StandardCharsets.UTF_8));
    }

    public String generateToken(Long userId, String username, String userRole, List<String> permissions) {
        Date now = new Date();
        return Jwts.builder()
                .subject(username)
                .claim("userId", userId)
                .claim("userRole", userRole)
                .claim("permissions", permissions)
                .issuedAt(now)
                .expiration(new Date(now.getTime() + jwtConfig.getExpiration() * 1000))
                .signWith(key)
                .compact();
    }

    /**
     * 校验签名和有效期，无效或过期返回 null
     */
    public Claims parseToken(String token) {
        try {
            return Jwts.parser().verifyWith(key).build().parseSignedClaims(token).getPayload();
        } catch (JwtException | IllegalArgumentException e) {
            return null;
        }
    }
}
