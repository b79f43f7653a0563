/*
 * Stand-in for the servers the app talks to (the *.example hosts, which stubs/hosts maps to
 * 127.0.0.1). It listens on 127.0.0.1:80, dispatches on the path alone, and answers each call from
 * the request, the files under stubs/server/data and the state it keeps in memory. The areas
 * register their paths in the static blocks of their classes, listed in AREAS.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {

    /** The classes whose static blocks register their paths. */
    static final String[] AREAS = {"UidStub", "PaperStub", "DownloadStub", "StandStub",
            "NewsStub", "TopicStub", "WeiboStub", "AccountStub", "UpdateStub"};

    public interface Handler {
        void handle(Request request) throws IOException;
    }

    private static final Map<String, Handler> ROUTES = new HashMap<String, Handler>();
    private static HttpServer server;

    public static File dataDir() {
        return new File(System.getProperty("stub.data", "stubs/server/data"));
    }

    public static synchronized void route(String path, Handler handler) {
        ROUTES.put(path, handler);
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        for (String area : AREAS) {
            try {
                Class.forName("stubserver." + area);
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        server = HttpServer.create(new InetSocketAddress(System.getProperty("stub.bind", "127.0.0.1"), 80), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::dispatch);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        try {
            Handler handler;
            synchronized (StubServer.class) {
                handler = ROUTES.get(request.path);
            }
            if (handler != null) {
                handler.handle(request);
            } else {
                request.reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            request.reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** One request: method, path, the query and form parameters (repeated keys kept), body. */
    public static class Request {
        public final HttpExchange exchange;
        public final String method;
        public final String path;
        public final byte[] body;
        public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            body = buf.toByteArray();
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String query) {
            if (query == null) {
                return;
            }
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        /** The first value of a parameter, or null. */
        public String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public void reply(int code, String contentType, byte[] data) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            }
        }

        public void xml(String xml) throws IOException {
            reply(200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** XML text escaping for attribute and element values. */
    public static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
