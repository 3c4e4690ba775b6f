/*
 * Tests knowledge articles and DingTalk alarm configs. It covers article codes, view and useful
 * counters under concurrent calls, publish rules and the publish authority, and recommendations.
 * It also covers alarm config validation and secret handling, signed test messages, publish events
 * pushed only to enabled subscribers, and the once-a-day summary. Local WebhookReceiver instances
 * stand in for the webhook endpoint and record what arrives. The mapper reads and writes config
 * rows directly where the API hides fields.
 */
package com.brarolin;

import com.brarolin.module.system.entity.AlarmConfig;
import com.brarolin.module.system.mapper.AlarmConfigMapper;
import com.brarolin.module.system.task.AlarmDailySummaryTask;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 知识库文章与钉钉告警：配置规则、测试消息、事件推送、每日汇总
 */
class KnowledgeAlarmApiTest extends ApiTestSupport {

    /**
     * Reads and writes raw config rows, used to see the stored secret and to set
     * lastDailySentDate.
     */
    @Autowired
    private AlarmConfigMapper alarmConfigMapper;

    /**
     * Called directly so the summary run does not wait for its schedule.
     */
    @Autowired
    private AlarmDailySummaryTask dailySummaryTask;

    /**
     * Creates the config, then finds its id through a keyword search on the unique name.
     */
    private long createConfig(Map<String, Object> dto) throws Exception {
        ok("POST", "/api/system/alarm-config", dto);
        return ok("GET", "/api/system/alarm-config/page?keyword=" + dto.get("name"), null).path("records").get(0).path("id").asLong();
    }

    /**
     * Creates the article, then finds its id through a keyword search on the unique title.
     */
    private long createArticle(Map<String, Object> dto) throws Exception {
        ok("POST", "/api/knowledge/article", dto);
        return ok("GET", "/api/knowledge/article/list?keyword=" + dto.get("title"), null).path("records").get(0).path("id").asLong();
    }

