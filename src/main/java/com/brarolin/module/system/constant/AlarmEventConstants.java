/*
 * Holds the string codes of alarm event types as constants in a class that cannot be instantiated.
 */
package com.brarolin.module.system.constant;

/**
 * 告警事件类型常量。
 */
public class AlarmEventConstants {

    /** 漏洞发布 */
    public static final String VULN_PUBLISH = "vuln_publish";

    /** 漏洞复测 */
    public static final String VULN_RETEST = "vuln_retest";

    /** 漏洞修复 */
    public static final String VULN_FIX = "vuln_fix";

    /** 文章发布 */
    public static final String ARTICLE_PUBLISH = "article_publish";

    /** 案例公开 */
    public static final String CASE_PUBLIC = "case_public";

    /** 每日汇总 */
    public static final String DAILY_SUMMARY = "daily_summary";

    /**
     * Private so the class serves only as a holder of static constants.
     */
    private AlarmEventConstants() {
    }
}
