/*
 * Checks login and token handling. It covers the admin token opening protected endpoints, a bad
 * login refused and written to the login log, missing or altered tokens getting HTTP 401, and the
 * API docs being served without a token.
 */
package com.brarolin;

import com.brarolin.module.system.entity.LoginLog;
import com.brarolin.module.system.mapper.LoginLogMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class AuthApiTest extends ApiTestSupport {

    @Autowired
    private LoginLogMapper loginLogMapper;

    @Test
    void adminTokenOpensProtectedEndpoint() throws Exception {
        JsonNode users = ok("GET", "/api/system/user/list", null);
        assertTrue(users.path("total").asLong() >= 1);
        assertEquals("admin", ok("GET", "/api/auth/info", null).path("username").asText());
    }

    @Test
    void wrongPasswordIsRefusedAndLogged() throws Exception {
        String username = unique("ghost");
        JsonNode result = call("POST", "/api/auth/login", null, Map.of("username", username, "password", "nope"));
        assertEquals("用户名或密码错误", result.path("message").asText());
        // The username is unique, so selectOne finds exactly the log row this failed attempt
        // wrote.
        LoginLog log = loginLogMapper.selectOne(new LambdaQueryWrapper<LoginLog>().eq(LoginLog::getUsername, username));
        assertEquals("fail", log.getLoginResult());
    }

    @Test
    void requestWithoutOrWithBadTokenGets401() throws Exception {
        mockMvc.perform(get("/api/system/user/list")).andExpect(status().isUnauthorized());
        // One extra character makes a valid token invalid. The refusal shows in the HTTP status,
        // not only in a body code.
        mockMvc.perform(get("/api/auth/info").header("Authorization", "Bearer " + adminToken + "x"))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void apiDocsAreOpen() throws Exception {
        mockMvc.perform(get("/v3/api-docs")).andExpect(status().isOk());
    }
}
