/*
 * Checks the statistics and dashboard endpoints against a fixed data set. Before each test the
 * vulnerability and retest-record tables are emptied and three fresh users are created: two
 * developers and one security user. Five vulnerabilities and two retest records for v3 are then
 * written straight through the mapper and JDBC, not through the API. Each test calls an endpoint,
 * either through ok or through call with a token from login for a given user, and compares counts,
 * averages and percentages with values worked out by hand from that data. count reads one bucket
 * out of a grouped list, and values collects one field from every row.
 */
package com.brarolin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.brarolin.module.vuln.entity.Vulnerability;
import com.brarolin.module.vuln.mapper.VulnerabilityMapper;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 统计与看板：每个用例前清空漏洞表，插入一组已知数据
 * A（开发）：v1 待修复、v2 待复测（4 小时修复，第 1 轮）、v5 待修复；B（开发）：v3 已关闭（2 小时，第 2 轮，复测一次未过一次通过）、
 * v4 待复测（6 小时，第 1 轮，管理员提交）；S（安全）提交 v1、v2、v3、v5
 */
class StatisticsApiTest extends ApiTestSupport {

    @Autowired
    private VulnerabilityMapper vulnerabilityMapper;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * User names and ids are recreated for every test, so each test sees only the users and rows
     * made in its own setup.
     */
    private String developerA;
    private String developerB;
    private String security;
    private long idA;
    private long idB;
    private long idS;
    /**
     * Id of v3, kept so the retest records below can point at it.
     */
    private long v3;

    @BeforeEach
    void insertVulnerabilities() throws Exception {
        // Both tables are emptied first so totals such as totalCount count only the five rows
        // inserted here; retest records are removed separately through JDBC.
        vulnerabilityMapper.delete(new QueryWrapper<>());
        jdbcTemplate.update("DELETE FROM vuln_retest_record");
        developerA = unique("devA");
        developerB = unique("devB");
        security = unique("sec");
        idA = createUser(developerA, "developer");
        idB = createUser(developerB, "developer");
        idS = createUser(security, "security");
        LocalDateTime now = LocalDateTime.now();
        // Arguments are title, status, risk level, type, source, submitter, assignee, assign time,
        // hours to fix (null when no fix was submitted) and retest round. v4 has submitter 1
        // rather than S, which keeps it out of S's counts.
        insert("v1", "pending", "high", "sql_injection", "internal_test", idS, idA, now.minusDays(3), null, 0);
        insert("v2", "retesting", "medium", "xss", "scanner", idS, idA, now.minusDays(2), 4, 1);
        v3 = insert("v3", "closed", "critical", "rce", "internal_test", idS, idB, now.minusDays(5), 2, 2);
        insert("v4", "retesting", "low", "xss", "external_report", 1L, idB, now.minusDays(1), 6, 1);
        insert("v5", "pending", "info", "logic", "code_audit", idS, idA, now.minusHours(1), null, 0);
        // One rejected and one passed record for v3 give B a retest pass rate of 1 of 2, or 50
        // percent; System.nanoTime() supplies the primary keys.
        for (String result : List.of("rejected", "passed")) {
            jdbcTemplate.update("INSERT INTO vuln_retest_record (id, vuln_id, retest_result, tester_id) VALUES (?, ?, ?, ?)",
                    System.nanoTime(), v3, result, idS);
        }
    }

    /**
     * Writes one row directly and returns the id the mapper set on the entity. Submit time and
     * assign time are both assignTime, and the fix submit time is assignTime plus fixHours, so the
     * fix duration the assertions expect equals fixHours; for example, v2 gives 4 hours.
     */
    private long insert(String title, String status, String risk, String type, String source, long submitter, long assignee,
                        LocalDateTime assignTime, Integer fixHours, int retestRound) {
        Vulnerability v = new Vulnerability();
        v.setVulnCode("V-" + title);
        v.setTitle(title);
        v.setStatus(status);
        v.setRiskLevel(risk);
        v.setVulnType(type);
        v.setVulnSource(source);
        v.setSubmitterId(submitter);
        v.setAssigneeId(assignee);
        v.setSubmitTime(assignTime);
        v.setAssignTime(assignTime);
        v.setFixSubmitTime(fixHours != null ? assignTime.plusHours(fixHours) : null);
        v.setRetestRound(retestRound);
        vulnerabilityMapper.insert(v);
        return v.getId();
    }

