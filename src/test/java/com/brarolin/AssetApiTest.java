/*
 * Drives the asset API end to end through MockMvc. It covers creation with generated codes, owner
 * and department checks, the per-user data scope on list, detail and export, and Excel import with
 * per-row error reports. list and importFile wrap the list and import endpoints. row builds import
 * rows that hold display labels where the stored asset has codes. Each test names its assets with
 * unique and filters by that name, so rows written by other tests never change its counts.
 */
package com.brarolin;

import com.alibaba.excel.EasyExcel;
import com.brarolin.module.asset.vo.AssetExportVO;
import com.brarolin.module.asset.vo.AssetImportVO;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

/**
 * 资产管理：数据范围、增删改查、Excel 导入导出
 */
class AssetApiTest extends ApiTestSupport {

    /**
     * Sends a GET to the list endpoint with the given token and a raw query string. It checks that
     * the body's code is 200, with the whole body as the failure message, and returns the data
     * node that holds records and total.
     */
    private JsonNode list(String token, String query) throws Exception {
        JsonNode result = call("GET", "/api/asset/list?" + query, token, null);
        assertEquals(200, result.path("code").asInt(), result.toString());
        return result.path("data");
    }

    private JsonNode importFile(String filename, byte[] content) throws Exception {
        // Posts the bytes as the multipart part "file" with the admin bearer token. The status is
        // not checked and the parsed body comes back, so callers can read either successCount or
        // an error message.
        String body = mockMvc.perform(multipart("/api/asset/import")
                        .file(new MockMultipartFile("file", filename, "application/octet-stream", content))
                        .header("Authorization", "Bearer " + adminToken))
                .andReturn().getResponse().getContentAsString();
        return objectMapper.readTree(body);
    }

    private static AssetImportVO row(String name, String type, String owner) {
        AssetImportVO row = new AssetImportVO();
        row.setAssetName(name);
        row.setAssetType(type);
        row.setAssetUrl("https://" + name + ".example.com");
        row.setBusinessLevel("核心");
        row.setStatus("在用");
        row.setOwnerName(owner);
        return row;
    }

    @Test
    void createUpdateDeleteWithOwnerAndDepartmentRules() throws Exception {
        String name = unique("asset");
        // No departmentId is sent, yet the listed asset is expected to show the department name 总部
        // next to owner 1.
        ok("POST", "/api/asset", Map.of("assetName", name, "assetType", "application", "ownerId", 1, "domain", name + ".example.com"));
        JsonNode asset = list(adminToken, "keyword=" + name + ".example").path("records").get(0);
        // The code is APP for type application, then eight digits, then four digits, for example
        // APP-12345678-0001.
        assertTrue(asset.path("assetCode").asText().matches("APP-\\d{8}-\\d{4}"), asset.toString());
        assertEquals("系统管理员", asset.path("ownerName").asText());
        assertEquals("总部", asset.path("departmentName").asText());
        String id = asset.path("id").asText();

        // Id 42 is expected to match no user on create and no department on update, and each case
        // yields its own message.
        assertEquals("负责人不存在，这个憨批的负责人ID搞错了",
                fail("POST", "/api/asset", Map.of("assetName", "x", "assetType", "ip", "ownerId", 42)));
        assertEquals("部门不存在，这个部门ID搞错了",
                fail("PUT", "/api/asset/" + id, Map.of("assetName", "x", "assetType", "ip", "ownerId", 1, "departmentId", 42)));

        ok("PUT", "/api/asset/" + id, Map.of("assetName", name + "改", "assetType", "application", "ownerId", 1, "status", 0));
        JsonNode detail = ok("GET", "/api/asset/" + id, null);
        assertEquals(name + "改", detail.path("assetName").asText());
        assertEquals(0, detail.path("status").asInt());
        ok("DELETE", "/api/asset/" + id, null);
        // After the delete, the detail call for the same id returns the not-found message instead
        // of data.
        assertEquals("资产不存在，这个ID是不是搞错了", fail("GET", "/api/asset/" + id, null));
    }

