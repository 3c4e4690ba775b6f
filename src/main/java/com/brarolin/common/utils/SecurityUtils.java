/*
 * Reads the current Authentication from the thread's security context and treats anonymous
 * authentication as absent, so every accessor returns null or false when nobody is logged in.
 */
package com.brarolin.common.utils;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 当前登录用户的信息，取自请求的认证信息（JWT 过滤器把用户ID放在 details 中）
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    public static Long getCurrentUserId() {
        Authentication authentication = getAuthentication();
        // Only a Long in details counts; any other details object, such as default web details,
        // gives null.
        return authentication != null && authentication.getDetails() instanceof Long userId ? userId : null;
    }

    public static String getCurrentUserName() {
        Authentication authentication = getAuthentication();
        return authentication != null ? authentication.getName() : null;
    }

    public static boolean hasAuthority(String authority) {
        Authentication authentication = getAuthentication();
        return authentication != null && authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(authority::equals);
    }

    private static Authentication getAuthentication() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Without this, an anonymous request would look logged in and getName would return the
        // anonymous principal's name.
        return authentication instanceof AnonymousAuthenticationToken ? null : authentication;
    }
}
