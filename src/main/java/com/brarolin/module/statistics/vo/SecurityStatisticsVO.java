/*
 * Holds one security user's statistics, with each per-category breakdown kept as a list of count
 * items; Lombok @Data supplies accessors, equality and toString.
 */
package com.brarolin.module.statistics.vo;

import java.util.List;

import lombok.Data;

@Data
public class SecurityStatisticsVO {

    private Long userId;

    private String username;

    private String realName;

    private String departmentName;

    private Long submittedCount;

    private List<StatCountItem> riskLevelCount;

    private List<StatCountItem> typeCount;

    private List<StatCountItem> sourceCount;

    private Long closedCount;

    private Long retestCount;
}
