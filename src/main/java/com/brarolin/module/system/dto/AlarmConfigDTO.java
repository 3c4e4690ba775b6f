package com.brarolin.module.system.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

import java.util.List;

/**
 * 告警配置新增/修改参数
 */
@Data
public class AlarmConfigDTO {

    /** 配置名称 */
    @NotBlank(message = "配置名称不能为空")
    private String name;

    /** Webhook 地址 */
    @NotBlank(message = "Webhook地址不能为空")
    private String webhookUrl;

    /** 加签密钥：不传则新增置空、修改保留，空串表示不加签 */
    private String secret;

    /** 总开关：1-启用 0-禁用，不传为启用 */
    private Integer enabled;

    /** 事件编码 */
    private List<String> eventCodes;

    /** 每日汇总：1-启用 */
    private Integer dailyEnabled;

    /** 每日汇总推送时间 HH:mm */
    private String dailyTime;
}
