package com.brarolin.module.system.vo;

import lombok.Data;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * 告警配置（不返回密钥，只返回是否已配置）
 */
@Data
public class AlarmConfigVO {

    /** 配置ID */
    private Long id;

    /** 配置名称 */
    private String name;

    /** Webhook 地址 */
    private String webhookUrl;

    /** 是否配置了加签密钥 */
    private Boolean secretConfigured;

    /** 总开关 */
    private Integer enabled;

    /** 事件编码 */
    private List<String> eventCodes;

    /** 每日汇总 */
    private Integer dailyEnabled;

    /** 每日汇总推送时间 HH:mm */
    private String dailyTime;

    /** 最近一次发送每日汇总的日期 */
    private LocalDate lastDailySentDate;

    /** 创建时间 */
    private LocalDateTime createTime;

    /** 更新时间 */
    private LocalDateTime updateTime;
}