    /**
     * Returns the count of the bucket whose value field equals value; a group absent from the list
     * gives 0, the same as a group counted as zero.
     */
    private static long count(JsonNode items, String value) {
        for (JsonNode item : items) {
            if (value.equals(item.path("value").asText())) {
                return item.path("count").asLong();
            }
        }
        return 0;
    }

    /** 列表中每一行某个字段的值 */
    private static List<String> values(JsonNode rows, String field) {
        List<String> values = new ArrayList<>();
        rows.forEach(row -> values.add(row.path(field).asText()));
        return values;
    }

    @Test
    void vulnStatistics() throws Exception {
        JsonNode stats = ok("GET", "/api/statistics/vuln", null);
        assertEquals(5, stats.path("totalCount").asLong());
        // retesting is v2 and v4; xss is v2 and v4; critical is v3; internal_test is v1 and v3.
        assertEquals(2, count(stats.path("statusCount"), "retesting"));
        assertEquals(2, count(stats.path("typeCount"), "xss"));
        assertEquals(1, count(stats.path("riskLevelCount"), "critical"));
        assertEquals(2, count(stats.path("sourceCount"), "internal_test"));
        // Only v2, v3 and v4 have a fix submit time: (4 + 2 + 6) / 3 = 4.0 hours. Their rounds 1,
        // 2 and 1 give 4 / 3 = 1.33; averaging all five rows with the zeros included would give
        // 0.8 instead.
        assertEquals(4.0, stats.path("avgFixDuration").asDouble(), 0.01);
        assertEquals(1.33, stats.path("avgRetestRound").asDouble(), 0.01);
    }

    @Test
    void developerRankingFollowsOrderByAndFallsBackToAssignedCount() throws Exception {
        // By fixedCount B ranks first: B has two fixed entries (v3 closed, v4 retesting) and A has
        // one (v2).
        List<String> byFixed = values(ok("GET", "/api/statistics/developer?orderBy=fixedCount", null), "username");
        assertTrue(byFixed.indexOf(developerB) < byFixed.indexOf(developerA));
        // An orderBy value that is not a known sort field, here one with a semicolon and a second
        // statement, must fall back to assigned count: A has three entries (v1, v2, v5) and B two,
        // so A comes first.
        List<String> fallback = values(ok("GET", "/api/statistics/developer?orderBy=id;DROP TABLE x", null), "username");
        assertTrue(fallback.indexOf(developerA) < fallback.indexOf(developerB));
        // The ranking lists developers only, so neither the security user nor admin appears.
        assertFalse(fallback.contains(security) || fallback.contains("admin"));

        // B's own figures: v3 and v4 assigned, none pending, both fixed, v3 closed; fix hours (2 +
        // 6) / 2 = 4.0; one rejected and one passed retest give 50 percent; rounds (2 + 1) / 2 =
        // 1.5.
        JsonNode b = call("GET", "/api/statistics/developer/my", login(developerB, "123456"), null).path("data");
        assertEquals(2, b.path("assignedCount").asLong());
        assertEquals(0, b.path("pendingCount").asLong());
        assertEquals(2, b.path("fixedCount").asLong());
        assertEquals(1, b.path("closedCount").asLong());
        assertEquals(4.0, b.path("avgFixDuration").asDouble(), 0.01);
        assertEquals(50.0, b.path("retestPassRate").asDouble(), 0.01);
        assertEquals(1.5, b.path("avgRetestRound").asDouble(), 0.01);
    }

