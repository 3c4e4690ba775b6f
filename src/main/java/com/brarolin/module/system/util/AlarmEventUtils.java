/*
 * Converts event codes between a list and the comma-separated column value, trimming entries and
 * dropping blank ones in both directions.
 */
package com.brarolin.module.system.util;

import org.springframework.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 告警配置的事件编码在库里存成逗号分隔的字符串，如 "article_publish,daily_summary"
 */
public final class AlarmEventUtils {

    private AlarmEventUtils() {
    }

    /**
     * 去掉空白项后用逗号连接，没有编码时为 null
     */
    public static String join(List<String> codes) {
        if (codes == null) {
            return null;
        }
        // E.g. [" a ", "", null, "b"] gives "a,b"; a list of only blanks joins to "" and so yields
        // null.
        String joined = codes.stream()
                .filter(StringUtils::hasText)
                .map(String::trim)
                .collect(Collectors.joining(","));
        return joined.isEmpty() ? null : joined;
    }

    /**
     * Null or blank input yields an empty mutable list; " a, ,b " yields ["a", "b"].
     */
    public static List<String> parse(String codes) {
        if (!StringUtils.hasText(codes)) {
            return new ArrayList<>();
        }
        return Arrays.stream(codes.split(","))
                .map(String::trim)
                .filter(StringUtils::hasText)
                .collect(Collectors.toList());
    }

    public static boolean contains(String codes, String code) {
        // Both sides are trimmed, so contains("a,b", " b ") is true; a null code is always false.
        return code != null && parse(codes).contains(code.trim());
    }
}
