/*
 * Builds fixed-format Markdown alarm messages for vulnerability, article and daily-summary events,
 * and pushes them to DingTalk group webhooks stored in alarm configuration rows. Each event method
 * turns its entity into a title plus label/value rows through buildMarkdown. It then passes them
 * to notifyEventToEnabledConfigs, which loads the enabled configs and sends to each one whose
 * event-code list contains that event. The daily summary instead targets the single config the
 * caller passes in and reports success as a boolean. Missing text or times render as "-",
 * dictionary codes are shown as labels or else as the raw value, and send failures are logged
 * rather than thrown.
 */
package com.brarolin.module.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.brarolin.module.knowledge.entity.KnowledgeArticle;
import com.brarolin.module.system.constant.AlarmEventConstants;
import com.brarolin.module.system.entity.AlarmConfig;
import com.brarolin.module.system.mapper.AlarmConfigMapper;
import com.brarolin.module.system.service.AlarmNotificationService;
import com.brarolin.module.system.service.DictDataService;
import com.brarolin.module.system.util.AlarmEventUtils;
import com.brarolin.module.system.util.DingTalkWebhookClient;
import com.brarolin.module.system.vo.DictDataVO;
import com.brarolin.module.vuln.entity.Vulnerability;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * ============================================================
 * 钉钉 Markdown 告警：业务操作 → 事件编码推送
 * ============================================================
 *
 * - 告警配置（群 Webhook、是否启用、事件编码列表）在告警配置表里维护。
 * - 发生某事件时：只给「是否启用 == 启用」且「事件编码列表里包含该事件编码」的所有配置各发一条钉钉。
 * ========================== 事件编码（eventCode）一览 ==========================
 * ---------------------------------
 * | 编码           | 含义           |
 * |----------------|----------------|
 * | article_publish| 文章发布       |
 * | vuln_publish   | 漏洞发布       |
 * | vuln_fix       | 漏洞修复提交   |
 * | vuln_retest    | 漏洞复测       |
 * | case_public    | 漏洞案例公开   |
 * | daily_summary  | 每日汇总       |
 * ---------------------------------
 * 消息为固定 Markdown 格式。
 */
@Service
@RequiredArgsConstructor
public class AlarmNotificationServiceImpl implements AlarmNotificationService {
    private static final Logger log = LoggerFactory.getLogger(AlarmNotificationServiceImpl.class);

