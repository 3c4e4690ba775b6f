/*
 * Exercises user, role and permission management through the HTTP API. Most calls go through ok
 * and fail as the default caller; freshly created users act through login and call where access
 * rules matter. Each test builds its own uniquely named users, roles or permissions, checks the
 * returned data or the exact error message, and deletes what it created where the flow covers
 * deletion. roleId and permissionId resolve codes to ids by keyword search, and the Redis template
 * checks that a permission detail was cached.
 */
package com.brarolin;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 用户、角色、权限管理
 */
class UserRoleApiTest extends ApiTestSupport {

    @Autowired
    private StringRedisTemplate redis;

    /**
     * Searches roles by keyword and takes the first record's id, so the keyword must put the
     * wanted role first.
     */
    private long roleId(String code) throws Exception {
        return ok("GET", "/api/system/role/list?keyword=" + code, null).path("records").get(0).path("id").asLong();
    }

    /**
     * Same first-match lookup for permissions by code.
     */
    private long permissionId(String code) throws Exception {
        return ok("GET", "/api/system/permission/list?keyword=" + code, null).path("records").get(0).path("id").asLong();
    }

    @Test
    void userLifecycle() throws Exception {
        String name = unique("u");
        long id = createUser(name, "developer");
        // The unique name plus the role and status filters must match exactly one user, and the
        // empty departmentId must not exclude it.
        JsonNode page = ok("GET", "/api/system/user/list?keyword=" + name + "&departmentId=&roleId=" + roleId("developer") + "&status=1", null);
        assertEquals(1, page.path("total").asInt());
        JsonNode detail = ok("GET", "/api/system/user/" + id, null);
        // roleIds is converted to a plain list whose elements Jackson may give as Integer or Long,
        // so each becomes a long before it is compared with the single developer role id.
        assertEquals(List.of(roleId("developer")), objectMapper.convertValue(detail.path("roleIds"), List.class).stream()
                .map(v -> ((Number) v).longValue()).toList());
        // The password field must be absent from the detail, not merely empty.
        assertTrue(detail.path("password").isMissingNode());

        // 修改不改密码，角色按 userRole 替换；详情缓存随之失效
        ok("PUT", "/api/system/user/" + id, Map.of("username", name, "realName", "改名", "departmentId", 1, "userRole", "security"));
        // Department 1 is expected to be named 总部, and the single role is now security instead of
        // developer.
        detail = ok("GET", "/api/system/user/" + id, null);
        assertEquals("总部", detail.path("departmentName").asText());
        assertEquals(roleId("security"), detail.path("roleIds").get(0).asLong());
        // Assigning two role ids directly leaves the user holding both roles.
        ok("POST", "/api/system/user/" + id + "/roles", List.of(roleId("developer"), roleId("security")));
        assertEquals(2, ok("GET", "/api/system/user/" + id, null).path("roleIds").size());

        // 改密码后新密码可登录；个人信息修改；重置密码得到随机的新密码
        String token = login(name, "123456");
        // A wrong old password gives code 500. A confirm password differing in one character gives
        // the mismatch message, and only a matching pair succeeds with 200.
        assertEquals(500, call("PUT", "/api/system/user/change-password", token,
                Map.of("oldPassword", "wrong1", "newPassword", "abcdef", "confirmPassword", "abcdef")).path("code").asInt());
        assertEquals("新密码和确认密码不一致，这个憨批再看看", call("PUT", "/api/system/user/change-password", token,
                Map.of("oldPassword", "123456", "newPassword", "abcdef", "confirmPassword", "abcdeg")).path("message").asText());
        assertEquals(200, call("PUT", "/api/system/user/change-password", token,
                Map.of("oldPassword", "123456", "newPassword", "abcdef", "confirmPassword", "abcdef")).path("code").asInt());
        // Logs in with the new password; the profile update then changes only the phone, which the
        // default caller's detail view must show.
        token = login(name, "abcdef");
        call("PUT", "/api/system/user/update-profile", token, Map.of("phone", "13800000000"));
        assertEquals("13800000000", ok("GET", "/api/system/user/" + id, null).path("phone").asText());
        // The reset endpoint returns the new password as data. Logging in with it works, and a
        // later login with 123456 fails, so the old password no longer works.
        String resetPassword = ok("PUT", "/api/system/user/reset-password/" + id, null).asText();
        login(name, resetPassword);
        assertEquals("用户名或密码错误", call("POST", "/api/auth/login", null, Map.of("username", name, "password", "123456")).path("message").asText());

        // After deletion, the detail request fails with the not-found message.
        ok("DELETE", "/api/system/user/" + id, null);
        assertEquals("用户不存在，这个ID是不是搞错了", fail("GET", "/api/system/user/" + id, null));
    }

