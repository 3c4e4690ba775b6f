package com.brarolin.module.system.service;

import com.brarolin.module.knowledge.entity.KnowledgeArticle;
import com.brarolin.module.system.entity.AlarmConfig;
import com.brarolin.module.vuln.entity.Vulnerability;

/**
 * Event notifications for vulnerabilities and articles. The daily summary is sent per config with
 * the number of vulnerabilities awaiting a fix and the number of fixes submitted today.
 */
public interface AlarmNotificationService {

    void notifyVulnPublish(Vulnerability vuln);

    void notifyVulnFix(Vulnerability vuln);

    void notifyVulnRetest(Vulnerability vuln, String retestResult);

    void notifyCasePublic(Vulnerability vuln);

    void notifyArticlePublish(KnowledgeArticle article);

    /**
     * 发送某个 webhook 配置的每日汇总通知
     * @return 是否已发送
     */
    boolean sendDailySummaryForConfig(AlarmConfig config, long pendingFixCount, long todayFixedCount);
}