    /**
     * Used by formatTime for every timestamp row, giving year-month-day plus 24-hour time with
     * seconds.
     */
    private static final DateTimeFormatter DT_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Queried on every event notification, so a config change affects the next event without any
     * reload step.
     */
    private final AlarmConfigMapper alarmConfigMapper;
    /**
     * Used only by dictLabel, and each translated field triggers its own lookup.
     */
    private final DictDataService dictDataService;
    /**
     * 漏洞发布通知。
     * 给所有启用的、事件编码包含 vuln_publish 的告警配置各推送一条钉钉卡片。
     */
    @Override
    public void notifyVulnPublish(Vulnerability vuln) {
        // A null entity sends nothing and raises no error; every notify method in this class
        // starts with the same guard.
        if (vuln == null) {
            return;
        }
        String title = "漏洞发布：" + safe(vuln.getTitle());
        // The null closing text means no trailing line is added, and null fields still render
        // because safe and formatTime turn them into "-".
        String text = buildMarkdown(
                "漏洞发布",
                new String[][]{
                        {"编号", safe(vuln.getVulnCode())},
                        {"标题", safe(vuln.getTitle())},
                        {"资产", safe(vuln.getAssetName())},
                        {"风险等级", dictLabel("risk_level", vuln.getRiskLevel())},
                        {"发布时间", formatTime(vuln.getSubmitTime())}
                },
                null
        );
        notifyEventToEnabledConfigs(AlarmEventConstants.VULN_PUBLISH, title, text);
    }
    /**
     * 漏洞修复提交通知。
     * 给所有启用的、配置包含 vuln_fix 的群推送。
     */
    @Override
    public void notifyVulnFix(Vulnerability vuln) {
        if (vuln == null) {
            return;
        }
        String title = "漏洞修复提交：" + safe(vuln.getTitle());
        String text = buildMarkdown(
                "漏洞修复提交",
                new String[][]{
                        {"编号", safe(vuln.getVulnCode())},
                        {"标题", safe(vuln.getTitle())},
                        {"处理人", safe(vuln.getAssigneeName())},
                        {"修复时间", formatTime(vuln.getFixSubmitTime())}
                },
                null
        );
        notifyEventToEnabledConfigs(AlarmEventConstants.VULN_FIX, title, text);
    }
    /**
     * 复测结果（通过/未通过）通知。
     * 给所有启用的、配置包含 vuln_retest 的群推送。
     */
    @Override
    public void notifyVulnRetest(Vulnerability vuln, String retestResult) {
        if (vuln == null) {
            return;
        }
        // Only "passed", in any letter case, counts as a pass; null, empty or any other value,
        // such as "failed", yields the not-passed label.
        String resultLabel = "passed".equalsIgnoreCase(retestResult) ? "复测通过（已关闭）" : "复测未通过（已打回修复）";
        String title = "漏洞复测：" + safe(vuln.getTitle());
        String text = buildMarkdown(
                "漏洞复测",
                new String[][]{
                        {"编号", safe(vuln.getVulnCode())},
                        {"标题", safe(vuln.getTitle())},
                        {"结果", resultLabel},
                        {"复测时间", formatTime(vuln.getRetestTime())}
                },
                null
        );
        notifyEventToEnabledConfigs(AlarmEventConstants.VULN_RETEST, title, text);
    }
    /**
     * 案例公开通知。
     * 给所有启用的、配置包含 case_public 的群推送。
     */
    @Override
    public void notifyCasePublic(Vulnerability vuln) {
        if (vuln == null) {
            return;
        }
        String title = "漏洞案例公开：" + safe(vuln.getTitle());
        // The public time is the clock at the moment of notification, not a field read from the
        // vulnerability.
        String text = buildMarkdown(
                "漏洞案例公开",
                new String[][]{
                        {"编号", safe(vuln.getVulnCode())},
                        {"标题", safe(vuln.getTitle())},
                        {"风险等级", dictLabel("risk_level", vuln.getRiskLevel())},
                        {"公开时间", formatTime(LocalDateTime.now())}
                },
                null
        );
        notifyEventToEnabledConfigs(AlarmEventConstants.CASE_PUBLIC, title, text);
    }
    /**
     * 文章发布通知。
     * 给所有启用的、配置包含 article_publish 的群推送。
     */
    @Override
    public void notifyArticlePublish(KnowledgeArticle article) {
        if (article == null) {
            return;
        }
        String title = "文章发布：" + safe(article.getTitle());
        // The category is shown through the knowledge_category dictionary, and the risk rows
        // elsewhere use risk_level.
        String text = buildMarkdown(
                "文章发布",
                new String[][]{
                        {"标题", safe(article.getTitle())},
                        {"分类", dictLabel("knowledge_category", article.getCategory())},
                        {"作者", safe(article.getAuthorName())},
                        {"发布时间", formatTime(article.getPublishTime())}
                },
                null
        );
        notifyEventToEnabledConfigs(AlarmEventConstants.ARTICLE_PUBLISH, title, text);
    }
    /**
     * 给单个告警配置推送每日汇总：配置需启用、开启每日汇总且包含 daily_summary。
     * 发送成功返回 true。
     */
    @Override
    public boolean sendDailySummaryForConfig(AlarmConfig config, long pendingFixCount, long todayFixedCount) {
        // The checks run in order and any miss returns false without sending: a null config,
        // enabled not exactly 1, dailyEnabled not exactly 1, or no daily_summary in the event
        // codes. For example, enabled=1 with dailyEnabled=0 returns false.
        if (config == null) return false;
        if(config.getEnabled() == null || config.getEnabled() != 1) return false;
        if(config.getDailyEnabled() == null || config.getDailyEnabled() != 1) return false;
        if (!AlarmEventUtils.contains(config.getEventCodes(), AlarmEventConstants.DAILY_SUMMARY)) {
            return false;
        }
        // LocalDate's string form is year-month-day, and it appears in both the title and the
        // Markdown heading.
        LocalDate today = LocalDate.now();
        String title = "每日汇总：" + today;
        String text = buildMarkdown(
                "每日汇总（" + today + "）",
                new String[][]{
                        {"待修复漏洞数量", String.valueOf(pendingFixCount)},
                        {"今日修复漏洞数量", String.valueOf(todayFixedCount)}
                },
                "明天也要加油鸭！！！"
        );
        // true means sendMarkdown returned without throwing; any exception is logged with the
        // config id and turned into false, so callers never see it.
        try {
            DingTalkWebhookClient.sendMarkdown(config.getWebhookUrl(), config.getSecret(), title, text);
            return true;
        } catch (Exception ex) {
            log.warn("发送每日汇总失败，configId={}，原因={}", config.getId(), ex.getMessage());
        }
        return false;
    }


