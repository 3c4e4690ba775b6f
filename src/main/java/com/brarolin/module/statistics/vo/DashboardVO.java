/*
 * Response shape of the home dashboard: top-level counts, a per-risk-level breakdown and two short
 * lists, built from the nested static types below.
 */
package com.brarolin.module.statistics.vo;

import lombok.Data;

import java.util.List;

/**
 * 首页 Dashboard 统计
 */
@Data
public class DashboardVO {

    private Long articleCount;

    private Long assetCount;

    private Long vulnCount;

    private Long fixedCount;

    private RiskStats riskStats;

    private List<TodoItem> todoList;

    private List<ActivityItem> activityList;

    /**
     * 各风险等级的数量及占比（百分比取整）
     */
    @Data
    public static class RiskStats {

        private Long critical;

        private Long high;

        private Long medium;

        private Long low;

        private Long info;

        /**
         * Percents are whole numbers, so the five need not sum to 100, e.g. three levels with one
         * each give 33 apiece.
         */
        private Integer criticalPercent;

        private Integer highPercent;

        private Integer mediumPercent;

        private Integer lowPercent;

        private Integer infoPercent;
    }

    /**
     * 待办：待修复或待复测的漏洞
     */
    @Data
    public static class TodoItem {

        private Long id;

        private String title;

        private String level;

        private String levelType;

        /**
         * Held as a String, so the time reaches the client already formatted.
         */
        private String time;
    }

    /**
     * 最新动态：漏洞变更或文章发布
     */
    @Data
    public static class ActivityItem {

        private Long id;

        private String action;

        private String target;

        private String color;

        private String type;

        private String time;
    }
}