    @Test
    void userCreateRules() throws Exception {
        // The name admin is already taken; the expected message says deleted users also keep their
        // names.
        assertEquals("用户名已存在（可能是已删除的用户），请换个用户名",
                fail("POST", "/api/system/user", Map.of("username", "admin", "password", "123456", "userRole", "admin")));
        // Five characters is one below the 6 to 20 range.
        assertEquals("密码长度必须在6-20之间",
                fail("POST", "/api/system/user", Map.of("username", unique("u"), "password", "12345", "userRole", "admin")));
        // Creation without userRole is refused, and with an unknown role code the message names
        // that code.
        assertEquals("角色不能为空，必须选择一个角色",
                fail("POST", "/api/system/user", Map.of("username", unique("u"), "password", "123456")));
        assertEquals("角色不存在：nobody",
                fail("POST", "/api/system/user", Map.of("username", unique("u"), "password", "123456", "userRole", "nobody")));
    }

    @Test
    void callWithoutAuthorityIsForbidden() throws Exception {
        String name = unique("u");
        long id = createUser(name, "developer");
        String token = login(name, "123456");
        JsonNode result = call("POST", "/api/system/role", token, Map.of("roleCode", "x", "roleName", "x"));
        assertEquals(403, result.path("code").asInt());
        assertEquals(403, call("GET", "/api/system/user/list", token, null).path("code").asInt());
        assertEquals(403, call("GET", "/api/system/user/1", token, null).path("code").asInt());
        assertEquals(name, call("GET", "/api/system/user/" + id, token, null).path("data").path("username").asText());
    }

    @Test
    void roleJobsAndAssignedPermissionsReachTheToken() throws Exception {
        String code = unique("r");
        // A second role with the same code fails with the duplicate-code message.
        ok("POST", "/api/system/role", Map.of("roleCode", code, "roleName", "审计"));
        assertEquals("角色编码已存在,这个憨批换个编码吧", fail("POST", "/api/system/role", Map.of("roleCode", code, "roleName", "x")));
        long id = roleId(code);
        // The all-roles listing is checked by a string search on its JSON text.
        assertTrue(ok("GET", "/api/system/role/all", null).toString().contains(code));

        String name = unique("u");
        long userId = createUser(name, code);
        String token = login(name, "123456");
        // Before any grant, the dictionary admin endpoint answers 403 for a user who holds only
        // this role.
        assertEquals(403, call("GET", "/api/system/dict-data/admin/risk_level", token, null).path("code").asInt());
        // Grants exactly system:dict:query, which must then be the role's first permission id.
        ok("POST", "/api/system/role/" + id + "/permissions", List.of(permissionId("system:dict:query")));
        assertEquals(permissionId("system:dict:query"), ok("GET", "/api/system/role/" + id, null).path("permissionIds").get(0).asLong());
        // Logs in again after the grant so the new token carries the permission, as the test name
        // expects. The user's permission list then starts with that code.
        token = login(name, "123456");
        assertEquals(200, call("GET", "/api/system/dict-data/admin/risk_level", token, null).path("code").asInt());
        assertEquals("system:dict:query", ok("GET", "/api/system/permission/user/" + userId, null).get(0).path("permissionCode").asText());

        // Renaming keeps the code, and deleting the role removes its code from the all-roles
        // listing.
        ok("PUT", "/api/system/role/" + id, Map.of("roleCode", code, "roleName", "审计员"));
        assertEquals("审计员", ok("GET", "/api/system/role/" + id, null).path("roleName").asText());
        ok("DELETE", "/api/system/role/" + id, null);
        assertFalse(ok("GET", "/api/system/role/all", null).toString().contains(code));
    }