    /**
     * 核心分发：查询所有「总开关开」的配置，若该配置包含本次 eventCode，则发一条 Markdown
     */
    private void notifyEventToEnabledConfigs(String eventCode, String title, String text) {
        // 只取启用的配置（总闸）；再根据每条配置的 eventCodes 判断是否接收本事件
        List<AlarmConfig> enabled = alarmConfigMapper.selectList(
                new LambdaQueryWrapper<AlarmConfig>().eq(AlarmConfig::getEnabled, 1)
        );
        // A null or empty result means no config is switched on, so nothing is sent for this
        // event.
        if (enabled == null || enabled.isEmpty()) {
            return;
        }
        for (AlarmConfig cfg : enabled) {
            // The per-config event list decides delivery, so an enabled config that does not list
            // this event code is skipped.
            if (!AlarmEventUtils.contains(cfg.getEventCodes(), eventCode)) {
                continue;
            }
            // Each matching config is sent separately with its own webhook and secret, so one
            // message can reach several groups, and a failure on one does not stop the loop.
            try {
                DingTalkWebhookClient.sendMarkdown(cfg.getWebhookUrl(), cfg.getSecret(), title, text);
            } catch (Exception ex) {
                // 单条群失败不影响其它群
                log.warn("发送告警失败，eventCode={}，configId={}，原因={}", eventCode, cfg.getId(), ex.getMessage());
            }
        }
    }

    /**
     * hasText treats null, empty and whitespace-only strings as missing, so "  " becomes "-".
     */
    private static String safe(String s) {
        return StringUtils.hasText(s) ? s : "-";
    }

    private static String formatTime(LocalDateTime t) {
        return t != null ? t.format(DT_FMT) : "-";
    }

    /**
     * Output is a bold heading with the fixed prefix, a blank line, then one "- label：value" line
     * per row. For example, the rows {{"编号","V1"}} produce the heading, a blank line and "-
     * 编号：V1".
     */
    private static String buildMarkdown(String title, String[][] rows, String encouragementText) {
        StringBuilder sb = new StringBuilder();
        sb.append("**【BraroLin】 ").append(title).append("**").append("\n\n");

        if (rows != null) {
            for (String[] row : rows) {
                // Null rows or rows with fewer than two cells are skipped instead of failing, and
                // cells beyond the second are ignored.
                if (row == null || row.length < 2) {
                    continue;
                }
                sb.append("- ").append(row[0]).append("：").append(row[1]).append("\n");
            }
        }

        // The closing text is trimmed and set off by blank lines, and whitespace-only text is
        // omitted entirely.
        if (StringUtils.hasText(encouragementText)) {
            sb.append("\n\n").append(encouragementText.trim()).append("\n");
        }

        return sb.toString();
    }

    /**
     * 将字典 value 转为 label；未命中时返回原值。
     */
    private String dictLabel(String dictTypeCode, String dictValue) {
        // A blank type or value returns "-" without querying the dictionary.
        if (!StringUtils.hasText(dictTypeCode) || !StringUtils.hasText(dictValue)) {
            return "-";
        }
        try {
            // Loads every entry of the type and scans it in order for an exact, case-sensitive
            // match on the value.
            List<DictDataVO> rows = dictDataService.listByType(dictTypeCode);
            if (rows == null || rows.isEmpty()) {
                return dictValue;
            }
            for (DictDataVO row : rows) {
                if (dictValue.equals(row.getDictValue())) {
                    // A matched entry with a blank label falls back to the raw value; for example,
                    // value "high" with an empty label yields "high".
                    return StringUtils.hasText(row.getDictLabel()) ? row.getDictLabel() : dictValue;
                }
            }
            return dictValue;
        } catch (Exception e) {
            // 告警文案里的字典转换失败不影响主流程，降级为原值
            log.warn("字典转换失败，type={}, value={}, reason={}", dictTypeCode, dictValue, e.getMessage());
            // Any lookup error keeps the raw value, so a dictionary problem cannot block the
            // alarm.
            return dictValue;
        }
    }
}
