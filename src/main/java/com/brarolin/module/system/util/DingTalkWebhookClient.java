/*
 * Posts one Markdown message to a group robot webhook and checks the JSON reply, so a caller
 * either returns normally or gets an exception.
 */
package com.brarolin.module.system.util;

import cn.hutool.core.net.URLEncodeUtil;
import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import org.springframework.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 钉钉群机器人 Webhook：发送 Markdown 消息。
 * 配置了加签密钥时，在 URL 上追加 timestamp（毫秒）和 sign = URL编码(Base64(HmacSHA256(密钥, timestamp + "\n" + 密钥)))。
 * 网络异常以 hutool 的 IORuntimeException 抛出；钉钉返回 errcode 非 0 时抛出带 errmsg 的异常。
 */
public final class DingTalkWebhookClient {

    /**
     * Passed to hutool's timeout, which applies it to both connecting and reading.
     */
    private static final int TIMEOUT_MS = 5000;

    private DingTalkWebhookClient() {
    }

    public static void sendMarkdown(String webhookUrl, String secret, String title, String text) {
        String url = webhookUrl;
        if (StringUtils.hasText(secret)) {
            long timestamp = System.currentTimeMillis();
            // Uses & when the URL already has a query string; the timestamp sent must be the same
            // value that was signed.
            url += (url.contains("?") ? "&" : "?") + "timestamp=" + timestamp + "&sign=" + sign(timestamp, secret);
        }
        JSONObject body = new JSONObject()
                .set("msgtype", "markdown")
                .set("markdown", new JSONObject().set("title", title).set("text", text));
        String reply = HttpRequest.post(url)
                .body(body.toString(), "application/json;charset=UTF-8")
                .timeout(TIMEOUT_MS)
                .execute()
                .body();
        JSONObject result = JSONUtil.parseObj(reply);
        // A reply without errcode counts as -1 and fails too; when errmsg is missing, the whole
        // reply body becomes the message.
        if (result.getInt("errcode", -1) != 0) {
            throw new IllegalStateException("钉钉返回错误：" + result.getStr("errmsg", reply));
        }
    }

    private static String sign(long timestamp, String secret) {
        byte[] digest = new HMac(HmacAlgorithm.HmacSHA256, secret.getBytes(StandardCharsets.UTF_8))
                .digest(timestamp + "\n" + secret);
        // Base64 output can contain +, / and =, which encodeAll percent-encodes so the signature
        // survives as a query parameter.
        return URLEncodeUtil.encodeAll(Base64.getEncoder().encodeToString(digest));
    }
}
