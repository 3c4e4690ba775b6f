/*
 * Holds one developer's statistics as a plain data holder, with Lombok @Data generating its
 * getters, setters, equals, hashCode and toString.
 */
package com.brarolin.module.statistics.vo;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class DeveloperStatisticsVO {

    private Long userId;

    private String username;

    private String realName;

    private String departmentName;

    private Long assignedCount;

    private Long pendingCount;

    private Long fixedCount;

    private Long closedCount;

    /**
     * Boxed BigDecimal, so it stays null until set.
     */
    private BigDecimal avgFixDuration;

    private BigDecimal retestPassRate;

    private BigDecimal avgRetestRound;
}
