/*
 * Gathers vulnerability statistics as a total plus per-category lists of count items; Lombok @Data
 * generates the accessors.
 */
package com.brarolin.module.statistics.vo;

import java.util.List;

import lombok.Data;

@Data
public class VulnStatisticsVO {

    private Long totalCount;

    private List<StatCountItem> statusCount;

    private List<StatCountItem> typeCount;

    private List<StatCountItem> riskLevelCount;

    private List<StatCountItem> sourceCount;

    /**
     * Double here, unlike the BigDecimal averages in DeveloperStatisticsVO.
     */
    private Double avgFixDuration;

    private Double avgRetestRound;
}
