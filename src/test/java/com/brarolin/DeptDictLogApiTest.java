/*
 * Covers department, dictionary and log management through the API and checks the Redis cache keys
 * directly. The department test builds a parent and child under department 1, checks the tree and
 * the rules against missing, self and cyclic parents and blocked deletes, then confirms that a
 * rename shows through the cached tree. The dictionary tests cover rules on built-in types and
 * cache eviction on every dict-data write. The log tests check login and operation log filters,
 * deletion and clearing.
 */
package com.brarolin;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 部门、字典、日志管理
 */
class DeptDictLogApiTest extends ApiTestSupport {

    /**
     * Used only to check whether cache keys exist after API calls.
     */
    @Autowired
    private StringRedisTemplate redis;

    /**
     * Takes the first record of a name filter. Names come from unique, so the filter matches only
     * the department just created.
     */
    private long departmentId(String name) throws Exception {
        return ok("GET", "/api/system/department/list?departmentName=" + name, null).path("records").get(0).path("id").asLong();
    }

    /**
     * Scans an array node for the first element whose field text equals value, and returns null
     * when none does. Chaining path on that null result throws a NullPointerException.
     */
    private JsonNode find(JsonNode list, String field, String value) {
        for (JsonNode node : list) {
            if (value.equals(node.path(field).asText())) {
                return node;
            }
        }
        return null;
    }

    @Test
    void departmentJobsAndRules() throws Exception {
        String parent = unique("部门");
        ok("POST", "/api/system/department", Map.of("departmentName", parent, "parentId", 1, "leaderId", 1));
        long parentId = departmentId(parent);
        String child = unique("小组");
        ok("POST", "/api/system/department", Map.of("departmentName", child, "parentId", parentId));
        long childId = departmentId(child);

        // Department 1 is looked up among the tree's top nodes, and the new parent is found among
        // its children with leader 1 shown as admin.
        JsonNode node = find(find(ok("GET", "/api/system/department/tree", null), "id", "1").path("children"), "departmentName", parent);
        assertTrue(node.path("hasChildren").asBoolean());
        assertEquals("admin", node.path("leaderName").asText());
        assertEquals(child, node.path("children").get(0).path("departmentName").asText());
        assertEquals(parent, ok("GET", "/api/system/department/" + parentId, null).path("departmentName").asText());
        // A name filter on the tree returns just the matching node at the top level, not the whole
        // tree from the root.
        JsonNode filtered = ok("GET", "/api/system/department/tree?departmentName=" + child, null);
        assertEquals(1, filtered.size());
        assertEquals(child, filtered.get(0).path("departmentName").asText());

        assertEquals("父部门不存在，这个憨批的父部门ID搞错了",
                fail("POST", "/api/system/department", Map.of("departmentName", "x", "parentId", 42)));
        assertEquals("不能将部门设为自己的父部门，这个憨批在搞什么",
                fail("PUT", "/api/system/department/" + parentId, Map.of("departmentName", parent, "parentId", parentId)));
        // The child is under the parent, so making the child the parent's parent would form a
        // loop.
        assertEquals("不能将部门设为自己的子孙部门，这个憨批在搞循环引用",
                fail("PUT", "/api/system/department/" + parentId, Map.of("departmentName", parent, "parentId", childId)));
        assertEquals("该部门下有子部门，不能删除，这个憨批先去删子部门", fail("DELETE", "/api/system/department/" + parentId, null));

        String name = unique("u");
        long userId = createUser(name, "developer");
        // Moving a user into the child blocks deleting the child and reports the user count of 1.
        // The user is deleted next so the child can be deleted later.
        ok("PUT", "/api/system/user/" + userId, Map.of("username", name, "departmentId", childId));
        assertEquals("该部门下有1个用户，不能删除，先去转移用户", fail("DELETE", "/api/system/department/" + childId, null));
        ok("DELETE", "/api/system/user/" + userId, null);

        // 树已缓存；改名后树刷新
        assertTrue(redis.hasKey("dept:tree::null_null"));
        ok("PUT", "/api/system/department/" + childId, Map.of("departmentName", child + "改", "parentId", parentId));
        node = find(find(ok("GET", "/api/system/department/tree", null), "id", "1").path("children"), "departmentName", parent);
        assertEquals(child + "改", node.path("children").get(0).path("departmentName").asText());
        ok("DELETE", "/api/system/department/" + childId, null);
        assertFalse(ok("GET", "/api/system/department/tree", null).toString().contains(child));
    }

    @Test
    void dictTypeJobsAndRules() throws Exception {
        // At least seven dictionary types are seeded, and risk_level is one of the built-in ones.
        assertTrue(ok("GET", "/api/dict/type/list", null).size() >= 7);
        JsonNode risk = ok("GET", "/api/dict/type/code/risk_level", null);
        assertEquals("风险等级", ok("GET", "/api/dict/type/" + risk.path("id").asText(), null).path("dictName").asText());
        assertEquals("字典编码已存在，这个憨批重复了", fail("POST", "/api/dict/type", Map.of("dictCode", "risk_level", "dictName", "x")));
        assertEquals("系统内置字典类型不能修改编码，想搞什么",
                fail("PUT", "/api/dict/type/" + risk.path("id").asText(), Map.of("dictCode", "risk", "dictName", "x")));
        assertEquals("系统内置字典类型不能删除，这个憨批想删什么", fail("DELETE", "/api/dict/type/" + risk.path("id").asText(), null));

        String code = unique("t_");
        ok("POST", "/api/dict/type", Map.of("dictCode", code, "dictName", "演示"));
        JsonNode created = ok("GET", "/api/dict/type/code/" + code, null);
        // New types default to status 1 and systemFlag 0, so the code change and delete below are
        // allowed.
        assertEquals(1, created.path("status").asInt());
        assertEquals(0, created.path("systemFlag").asInt());
        ok("PUT", "/api/dict/type/" + created.path("id").asText(), Map.of("dictCode", code + "x", "dictName", "演示"));
        ok("DELETE", "/api/dict/type/" + created.path("id").asText(), null);
        // Once the type is deleted, a lookup by its changed code returns null data.
        assertTrue(ok("GET", "/api/dict/type/code/" + code + "x", null).isNull());
    }

