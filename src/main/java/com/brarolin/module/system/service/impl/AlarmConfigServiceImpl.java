/*
 * Manages webhook alarm configurations stored through AlarmConfigMapper. Paging and lookup convert
 * entities into view objects that reveal only whether a secret exists, never the secret itself.
 * Create and update both pass the request through applyDto, which normalises the flags, parses the
 * daily push time and keeps the daily summary event code in step with the daily switch. Update
 * also clears the last daily sent date when the daily summary is newly enabled or its time or
 * event list changes. sendTest builds a markdown message from the stored config, posts it through
 * DingTalkWebhookClient and turns network failures into BusinessException messages.
 */
package com.brarolin.module.system.service.impl;

import cn.hutool.core.io.IORuntimeException;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.entity.BaseEntity;
import com.brarolin.common.exception.BusinessException;
import com.brarolin.module.system.constant.AlarmEventConstants;
import com.brarolin.module.system.dto.AlarmConfigDTO;
import com.brarolin.module.system.entity.AlarmConfig;
import com.brarolin.module.system.mapper.AlarmConfigMapper;
import com.brarolin.module.system.service.AlarmConfigService;
import com.brarolin.module.system.util.AlarmEventUtils;
import com.brarolin.module.system.util.DingTalkWebhookClient;
import com.brarolin.module.system.vo.AlarmConfigVO;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class AlarmConfigServiceImpl implements AlarmConfigService {

    private static final Logger log = LoggerFactory.getLogger(AlarmConfigServiceImpl.class);
    /**
     * Hour-minute pattern used both to parse the daily push time and to format it back, so "09:30"
     * round-trips unchanged and seconds are never stored.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm");

    private final AlarmConfigMapper alarmConfigMapper;

    @Override
    public Page<AlarmConfigVO> page(Page<AlarmConfigVO> page, String keyword, Integer enabled) {
        // The incoming page is typed for view objects, so only its current page and size are
        // reused to query entities; the current, size and total of the result are copied into a
        // new VO page below.
        Page<AlarmConfig> entityPage = new Page<>(page.getCurrent(), page.getSize());
        LambdaQueryWrapper<AlarmConfig> wrapper = new LambdaQueryWrapper<>();
        if (StringUtils.hasText(keyword)) {
            // The and() groups the two likes, so with keyword "ops" and enabled 1 the filter reads
            // (name like ops or webhook like ops) and enabled = 1 instead of letting the OR bypass
            // the enabled filter.
            wrapper.and(w -> w.like(AlarmConfig::getName, keyword)
                    .or()
                    .like(AlarmConfig::getWebhookUrl, keyword));
        }
        if (enabled != null) {
            wrapper.eq(AlarmConfig::getEnabled, enabled);
        }
        // Most recently updated first, with create time breaking ties.
        wrapper.orderByDesc(BaseEntity::getUpdateTime, BaseEntity::getCreateTime);

        Page<AlarmConfig> result = alarmConfigMapper.selectPage(entityPage, wrapper);
        List<AlarmConfigVO> voList = new ArrayList<>();
        for (AlarmConfig config : result.getRecords()) {
            voList.add(toVO(config));
        }
        Page<AlarmConfigVO> voPage = new Page<>(result.getCurrent(), result.getSize(), result.getTotal());
        voPage.setRecords(voList);
        return voPage;
    }

    @Override
    public AlarmConfigVO getById(Long id) {
        AlarmConfig config = alarmConfigMapper.selectById(id);
        if (config == null) throw new BusinessException("告警配置不存在");
        return toVO(config);
    }

    @Override
    public void create(AlarmConfigDTO dto) {
        AlarmConfig config = new AlarmConfig();
        // With isCreate true an absent secret is stored as null, and an absent enabled flag
        // defaults to 1 inside applyDto.
        applyDto(config, dto, true);
        alarmConfigMapper.insert(config);
    }

    @Override
    public void update(Long id, AlarmConfigDTO dto) {
        AlarmConfig config = alarmConfigMapper.selectById(id);
        if (config == null) throw new BusinessException("告警配置不存在");
        // The old values are captured first because applyDto overwrites the same entity in place.
        Integer oldDailyEnabled = config.getDailyEnabled();
        LocalTime oldDailyTime = config.getDailyTime();
        String oldEventCodes = config.getEventCodes();
        applyDto(config, dto, false);

        // A flag counts as on only when it is exactly 1; null or any other value is off.
        boolean dailyEnabledNow = config.getDailyEnabled() != null && config.getDailyEnabled() == 1;
        boolean dailyEnabledBefore = oldDailyEnabled != null && oldDailyEnabled == 1;
        // Null is handled on both sides: an old time of null and a new time of 08:00 counts as
        // changed, while null before and after counts as unchanged; event codes are compared the
        // same way as joined strings.
        boolean timeChanged = oldDailyTime != null ? !oldDailyTime.equals(config.getDailyTime()) : config.getDailyTime() != null;
        boolean eventCodesChanged = oldEventCodes != null ? !oldEventCodes.equals(config.getEventCodes()) : config.getEventCodes() != null;

        // 每日汇总处于启用状态且相关配置发生变更（新启用/时间/事件），清空发送标记
        if (dailyEnabledNow && (!dailyEnabledBefore || timeChanged || eventCodesChanged)) {
            // Example: daily summary off before and on now at 08:00 clears the date; on before and
            // after with the same time and codes keeps it.
            config.setLastDailySentDate(null);
        }
        alarmConfigMapper.updateById(config);
    }

    @Override
    public void delete(Long id) {
        // No lookup precedes the delete, so a missing id raises no BusinessException here, unlike
        // the other methods.
        alarmConfigMapper.deleteById(id);
    }

    @Override
    public void setEnabled(Long id, Integer enabled) {
        AlarmConfig config = alarmConfigMapper.selectById(id);
        if (config == null) throw new BusinessException("告警配置不存在");
        // Any value other than 1, including null, is stored as 0, so enabled 2 becomes 0.
        config.setEnabled(enabled == null || enabled != 1 ? 0 : 1);
        alarmConfigMapper.updateById(config);
    }

    @Override
    public void sendTest(Long id) {
        AlarmConfig config = alarmConfigMapper.selectById(id);
        if (config == null) throw new BusinessException("告警配置不存在");
        String title = "BraroLin 告警测试";
        // The message is built from the config as saved, not from unsaved form input.
        String text = buildTestMarkdown(config);
        try {
            DingTalkWebhookClient.sendMarkdown(config.getWebhookUrl(), config.getSecret(), title, text);
        } catch (IORuntimeException e) {
            // The Hutool IO exception wraps the underlying network error, so its cause is
            // inspected to report DNS failures and timeouts specifically; any other cause falls
            // back to the wrapper's message.
            Throwable root = e.getCause();
            if (root instanceof UnknownHostException) {
                throw new BusinessException("无法解析钉钉域名(oapi.dingtalk.com)，请检查服务器网络/DNS/代理配置");
            }
            if (root instanceof SocketTimeoutException) {
                throw new BusinessException("连接钉钉超时，请检查服务器网络是否可访问外网");
            }
            throw new BusinessException("发送测试通知失败：" + e.getMessage());
        } catch (Exception e) {
            // Any other failure from the send is rewrapped as a BusinessException carrying its
            // message.
            throw new BusinessException("发送测试通知失败：" + e.getMessage());
        }
    }

    /**
     * Mutates config in place for both create and update; isCreate only affects the secret. Every
     * other field is overwritten from the DTO, so an update must send the full configuration: an
     * update that omits enabled, for example, sets it back to 1.
     */
    private void applyDto(AlarmConfig config, AlarmConfigDTO dto, boolean isCreate) {
        config.setName(dto.getName());
        config.setWebhookUrl(dto.getWebhookUrl());
        // secret 规则：
        // - create 且未传：置空（不启用加签）
        // - update 且未传：不改动（保留旧值）
        // - 传了（包括空字符串）：以传值为准，空字符串直接按不加签（置空）
        if (dto.getSecret() != null) {
            // Trimming means "  abc " is stored as "abc", and a blank or whitespace-only secret is
            // stored as null, which turns signing off.
            String s = dto.getSecret().trim();
            config.setSecret(s.isEmpty() ? null : s);
        } else if (isCreate) {
            config.setSecret(null);
        }

        // A null enabled flag defaults to 1; any other value than 1 gives 0.
        config.setEnabled(dto.getEnabled() != null ? (dto.getEnabled() == 1 ? 1 : 0) : 1);

        // Unlike enabled, a null daily flag defaults to off.
        Integer dailyEnabled = dto.getDailyEnabled() != null && dto.getDailyEnabled() == 1 ? 1 : 0;
        config.setDailyEnabled(dailyEnabled);

        // The time stays null whenever the daily summary is off, so a time sent with the daily
        // summary disabled is discarded.
        LocalTime dailyTime = null;
        if (dailyEnabled == 1) {
            // Throwing here leaves the entity partly modified in memory, but the caller's insert
            // or updateById is never reached, so nothing is saved.
            if (!StringUtils.hasText(dto.getDailyTime())) {
                throw new BusinessException("启用每日汇总时，必须设置推送时间");
            }
            dailyTime = parseDailyTime(dto.getDailyTime());
        }
        config.setDailyTime(dailyTime);

        // 事件编码：按每日汇总开关增删 daily_summary 后 join
        List<String> codes = dto.getEventCodes() != null ? new ArrayList<>(dto.getEventCodes()) : new ArrayList<>();
        if (dailyEnabled == 1) {
            if (!codes.contains(AlarmEventConstants.DAILY_SUMMARY)) codes.add(AlarmEventConstants.DAILY_SUMMARY);
        } else {
            codes.remove(AlarmEventConstants.DAILY_SUMMARY);
        }
        config.setEventCodes(AlarmEventUtils.join(codes));
    }

    /**
     * Only called after a hasText check, so value is non-null. Input beyond five characters is
     * cut, so "08:30:00" parses as 08:30, while "8:30" fails because HH needs two digits and is
     * reported as a format error.
     */
    private LocalTime parseDailyTime(String value) {
        try {
            String normalized = value.trim();
            if (normalized.length() > 5) normalized = normalized.substring(0, 5);
            return LocalTime.parse(normalized, TIME_FMT);
        } catch (DateTimeParseException e) {
            throw new BusinessException("每日推送时间格式错误，应为HH:mm");
        }
    }

    /**
     * The secret is never copied; secretConfigured is true only when the stored secret has
     * non-whitespace text. Event codes are split back into a list and the daily time is formatted
     * as HH:mm, or null when unset.
     */
    private AlarmConfigVO toVO(AlarmConfig config) {
        AlarmConfigVO vo = new AlarmConfigVO();
        vo.setId(config.getId());
        vo.setName(config.getName());
        vo.setWebhookUrl(config.getWebhookUrl());
        vo.setSecretConfigured(StringUtils.hasText(config.getSecret()));
        vo.setEnabled(config.getEnabled());
        vo.setEventCodes(AlarmEventUtils.parse(config.getEventCodes()));
        vo.setDailyEnabled(config.getDailyEnabled());
        vo.setDailyTime(config.getDailyTime() != null ? config.getDailyTime().format(TIME_FMT) : null);
        vo.setLastDailySentDate(config.getLastDailySentDate());
        vo.setCreateTime(config.getCreateTime());
        vo.setUpdateTime(config.getUpdateTime());
        return vo;
    }

    private String buildTestMarkdown(AlarmConfig config) {
        // Event codes are listed joined by "、", or "无" when there are none. The push time line
        // appears only when the daily summary is on, showing "-" if no time is stored.
        List<String> codes = AlarmEventUtils.parse(config.getEventCodes());
        StringBuilder sb = new StringBuilder();
        sb.append("### 告警测试通知\n\n");
        sb.append("- 配置名称：").append(config.getName()).append("\n");
        sb.append("- 启用状态：").append(config.getEnabled() != null && config.getEnabled() == 1 ? "启用" : "禁用").append("\n");
        sb.append("- 事件勾选：").append(codes.isEmpty() ? "无" : String.join("、", codes)).append("\n");
        sb.append("- 每日汇总：").append(config.getDailyEnabled() != null && config.getDailyEnabled() == 1 ? "启用" : "禁用").append("\n");
        if (config.getDailyEnabled() != null && config.getDailyEnabled() == 1) {
            sb.append("- 推送时间：").append(config.getDailyTime() != null ? config.getDailyTime().format(TIME_FMT) : "-").append("\n");
        }
        sb.append("\n\n- 说明：如果你能看到这条消息，说明Webhook配置正常。\n");
        return sb.toString();
    }
}
