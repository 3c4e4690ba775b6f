package com.brarolin.module.statistics.vo;

import lombok.Data;

/**
 * 分布统计项：取值及其数量
 */
@Data
public class StatCountItem {

    /** 取值 */
    private String value;

    /** 数量 */
    private Long count;
}