    @Test
    void dictDataIsCachedAndEachWriteClearsTheCache() throws Exception {
        String type = unique("d_");
        // A mutable copy lets the same body be reused with a changed label and status.
        Map<String, Object> item = new HashMap<>(Map.of("dictTypeCode", type, "dictLabel", "甲", "dictValue", "a", "sortOrder", 1));
        ok("POST", "/api/system/dict-data", item);
        assertEquals("甲", ok("GET", "/api/system/dict-data/" + type, null).get(0).path("dictLabel").asText());
        // A read caches the type's data under dict:data:: plus the type code.
        assertTrue(redis.hasKey("dict:data::" + type));
        long id = ok("GET", "/api/system/dict-data/" + type, null).get(0).path("id").asLong();

        item.put("dictLabel", "乙");
        ok("PUT", "/api/system/dict-data/" + id, item);
        assertEquals("乙", ok("GET", "/api/system/dict-data/" + type, null).get(0).path("dictLabel").asText());

        item.put("status", 0);
        ok("PUT", "/api/system/dict-data/" + id, item);
        // A disabled item drops out of the public list but still shows through the admin endpoint.
        assertEquals(0, ok("GET", "/api/system/dict-data/" + type, null).size());
        assertEquals(1, ok("GET", "/api/system/dict-data/admin/" + type, null).size());
        // The batch result is keyed by type code. The 5 and 3 items are the seeded counts of those
        // two types.
        JsonNode batch = ok("POST", "/api/system/dict-data/batch", List.of("risk_level", "vuln_status"));
        assertEquals(5, batch.path("risk_level").size());
        assertEquals(3, batch.path("vuln_status").size());

        // The read fills the risk_level cache first, so the cache delete has a key to remove.
        ok("GET", "/api/system/dict-data/risk_level", null);
        ok("DELETE", "/api/system/dict-data/cache/risk_level", null);
        assertFalse(redis.hasKey("dict:data::risk_level"));
        ok("DELETE", "/api/system/dict-data/" + id, null);
        assertEquals(0, ok("GET", "/api/system/dict-data/admin/" + type, null).size());
    }

    @Test
    void loginLogJobs() throws Exception {
        String name = unique("u");
        call("POST", "/api/auth/login", null, Map.of("username", name, "password", "x"));
        // The startTime lies far back, so only the name and the fail result narrow the page to
        // this one attempt.
        JsonNode page = ok("GET", "/api/system/log/login/page?username=" + name + "&loginResult=fail&startTime=2000-01-01 00:00:00", null);
        assertEquals(1, page.path("total").asInt());
        ok("DELETE", "/api/system/log/login/" + page.path("records").get(0).path("id").asText(), null);
        assertEquals(0, ok("GET", "/api/system/log/login/page?username=" + name, null).path("total").asInt());
        ok("DELETE", "/api/system/log/login/clear", null);
        // After clear the login log is empty, so the clear call leaves no login record of its own.
        assertEquals(0, ok("GET", "/api/system/log/login/page", null).path("total").asInt());
    }

    @Test
    void operationLogRecordsEachWriteWithItsOutcome() throws Exception {
        String type = unique("d_");
        ok("POST", "/api/system/dict-data", Map.of("dictTypeCode", type, "dictLabel", "甲", "dictValue", "a"));
        // A delete of a missing department is made only so that a failed write shows up in the
        // operation log.
        fail("DELETE", "/api/system/department/42", null);

        JsonNode done = null;
        // Keeps the last row on the page whose request params contain the unique type code, which
        // is this test's POST.
        for (JsonNode row : ok("GET", "/api/system/log/operation/page?size=100&requestPath=/api/system/dict-data&success=1", null).path("records")) {
            if (row.path("requestParams").asText().contains(type)) {
                done = row;
            }
        }
        assertEquals("admin", done.path("username").asText());
        assertEquals("POST", done.path("httpMethod").asText());
        JsonNode failed = ok("GET", "/api/system/log/operation/page?requestPath=/api/system/department/42&success=0", null).path("records").get(0);
        assertEquals("部门不存在，这个ID是不是搞错了", failed.path("errorMessage").asText());
        assertEquals("DELETE", ok("GET", "/api/system/log/operation/" + failed.path("id").asText(), null).path("httpMethod").asText());

        ok("DELETE", "/api/system/log/operation/" + failed.path("id").asText(), null);
        assertEquals("操作日志不存在", fail("GET", "/api/system/log/operation/" + failed.path("id").asText(), null));
        ok("DELETE", "/api/system/log/operation/clear", null);
        // 清空本身也会被记录
        assertEquals(1, ok("GET", "/api/system/log/operation/page", null).path("total").asInt());
    }
}
