/*
 * 钉钉群机器人 Webhook 的本地替身（stand-in），不是钉钉本身：本机收不到真正的钉钉服务。
 * 用法：java stubs/DingTalkWebhookStub.java <端口> [加签密钥]
 * 接收 POST /robot/send?access_token=...，带密钥启动时校验 timestamp（一小时内）与
 * sign = URL编码(Base64(HmacSHA256(密钥, timestamp + "\n" + 密钥)))；校验消息体为 markdown 且标题、正文非空；
 * 打印每条消息，成功回 {"errcode":0,"errmsg":"ok"}，否则回非 0 的 errcode 和原因。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class DingTalkWebhookStub {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String secret = args.length > 1 ? args[1] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every path reaches the handler and access_token is never read, so any path and any token
        // are accepted here, whereas DingTalk serves only its robot send endpoint and rejects an
        // unknown access token.
        server.createContext("/", exchange -> handle(exchange, secret));
        server.start();
        System.out.println("DingTalk webhook stand-in on http://127.0.0.1:" + port + "/robot/send?access_token=local"
                + (secret != null ? " (signature required)" : ""));
    }

    private static void handle(HttpExchange exchange, String secret) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String error = "POST".equals(exchange.getRequestMethod()) ? null : "method must be POST";
        if (error == null && secret != null) {
            error = checkSign(query(exchange.getRequestURI().getRawQuery()), secret);
        }
        Map<String, String> message = new HashMap<>();
        if (error == null) {
            error = checkBody(body, message);
        }
        String reply;
        if (error == null) {
            System.out.println("==== " + message.get("title") + " ====\n" + message.get("text"));
            reply = "{\"errcode\":0,\"errmsg\":\"ok\"}";
        } else {
            System.out.println("refused: " + error);
            // Failures get errcode 401 or 400 here, while DingTalk reports a failed signature
            // check with errcode 310000, as the test receiver in this project does.
            reply = "{\"errcode\":" + (error.startsWith("sign") || error.startsWith("timestamp") ? 401 : 400)
                    + ",\"errmsg\":\"" + error + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String checkSign(Map<String, String> params, String secret) {
        String timestamp = params.get("timestamp");
        String sign = params.get("sign");
        if (timestamp == null || sign == null) {
            return "sign missing: timestamp and sign are required";
        }
        long age;
        try {
            age = Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp));
        } catch (NumberFormatException e) {
            return "timestamp invalid";
        }
        if (age > 3_600_000L) {
            return "timestamp expired";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((timestamp + "\n" + secret).getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(sign)) ? null : "sign not match";
        } catch (Exception e) {
            return "sign not match";
        }
    }

    /** 只读本机替身需要的字段：顶层 msgtype 及 markdown 对象里的 title、text */
    private static String checkBody(String body, Map<String, String> message) {
        try {
            String msgtype = stringField(body, "msgtype");
            int markdown = body.indexOf("\"markdown\"", body.indexOf("\"msgtype\"") + 10);
            // Only markdown is accepted here, while DingTalk robots also take text, link,
            // actionCard and feedCard messages.
            if (!"markdown".equals(msgtype) || markdown < 0) {
                return "msgtype must be markdown";
            }
            String inner = body.substring(markdown + 10);
            message.put("title", stringField(inner, "title"));
            message.put("text", stringField(inner, "text"));
        } catch (RuntimeException e) {
            return "body is not a markdown message: " + e.getMessage();
        }
        if (isBlank(message.get("title")) || isBlank(message.get("text"))) {
            return "markdown title and text are required";
        }
        return null;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** 找到 "name": "..." 并解码 JSON 字符串 */
    private static String stringField(String json, String name) {
        int key = json.indexOf("\"" + name + "\"");
        if (key < 0) {
            return null;
        }
        int i = json.indexOf(':', key) + 1;
        while (Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        if (json.charAt(i) != '"') {
            throw new IllegalArgumentException(name + " is not a string");
        }
        StringBuilder sb = new StringBuilder();
        for (i++; json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c == '\\') {
                char e = json.charAt(++i);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    default -> sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
