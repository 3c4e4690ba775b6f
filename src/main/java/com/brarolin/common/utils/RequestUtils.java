/*
 * Reads the servlet request Spring binds to the current thread, returning null when called outside
 * request handling, such as from a scheduled job, and derives the client address and user agent
 * from it.
 */
package com.brarolin.common.utils;

import jakarta.servlet.http.HttpServletRequest;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前 HTTP 请求的工具方法，请求之外返回 null
 */
public final class RequestUtils {

    private RequestUtils() {
    }

    public static HttpServletRequest getCurrentRequest() {
        return RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes
                ? attributes.getRequest() : null;
    }

    /**
     * 优先取代理转发的首个地址，其次 X-Real-IP，最后是连接地址
     */
    public static String getClientIp() {
        HttpServletRequest request = getCurrentRequest();
        if (request == null) {
            return null;
        }
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.hasText(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        String realIp = request.getHeader("X-Real-IP");
        // Without either proxy header this falls back to the socket peer, which behind a proxy is
        // the proxy itself.
        return StringUtils.hasText(realIp) ? realIp : request.getRemoteAddr();
    }

    public static String getUserAgent() {
        HttpServletRequest request = getCurrentRequest();
        return request != null ? request.getHeader("User-Agent") : null;
    }
}