    @Test
    void securityRanking() throws Exception {
        // S submitted v1, v2, v3 and v5, of which v3 is closed and v5 is the one info entry; a
        // retestCount of 2 matches the two retest records with S as tester.
        JsonNode ranking = ok("GET", "/api/statistics/security", null);
        // Picks S's row by the position of its username in the list.
        JsonNode s = ranking.get(values(ranking, "username").indexOf(security));
        assertEquals(4, s.path("submittedCount").asLong());
        assertEquals(1, s.path("closedCount").asLong());
        assertEquals(2, s.path("retestCount").asLong());
        assertEquals(1, count(s.path("riskLevelCount"), "info"));

        // S's own view shows the same four submissions, with v1 and v3 coming from internal_test.
        JsonNode my = call("GET", "/api/statistics/security/my", login(security, "123456"), null).path("data");
        assertEquals(4, my.path("submittedCount").asLong());
        assertEquals(2, count(my.path("sourceCount"), "internal_test"));
    }

    @Test
    void dashboardForAdminShowsEverything() throws Exception {
        // Whole data set: 5 entries, and 1 critical out of 5 is 20 percent. Asset and article
        // counts must equal the totals from their list endpoints, which are read with size=1
        // because only total is needed.
        JsonNode dashboard = ok("GET", "/api/statistics/dashboard", null);
        assertEquals(5, dashboard.path("vulnCount").asLong());
        // A fixedCount of 1 matches v3, the only closed entry.
        assertEquals(1, dashboard.path("fixedCount").asLong());
        assertEquals(20, dashboard.path("riskStats").path("criticalPercent").asInt());
        assertEquals(ok("GET", "/api/asset/list?size=1", null).path("total").asLong(), dashboard.path("assetCount").asLong());
        assertEquals(ok("GET", "/api/knowledge/article/list?size=1", null).path("total").asLong(), dashboard.path("articleCount").asLong());
        assertEquals("v4", dashboard.path("todoList").get(0).path("title").asText());
        JsonNode activity = dashboard.path("activityList").get(0);
        // Checks only that the first activity has a non-empty action and time, not what they say.
        assertTrue(activity.path("action").asText().length() > 0 && activity.path("time").asText().length() > 0);
    }

    @Test
    void dashboardForDeveloperSecurityAndNoScope() throws Exception {
        // An asset owned by A, so A's dashboard counts exactly one asset while S owns none.
        ok("POST", "/api/asset", Map.of("assetName", unique("a"), "assetType", "server", "ownerId", idA));
        JsonNode a = call("GET", "/api/statistics/dashboard", login(developerA, "123456"), null).path("data");
        // A's scope is the three entries assigned to A (v1, v2, v5); v1 is the one high entry, and
        // 1 / 3 = 33.3 percent is read as the integer 33.
        assertEquals(3, a.path("vulnCount").asLong());
        assertEquals(1, a.path("fixedCount").asLong());
        assertEquals(1, a.path("assetCount").asLong());
        assertEquals(33, a.path("riskStats").path("highPercent").asInt());
        assertEquals(List.of("v5", "v1"), values(a.path("todoList"), "title"));
        assertEquals("info", a.path("todoList").get(0).path("levelType").asText());

        JsonNode s = call("GET", "/api/statistics/dashboard", login(security, "123456"), null).path("data");
        assertEquals(4, s.path("vulnCount").asLong());
        assertEquals(1, s.path("fixedCount").asLong());
        assertEquals(0, s.path("assetCount").asLong());
        assertEquals(List.of("v2"), values(s.path("todoList"), "title"));

        String role = unique("r");
        ok("POST", "/api/system/role", Map.of("roleCode", role, "roleName", "无数据权限"));
        String outsider = unique("u");
        createUser(outsider, role);
        JsonNode none = call("GET", "/api/statistics/dashboard", login(outsider, "123456"), null).path("data");
        assertEquals(0, none.path("vulnCount").asLong());
        assertEquals(0, none.path("assetCount").asLong());
        assertEquals(0, none.path("todoList").size());
    }
}
