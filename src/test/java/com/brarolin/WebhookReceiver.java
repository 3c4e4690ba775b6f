package com.brarolin;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 测试内的钉钉 Webhook 接收端：记下收到的 markdown 消息；给了密钥时校验签名，不符回 errcode 310000
 */
class WebhookReceiver implements AutoCloseable {

    record Message(String title, String text, boolean signed) {
    }

    /**
     * Written on the server's handler thread and read by the test thread, hence a copy-on-write
     * list.
     */
    final List<Message> messages = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final String secret;

    WebhookReceiver(String secret) throws IOException {
        this.secret = secret;
        // Port 0 lets the system pick a free port, and url() reads the actual one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/robot/send", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            JSONObject body = JSONUtil.parseObj(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // signed is recorded even when no secret is set, so tests can see whether the sender
            // signed.
            boolean signed = query != null && query.contains("sign=");
            String reply = "{\"errcode\":0,\"errmsg\":\"ok\"}";
            // With a secret, a bad or missing signature gets errcode 310000 inside an HTTP 200
            // reply and the message is dropped. Non-markdown messages are acknowledged but not
            // stored.
            if (secret != null && !signatureMatches(query)) {
                reply = "{\"errcode\":310000,\"errmsg\":\"sign not match\"}";
            } else if ("markdown".equals(body.getStr("msgtype"))) {
                JSONObject markdown = body.getJSONObject("markdown");
                messages.add(new Message(markdown.getStr("title"), markdown.getStr("text"), signed));
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/robot/send?access_token=test";
    }

    List<Message> titled(String prefix) {
        return messages.stream().filter(m -> m.title().startsWith(prefix)).toList();
    }

    /**
     * Takes timestamp and sign from the raw query, URL-decoding only sign, and compares it with
     * the Base64 of an HmacSHA256 keyed by the secret over timestamp, newline and secret. The
     * timestamp's age is not checked.
     */
    private boolean signatureMatches(String query) {
        String timestamp = null;
        String sign = null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("timestamp")) {
                timestamp = kv[1];
            } else if (kv[0].equals("sign")) {
                sign = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        if (timestamp == null || sign == null) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((timestamp + "\n" + secret).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(expected).equals(sign);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
