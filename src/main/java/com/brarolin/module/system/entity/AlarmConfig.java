package com.brarolin.module.system.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.brarolin.common.entity.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * 钉钉 Webhook 告警配置实体（置空加签、推送时间和发送日期时要写回 NULL）
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_alarm_config")
public class AlarmConfig extends BaseEntity {

    /** 主键ID */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 配置名称 */
    private String name;

    /** Webhook 地址 */
    private String webhookUrl;

    /** 加签密钥，为空不加签 */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String secret;

    /** 总开关：1-启用 0-禁用 */
    private Integer enabled;

    /** 事件编码，逗号分隔 */
    private String eventCodes;

    /** 每日汇总：1-启用 0-禁用 */
    private Integer dailyEnabled;

    /** 每日汇总推送时间 */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private LocalTime dailyTime;

    /** 最近一次发送每日汇总的日期 */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private LocalDate lastDailySentDate;
}
