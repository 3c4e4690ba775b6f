/*
 * Authenticates each request from the Authorization header: when it starts with the configured
 * prefix plus a space, the rest is parsed into claims, whose permission codes and upper-cased role
 * become granted authorities, while the subject becomes the principal and the userId claim the
 * details. A request without a matching header, or whose token yields no claims, goes on
 * unauthenticated, leaving access decisions to later security rules.
 */
package com.brarolin.module.system.security;

import com.brarolin.common.utils.JwtTokenProvider;
import com.brarolin.config.JwtConfig;
import io.jsonwebtoken.Claims;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.RequiredArgsConstructor;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 从 Authorization 请求头读取 JWT，把令牌中的权限码和 ROLE_{角色码} 设为当前请求的权限，用户ID放在 details 中
 */
@RequiredArgsConstructor
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private final JwtTokenProvider jwtTokenProvider;
    private final JwtConfig jwtConfig;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        // The trailing space is part of the prefix, so with prefix "Bearer" only "Bearer xyz"
        // matches and the token handed to the parser is "xyz".
        String prefix = jwtConfig.getTokenPrefix() + " ";
        Claims claims = header != null && header.startsWith(prefix)
                ? jwtTokenProvider.parseToken(header.substring(prefix.length())) : null;
        if (claims != null) {
            List<SimpleGrantedAuthority> authorities = new ArrayList<>();
            List<?> permissions = claims.get("permissions", List.class);
            if (permissions != null) {
                // String.valueOf turns any list element, not only strings, into an authority code.
                permissions.forEach(code -> authorities.add(new SimpleGrantedAuthority(String.valueOf(code))));
            }
            String userRole = claims.get("userRole", String.class);
            if (userRole != null) {
                // E.g. a userRole claim "admin" becomes the authority "ROLE_ADMIN".
                authorities.add(new SimpleGrantedAuthority("ROLE_" + userRole.toUpperCase()));
            }
            UsernamePasswordAuthenticationToken authentication =
                    new UsernamePasswordAuthenticationToken(claims.getSubject(), null, authorities);
            authentication.setDetails(claims.get("userId", Long.class));
            SecurityContextHolder.getContext().setAuthentication(authentication);
        }
        // Runs whether or not authentication was set.
        chain.doFilter(request, response);
    }
}
