/*
 * Stand-in for the Sina Weibo service the share screen talks to (share.example). Not the real
 * service: a sign-in page that takes any non-empty account and password and hands out a token
 * through the app's redirect address, and a status post that checks the token and keeps each
 * posted text and picture so that the result can be seen (posts()).
 */
package stubserver;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WeiboStub {

    static final long EXPIRES_IN = 86400;

    /** token -> account */
    private static final Map<String, String> TOKENS = new HashMap<String, String>();
    private static final List<Map<String, String>> POSTS = new ArrayList<Map<String, String>>();

    static {
        StubServer.route("/weibo/authorize", WeiboStub::authorize);
        StubServer.route("/weibo/statuses", WeiboStub::status);
    }

    static void authorize(StubServer.Request req) throws IOException {
        String redirect = req.param("redirect_uri");
        String account = req.param("account");
        String password = req.param("password");
        if ("POST".equals(req.method) && redirect != null && account != null && !account.isEmpty()
                && password != null && !password.isEmpty()) {
            String token = UUID.randomUUID().toString();
            synchronized (WeiboStub.class) {
                TOKENS.put(token, account);
            }
            req.exchange.getResponseHeaders().set("Location", redirect + "#access_token=" + token
                    + "&expires_in=" + EXPIRES_IN + "&uid=" + URLEncoder.encode(account, "UTF-8"));
            req.reply(302, "text/plain", new byte[0]);
            return;
        }
        String error = "POST".equals(req.method) ? "<p>Enter your account and password.</p>" : "";
        req.reply(200, "text/html; charset=UTF-8", ("<html><body><h3>Sign in to Weibo</h3>" + error
                + "<form method=\"post\" action=\"/weibo/authorize\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + StubServer.esc(redirect) + "\"/>"
                + "<p>Account <input name=\"account\"/></p><p>Password <input type=\"password\" name=\"password\"/></p>"
                + "<p><input type=\"submit\" value=\"Sign in\"/></p></form></body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    static synchronized void status(StubServer.Request req) throws IOException {
        // A token stays in TOKENS for the whole run and its age is never checked, so it is still
        // accepted after the expires_in handed out at sign-in has passed, unlike Weibo, which
        // refuses an expired token.
        String account = TOKENS.get(String.valueOf(req.param("access_token")));
        String text = req.param("status");
        if (!"POST".equals(req.method)) {
            error(req, 405, 10021, "HTTP method is not supported");
        } else if (account == null) {
            error(req, 401, 21332, "invalid access token");
        } else if (text == null || text.trim().isEmpty()) {
            error(req, 400, 20008, "content is null");
        } else if (text.codePointCount(0, text.length()) > 140) {
            error(req, 400, 20012, "text too long, please input text less than 140 characters");
        } else {
            String pic = req.param("pic");
            Map<String, String> post = new LinkedHashMap<String, String>();
            post.put("id", String.valueOf(POSTS.size() + 1));
            post.put("account", account);
            post.put("text", text);
            post.put("pic_bytes", String.valueOf(pic == null ? 0 : Base64.getDecoder().decode(pic).length));
            POSTS.add(post);
            req.reply(200, "application/json; charset=UTF-8", ("{\"id\":" + post.get("id") + ",\"text\":\""
                    + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void error(StubServer.Request req, int code, int errorCode, String message) throws IOException {
        req.reply(code, "application/json; charset=UTF-8", ("{\"error_code\":" + errorCode + ",\"error\":\""
                + message + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** The statuses posted so far, oldest first: id, account, text, pic_bytes. */
    public static synchronized List<Map<String, String>> posts() {
        return new ArrayList<Map<String, String>>(POSTS);
    }
}