    @Test
    void systemRoleRules() throws Exception {
        // The built-in admin role refuses both a code change and deletion, each with its own
        // message.
        long admin = roleId("admin");
        assertEquals("系统内置角色不允许修改编码,这个憨批想干嘛",
                fail("PUT", "/api/system/role/" + admin, Map.of("roleCode", "root", "roleName", "管理员")));
        assertEquals("系统内置角色不允许删除,这个憨批想干嘛", fail("DELETE", "/api/system/role/" + admin, null));
    }

    @Test
    void permissionJobsAndRules() throws Exception {
        // The parent code is unique per run; the child code appends :view and names the parent by
        // id.
        String parent = unique("demo:");
        ok("POST", "/api/system/permission", Map.of("permissionCode", parent, "permissionName", "演示"));
        long parentId = permissionId(parent);
        ok("POST", "/api/system/permission", Map.of("permissionCode", parent + ":view", "permissionName", "查看", "parentId", parentId));
        long childId = permissionId(parent + ":view");

        // A duplicate code, a parent id of 42 that the test expects not to exist, a permission as
        // its own parent, and deleting a parent that still has a child are each refused with their
        // own message.
        assertEquals("权限编码已存在,这个憨批换个编码吧", fail("POST", "/api/system/permission", Map.of("permissionCode", parent, "permissionName", "x")));
        assertEquals("父权限不存在,这个憨批的父权限ID搞错了",
                fail("POST", "/api/system/permission", Map.of("permissionCode", unique("p"), "permissionName", "x", "parentId", 42)));
        assertEquals("不能把自己设置为自己的父权限,这个憨批脑子有病吗",
                fail("PUT", "/api/system/permission/" + childId, Map.of("permissionCode", parent + ":view", "permissionName", "x", "parentId", childId)));
        assertEquals("该权限下有子权限,不允许删除,这个憨批先删子权限", fail("DELETE", "/api/system/permission/" + parentId, null));

        JsonNode node = null;
        // Scans the tree roots for the new parent, which is a root because it was created without
        // parentId; its first child must be the :view permission.
        for (JsonNode root : ok("GET", "/api/system/permission/tree", null)) {
            if (root.path("id").asLong() == parentId) {
                node = root;
            }
        }
        assertEquals(childId, node.path("children").get(0).path("id").asLong());
        assertEquals(parent, ok("GET", "/api/system/permission/" + parentId, null).path("permissionCode").asText());
        // There are more than 40 permissions in total, while the admin role holds exactly 41; the
        // two new ones are not given to admin, so they leave that number unchanged.
        assertTrue(ok("GET", "/api/system/permission/all", null).size() > 40);
        assertEquals(41, ok("GET", "/api/system/permission/role/" + roleId("admin"), null).size());
        // A keyword matching only the child returns that child as the single top node, not nested
        // under its parent.
        JsonNode filtered = ok("GET", "/api/system/permission/tree?keyword=" + parent + ":view", null);
        assertEquals(1, filtered.size());
        assertEquals(childId, filtered.get(0).path("id").asLong());

        // 详情已缓存；修改后重新读取到新值
        assertTrue(redis.hasKey("perm:detail::" + parentId));
        ok("PUT", "/api/system/permission/" + parentId, Map.of("permissionCode", parent, "permissionName", "改名"));
        assertEquals("改名", ok("GET", "/api/system/permission/" + parentId, null).path("permissionName").asText());
        // The child is deleted first because a parent with children cannot be deleted.
        ok("DELETE", "/api/system/permission/" + childId, null);
        ok("DELETE", "/api/system/permission/" + parentId, null);
    }
}
