/*
 * Base for API tests that drive the whole application through MockMvc as signed-in users. Before
 * every test it signs in as admin and keeps the token, and the first test in the JVM also empties
 * the Redis database. call sends JSON and parses the reply, ok and fail assert on the code field
 * in the body rather than the HTTP status, and the create helpers chain several admin calls to set
 * up roles and users with random names.
 */
package com.brarolin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

/**
 * 接口测试基类：真实的 MariaDB（brarolin_test）和 Redis（库 1），经 MockMvc 以登录得到的令牌调用接口
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class ApiTestSupport {

    /**
     * Static, so it outlives test instances and classes in the same JVM; the flush runs once per
     * run, not before each test.
     */
    private static boolean redisFlushed;

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    protected String adminToken;

    @BeforeEach
    void signInAsAdmin() throws Exception {
        if (!redisFlushed) {
            try (RedisConnection connection = stringRedisTemplate.getRequiredConnectionFactory().getConnection()) {
                // Clears only the currently selected database, leaving others on the same server.
                connection.serverCommands().flushDb();
            }
            redisFlushed = true;
        }
        // A fresh admin token for each test; tests that need another identity call login
        // themselves.
        adminToken = login("admin", "123456");
    }

    protected String login(String username, String password) throws Exception {
        JsonNode result = call("POST", "/api/auth/login", null, Map.of("username", username, "password", password));
        // Checks the code in the response body, and the assertion message shows the whole reply.
        assertEquals(200, result.path("code").asInt(), result.toString());
        return result.path("data").path("token").asText();
    }

    /** 以管理员调用，返回响应体 */
    protected JsonNode call(String method, String path, Object body) throws Exception {
        return call(method, path, adminToken, body);
    }

    protected JsonNode call(String method, String path, String token, Object body) throws Exception {
        MockHttpServletRequestBuilder builder = request(HttpMethod.valueOf(method), path);
        // A null token sends no Authorization header, so the request is anonymous.
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            builder.contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
        }
        String content = mockMvc.perform(builder).andReturn().getResponse().getContentAsString();
        return objectMapper.readTree(content);
    }

    /** 调用成功（code 200）时返回 data */
    protected JsonNode ok(String method, String path, Object body) throws Exception {
        JsonNode result = call(method, path, body);
        assertEquals(200, result.path("code").asInt(), result.toString());
        return result.path("data");
    }

    /** 调用失败时返回消息 */
    protected String fail(String method, String path, Object body) throws Exception {
        JsonNode result = call(method, path, body);
        // Expects exactly 500; any other code fails the assertion.
        assertEquals(500, result.path("code").asInt(), result.toString());
        return result.path("message").asText();
    }

    /** 以管理员新建一个用户（密码 123456），返回其ID */
    protected long createUser(String username, String userRole) throws Exception {
        ok("POST", "/api/system/user", Map.of("username", username, "password", "123456", "realName", username, "userRole", userRole));
        // Takes the first record of a keyword search, so the name must be unique, e.g. from
        // unique(), or another user's id may come back.
        return ok("GET", "/api/system/user/list?keyword=" + username, null).path("records").get(0).path("id").asLong();
    }

    /** 以管理员新建一个只有给定权限的角色和属于它的用户（密码 123456），返回用户名 */
    protected String createUserWithPermissions(String... permissionCodes) throws Exception {
        String role = unique("r");
        ok("POST", "/api/system/role", Map.of("roleCode", role, "roleName", role));
        long roleId = ok("GET", "/api/system/role/list?keyword=" + role, null).path("records").get(0).path("id").asLong();
        List<Long> permissionIds = new ArrayList<>();
        for (String code : permissionCodes) {
            // Each code is resolved to the first record of a keyword search, so codes must be
            // specific enough to come first.
            permissionIds.add(ok("GET", "/api/system/permission/list?keyword=" + code, null).path("records").get(0).path("id").asLong());
        }
        // Posts the bare id list as the body, e.g. [3, 7].
        ok("POST", "/api/system/role/" + roleId + "/permissions", permissionIds);
        String username = unique("u");
        createUser(username, role);
        return username;
    }

    protected static String unique(String prefix) {
        // E.g. unique("u") gives "u" plus the first 8 hex characters of a random UUID, 9
        // characters in all.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }
}