    @Test
    void articleJobs() throws Exception {
        String title = unique("文章");
        long id = createArticle(Map.of("title", title, "summary", "摘要", "content", "正文", "category", "fix_guide"));
        // An article created without a status is found by status=draft.
        JsonNode page = ok("GET", "/api/knowledge/article/list?keyword=" + title + "&category=fix_guide&status=draft", null);
        assertEquals(1, page.path("total").asInt());
        JsonNode article = page.path("records").get(0);
        assertTrue(article.path("articleCode").asText().matches("KB-\\d{8}-\\d{4}"));
        assertEquals("系统管理员", article.path("authorName").asText());
        assertEquals("系统管理员", article.path("createByName").asText());

        // Each detail read adds one view, so two reads give 1 then 2.
        assertEquals(1, ok("GET", "/api/knowledge/article/" + id, null).path("viewCount").asInt());
        assertEquals(2, ok("GET", "/api/knowledge/article/" + id, null).path("viewCount").asInt());

        // The category can change while the article is a draft. After publishing, the same kind of
        // change is refused.
        ok("PUT", "/api/knowledge/article/" + id, Map.of("title", title, "category", "case_study"));
        ok("POST", "/api/knowledge/article/" + id + "/publish", null);
        JsonNode published = ok("GET", "/api/knowledge/article/" + id, null);
        assertEquals("published", published.path("status").asText());
        assertFalse(published.path("publishTime").isNull());
        assertEquals("文章已经发布了，这个憨批在干嘛", fail("POST", "/api/knowledge/article/" + id + "/publish", null));
        assertEquals("已发布的文章不能修改分类，想搞什么",
                fail("PUT", "/api/knowledge/article/" + id, Map.of("title", title, "category", "fix_guide")));

        ok("POST", "/api/knowledge/article/" + id + "/useful", null);
        assertEquals(1, ok("GET", "/api/knowledge/article/" + id, null).path("usefulCount").asInt());

        // 同时浏览和点赞：每一次都计入
        int views = ok("GET", "/api/knowledge/article/" + id, null).path("viewCount").asInt();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<JsonNode>> calls = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            calls.add(pool.submit(() -> call("GET", "/api/knowledge/article/" + id, null)));
            calls.add(pool.submit(() -> call("POST", "/api/knowledge/article/" + id + "/useful", null)));
        }
        for (Future<JsonNode> done : calls) {
            // get waits for each call and rethrows any failure, so every call has finished before
            // the counts are read.
            assertEquals(200, done.get().path("code").asInt());
        }
        pool.shutdown();
        JsonNode counted = ok("GET", "/api/knowledge/article/" + id, null);
        assertEquals(views + 41, counted.path("viewCount").asInt());
        assertEquals(41, counted.path("usefulCount").asInt());
        ok("DELETE", "/api/knowledge/article/" + id, null);
        assertEquals("文章不存在，这个ID搞错了", fail("GET", "/api/knowledge/article/" + id, null));
    }

    @Test
    void publishingThroughAnEditNeedsThePublishAuthority() throws Exception {
        String editor = createUserWithPermissions("knowledge:edit");
        String title = unique("编辑");
        long id = createArticle(Map.of("title", title));

        Map<String, Object> publish = Map.of("title", title, "status", "published");
        // A user with only knowledge:edit gets 403 when the update sets status published, and the
        // article stays a draft. The admin can publish through the same update, which sets
        // publishTime.
        assertEquals(403, call("PUT", "/api/knowledge/article/" + id, login(editor, "123456"), publish).path("code").asInt());
        assertEquals("draft", ok("GET", "/api/knowledge/article/" + id, null).path("status").asText());
        ok("PUT", "/api/knowledge/article/" + id, publish);
        JsonNode published = ok("GET", "/api/knowledge/article/" + id, null);
        assertEquals("published", published.path("status").asText());
        assertFalse(published.path("publishTime").isNull());
    }

    @Test
    void recommendReturnsPublishedMatchesAndWorksWithoutFilters() throws Exception {
        String stack = unique("stack");
        createArticle(Map.of("title", unique("草稿"), "techStack", stack));
        // Eleven published articles plus one draft share the stack, so a result of 10 shows a cap
        // of 10 and that drafts are left out.
        for (int i = 0; i < 11; i++) {
            createArticle(Map.of("title", unique("推荐"), "techStack", stack, "status", "published"));
        }
        JsonNode byStack = ok("GET", "/api/knowledge/article/recommend?techStack=" + stack, null);
        assertEquals(10, byStack.size());
        byStack.forEach(a -> assertEquals("published", a.path("status").asText()));

        String vulnType = unique("vt");
        createArticle(Map.of("title", unique("注入"), "vulnType", vulnType, "status", "published"));
        // An assetType that matches nothing does not hide the article that matches vulnType.
        assertEquals(1, ok("GET", "/api/knowledge/article/recommend?vulnType=" + vulnType + "&assetType=" + unique("none"), null).size());
        assertEquals(10, ok("GET", "/api/knowledge/article/recommend", null).size());
    }

    @Test
    void alarmConfigRules() throws Exception {
        String name = unique("群");
        Map<String, Object> dto = new HashMap<>(Map.of("name", name, "webhookUrl", "http://127.0.0.1:9/robot/send",
                "secret", " SEC1 ", "eventCodes", List.of("article_publish"), "dailyEnabled", 1));
        assertEquals("启用每日汇总时，必须设置推送时间", fail("POST", "/api/system/alarm-config", dto));
        // Turning on the daily summary needs a time in two-digit HH:mm, so 8:30 is refused and
        // 08:30 accepted.
        dto.put("dailyTime", "8:30");
        assertEquals("每日推送时间格式错误，应为HH:mm", fail("POST", "/api/system/alarm-config", dto));
        dto.put("dailyTime", "08:30");
        long id = createConfig(dto);

        JsonNode vo = ok("GET", "/api/system/alarm-config/" + id, null);
        assertTrue(vo.path("secretConfigured").asBoolean());
        assertTrue(vo.path("secret").isMissingNode());
        // The secret itself is never returned, only a flag. With the daily summary on,
        // daily_summary is added after the chosen event, and it is removed again once daily is
        // off.
        assertEquals(List.of("article_publish", "daily_summary"), objectMapper.convertValue(vo.path("eventCodes"), List.class));
        assertEquals(1, ok("GET", "/api/system/alarm-config/page?keyword=" + name + "&enabled=1", null).path("total").asInt());

        // 发送过的日期在每日设置变化时清空；未传密钥保留，空串清除
        AlarmConfig stored = alarmConfigMapper.selectById(id);
        // A sent date is stored directly, then dailyTime changes. The update clears the date, and
        // because secret was left out of the body the stored secret is kept.
        stored.setLastDailySentDate(LocalDate.now());
        alarmConfigMapper.updateById(stored);
        dto.remove("secret");
        dto.put("dailyTime", "09:00");
        ok("PUT", "/api/system/alarm-config/" + id, dto);
        vo = ok("GET", "/api/system/alarm-config/" + id, null);
        assertTrue(vo.path("lastDailySentDate").isNull());
        assertTrue(vo.path("secretConfigured").asBoolean());
        assertEquals("SEC1", alarmConfigMapper.selectById(id).getSecret());

        // An empty secret clears the stored one, and turning daily off clears dailyTime.
        dto.put("secret", "");
        dto.put("dailyEnabled", 0);
        ok("PUT", "/api/system/alarm-config/" + id, dto);
        AlarmConfig off = alarmConfigMapper.selectById(id);
        assertNull(off.getSecret());
        assertNull(off.getDailyTime());
        assertEquals("article_publish", off.getEventCodes());

        // An enabled value of 5 ends up stored as 0.
        ok("PUT", "/api/system/alarm-config/" + id + "/enabled?enabled=5", null);
        assertEquals(0, ok("GET", "/api/system/alarm-config/" + id, null).path("enabled").asInt());
        ok("DELETE", "/api/system/alarm-config/" + id, null);
        assertEquals("告警配置不存在", fail("GET", "/api/system/alarm-config/" + id, null));
    }

    @Test
    void testMessageIsSignedAndFailuresCarryTheReason() throws Exception {
        try (WebhookReceiver receiver = new WebhookReceiver("SECright")) {
            // The receiver gets the same secret as the config, so the test message arrives signed
            // and names the config.
            Map<String, Object> dto = new HashMap<>(Map.of("name", unique("群"), "webhookUrl", receiver.url(), "secret", "SECright"));
            long id = createConfig(dto);
            ok("POST", "/api/system/alarm-config/" + id + "/test", null);
            WebhookReceiver.Message message = receiver.titled("BraroLin 告警测试").get(0);
            assertTrue(message.signed());
            assertTrue(message.text().contains("- 配置名称：" + dto.get("name")));

            dto.put("secret", "SECwrong");
            ok("PUT", "/api/system/alarm-config/" + id, dto);
            // With a different secret the receiver answers sign not match, and that reason appears
            // in the failure message.
            assertEquals("发送测试通知失败：钉钉返回错误：sign not match", fail("POST", "/api/system/alarm-config/" + id + "/test", null));
        }
        long closed = createConfig(Map.of("name", unique("群"), "webhookUrl", "http://127.0.0.1:9/robot/send"));
        // Sending to the unreachable port fails with the same message prefix, followed by the
        // reason.
        assertTrue(fail("POST", "/api/system/alarm-config/" + closed + "/test", null).startsWith("发送测试通知失败："));
    }

    @Test
    void articlePublishIsPushedToEnabledConfigsWithTheEvent() throws Exception {
        // One receiver subscribes with a secret, one subscribes to another event, and one belongs
        // to a disabled config, so only the first should get pushes.
        try (WebhookReceiver subscribed = new WebhookReceiver("SECa");
             WebhookReceiver otherEvent = new WebhookReceiver(null);
             WebhookReceiver disabled = new WebhookReceiver(null)) {
            createConfig(Map.of("name", unique("群"), "webhookUrl", subscribed.url(), "secret", "SECa", "eventCodes", List.of("article_publish")));
            createConfig(Map.of("name", unique("群"), "webhookUrl", otherEvent.url(), "eventCodes", List.of("vuln_publish")));
            createConfig(Map.of("name", unique("群"), "webhookUrl", disabled.url(), "enabled", 0, "eventCodes", List.of("article_publish")));

            String title = unique("发布");
            // Publishing on create and publishing a draft later both push an event, which gives
            // the two messages below.
            createArticle(Map.of("title", title, "category", "fix_guide", "status", "published"));
            long draft = createArticle(Map.of("title", title + "草稿"));
            ok("POST", "/api/knowledge/article/" + draft + "/publish", null);

            List<WebhookReceiver.Message> pushed = subscribed.titled("文章发布：" + title);
            assertEquals(2, pushed.size());
            assertTrue(pushed.get(0).signed());
            // The category is pushed as its label, so fix_guide appears as 修复指南.
            assertTrue(pushed.get(0).text().contains("- 分类：修复指南"));
            assertTrue(pushed.get(0).text().contains("- 作者：系统管理员"));
            assertTrue(otherEvent.messages.isEmpty());
            assertTrue(disabled.messages.isEmpty());
        }
    }

    @Test
    void dailySummaryIsSentOncePerDay() throws Exception {
        try (WebhookReceiver receiver = new WebhookReceiver(null)) {
            // 00:00 is the earliest time of day, so the summary is due whenever the test runs. Two
            // runs on the same day send one message and store today as the sent date.
            long id = createConfig(Map.of("name", unique("群"), "webhookUrl", receiver.url(), "dailyEnabled", 1, "dailyTime", "00:00"));
            dailySummaryTask.sendDailySummaries();
            dailySummaryTask.sendDailySummaries();
            List<WebhookReceiver.Message> sent = receiver.titled("每日汇总：" + LocalDate.now());
            assertEquals(1, sent.size());
            assertTrue(sent.get(0).text().contains("- 待修复漏洞数量："));
            assertEquals(LocalDate.now(), alarmConfigMapper.selectById(id).getLastDailySentDate());
            // Deleting the config keeps it out of later summary runs.
            ok("DELETE", "/api/system/alarm-config/" + id, null);
        }
    }
}