    @Test
    void listHonoursTheDataScope() throws Exception {
        String owner = unique("dev");
        // The new developer-role user owns one tagged asset and user 1 owns the other, so the two
        // scopes can be told apart.
        long ownerId = createUser(owner, "developer");
        String tag = unique("scope");
        ok("POST", "/api/asset", Map.of("assetName", tag + "-own", "assetType", "server", "ownerId", ownerId));
        ok("POST", "/api/asset", Map.of("assetName", tag + "-other", "assetType", "server", "ownerId", 1));

        assertEquals(2, list(adminToken, "assetName=" + tag).path("total").asInt());
        String ownerToken = login(owner, "123456");
        JsonNode own = list(ownerToken, "assetName=" + tag);
        assertEquals(1, own.path("total").asInt());
        assertEquals(tag + "-own", own.path("records").get(0).path("assetName").asText());
        String otherId = list(adminToken, "assetName=" + tag + "-other").path("records").get(0).path("id").asText();
        // The owner is refused another user's asset through the body code 403, while its own asset
        // stays readable.
        assertEquals(403, call("GET", "/api/asset/" + otherId, ownerToken, null).path("code").asInt());
        assertEquals(tag + "-own", ok("GET", "/api/asset/" + own.path("records").get(0).path("id").asText(), null).path("assetName").asText());

        // 只有导出权限、没有查询范围的角色导出空表
        String outsiderToken = login(createUserWithPermissions("asset:export"), "123456");
        // With no list scope the list is empty, yet export still answers with a workbook whose
        // sheet reads back with zero data rows.
        assertEquals(0, list(outsiderToken, "assetName=" + tag).path("total").asInt());
        byte[] file = mockMvc.perform(get("/api/asset/export?keyword=" + tag).header("Authorization", "Bearer " + outsiderToken))
                .andReturn().getResponse().getContentAsByteArray();
        assertEquals(0, EasyExcel.read(new ByteArrayInputStream(file)).head(AssetExportVO.class).sheet().doReadSync().size());
    }

    /**
     * Four hundred rows of the same type test that the generated codes do not repeat within one
     * type.
     */
    @Test
    void generatedCodesStayDistinctForManyAssetsOfOneType() throws Exception {
        String tag = unique("many");
        List<AssetImportVO> rows = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            rows.add(row(tag + i, "域名", "admin"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EasyExcel.write(out, AssetImportVO.class).sheet().doWrite(rows);
        assertEquals(400, importFile("assets.xlsx", out.toByteArray()).path("data").path("successCount").asInt());
        Set<String> codes = new HashSet<>();
        // size=400 puts every imported asset on one page, and the set drops duplicates, so a size
        // of 400 means all codes are distinct.
        list(adminToken, "size=400&assetName=" + tag).path("records").forEach(a -> codes.add(a.path("assetCode").asText()));
        assertEquals(400, codes.size());
    }

    @Test
    void importSavesGoodRowsAndReportsBadOnes() throws Exception {
        String tag = unique("imp");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One good row, one with an unknown type label and one with an unknown owner, so the
        // import should save one row and report two.
        EasyExcel.write(out, AssetImportVO.class).sheet().doWrite(List.of(
                row(tag + "-ok", "服务器", "admin"),
                row(tag + "-bad-type", "卫星", "admin"),
                row(tag + "-bad-owner", "数据库", "nobody")));
        JsonNode result = importFile("assets.xlsx", out.toByteArray());
        assertEquals("导入完成,成功1条,失败2条", result.path("message").asText());
        JsonNode errors = result.path("data").path("errors");
        // The header is sheet row 1, so the three data rows are rows 2 to 4, and the bad type and
        // bad owner are reported as rows 3 and 4.
        assertEquals("第3行：资产类型【卫星】不存在，请填写正确的字典标签", errors.get(0).asText());
        assertEquals("第4行：负责人【nobody】不存在（请填写用户名或昵称）", errors.get(1).asText());
        JsonNode saved = list(adminToken, "assetName=" + tag).path("records");
        assertEquals(1, saved.size());
        // The labels were translated on import: 服务器 became server and 核心 became core.
        assertEquals("server", saved.get(0).path("assetType").asText());
        assertEquals("core", saved.get(0).path("businessLevel").asText());

        // The same bytes under a .csv name are refused, so the check goes by the file name.
        assertEquals("只支持Excel文件,这个憨批上传的是什么玩意", importFile("assets.csv", out.toByteArray()).path("message").asText());
    }

    @Test
    void exportedFileImportsBack() throws Exception {
        String tag = unique("exp");
        ok("POST", "/api/asset", Map.of("assetName", tag, "assetType", "database", "ownerId", 1,
                "assetUrl", "db.example.com:3306", "businessLevel", "important"));
        byte[] file = mockMvc.perform(get("/api/asset/export?keyword=" + tag).header("Authorization", "Bearer " + adminToken))
                .andReturn().getResponse().getContentAsByteArray();
        List<AssetExportVO> rows = EasyExcel.read(new ByteArrayInputStream(file)).head(AssetExportVO.class).sheet().doReadSync();
        assertEquals(1, rows.size());
        assertEquals("数据库", rows.get(0).getAssetType());
        assertEquals("重要", rows.get(0).getBusinessLevel());
        assertEquals("在用", rows.get(0).getStatus());

        JsonNode result = importFile("assets.xlsx", file);
        assertEquals(1, result.path("data").path("successCount").asInt(), result.toString());
        assertEquals(2, list(adminToken, "assetName=" + tag).path("total").asInt());
    }
}
