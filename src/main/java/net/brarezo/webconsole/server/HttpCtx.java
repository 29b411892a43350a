package net.brarezo.webconsole.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One request as a route handler sees it. The reply status is 200 until {@link #status} sets it.
 */
public class HttpCtx {

    private final HttpExchange ex;
    private final Map<String, String> params;
    private int status = 200;

    public HttpCtx(HttpExchange ex) {
        this(ex, Map.of());
    }

    public HttpCtx(HttpExchange ex, Map<String, String> params) {
        this.ex     = ex;
        this.params = params;
    }

    /** The request header's first value, or null. */
    public String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    /** The URL-decoded query value, or null. */
    public String queryParam(String name) {
        String query = ex.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The value of a {name} segment of the route's path, or null. */
    public String pathParam(String name) {
        return params.get(name);
    }

    /** Reads the JSON request body; a bad or empty body throws. */
    public <T> T bodyAsClass(Class<T> type) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return WebServer.JSON.readValue(in, type);
        }
    }

    public HttpCtx status(int code) {
        this.status = code;
        return this;
    }

    public void json(Object obj) {
        WebServer.sendJson(ex, status, obj);
    }

    /** The client's IP address. */
    public String remoteAddress() {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }
}
