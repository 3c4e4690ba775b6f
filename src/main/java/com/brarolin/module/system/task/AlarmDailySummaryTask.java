/*
 * Sends each due daily summary once per day: every minute it loads configs that are enabled, have
 * the daily summary on, whose push time has passed today and that have not been sent today; two
 * vulnerability counts are taken once and shared by all of them. Only a successful send stores
 * today as lastDailySentDate, so a config whose send failed is picked up again the next minute.
 */
package com.brarolin.module.system.task;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.brarolin.module.system.entity.AlarmConfig;
import com.brarolin.module.system.mapper.AlarmConfigMapper;
import com.brarolin.module.system.service.AlarmNotificationService;
import com.brarolin.module.vuln.entity.Vulnerability;
import com.brarolin.module.vuln.mapper.VulnerabilityMapper;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 每日汇总：每分钟检查一次，推送时间已过且今天还没发过的配置各发一条，发送成功后记下今天的日期
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AlarmDailySummaryTask {

    private final AlarmConfigMapper alarmConfigMapper;
    private final VulnerabilityMapper vulnerabilityMapper;
    private final AlarmNotificationService alarmNotificationService;

    @Scheduled(cron = "0 * * * * ?")
    public synchronized void sendDailySummaries() {
        LocalDate today = LocalDate.now();
        LocalTime now = LocalTime.now();
        // E.g. dailyTime 09:00 and last sent yesterday: skipped at 08:59, picked at 09:00, and
        // skipped again once today is stored.
        List<AlarmConfig> configs = alarmConfigMapper.selectList(new LambdaQueryWrapper<AlarmConfig>()
                .eq(AlarmConfig::getEnabled, 1)
                .eq(AlarmConfig::getDailyEnabled, 1)
                .le(AlarmConfig::getDailyTime, now)
                .and(w -> w.isNull(AlarmConfig::getLastDailySentDate).or().lt(AlarmConfig::getLastDailySentDate, today)));
        if (configs.isEmpty()) {
            return;
        }
        // 待修复：状态为 pending；今日修复：今天提交了修复
        long pendingFixCount = vulnerabilityMapper.selectCount(new LambdaQueryWrapper<Vulnerability>()
                .eq(Vulnerability::getStatus, "pending"));
        // The half-open range [today 00:00, tomorrow 00:00) counts a fix submitted at 23:59:59 but
        // not one at the next midnight.
        long todayFixedCount = vulnerabilityMapper.selectCount(new LambdaQueryWrapper<Vulnerability>()
                .ge(Vulnerability::getFixSubmitTime, today.atStartOfDay())
                .lt(Vulnerability::getFixSubmitTime, today.plusDays(1).atStartOfDay()));
        for (AlarmConfig config : configs) {
            if (alarmNotificationService.sendDailySummaryForConfig(config, pendingFixCount, todayFixedCount)) {
                config.setLastDailySentDate(today);
                alarmConfigMapper.updateById(config);
                log.info("每日汇总已发送，configId={}", config.getId());
            }
        }
    }
}
