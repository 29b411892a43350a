/*
 * Runs the web console's HTTP server inside a Bukkit plugin. start() first collects routes from
 * the admin module registry, the bridge registry and the built-in set into an exact-match map and
 * an ordered regex list, and only then opens the socket. dispatch() sends each request through a
 * fixed order: CORS preflight, then the session gate for admin and debug-call paths, then exact
 * routes, then pattern routes, then the dynamic router for other /api/ paths, and finally static
 * files under publicHtml, where HTML pages get navigation injected. Built-in routes that read
 * server state run on the main server thread through the scheduler while the HTTP worker waits.
 */
package net.brarezo.webconsole.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;
import net.brarezo.webconsole.WebConsolePlugin;
import net.brarezo.webconsole.admin.AdminAuth;
import net.brarezo.webconsole.admin.AdminModuleRegistry;
import net.brarezo.webconsole.bridge.BridgeRegistry;
import net.brarezo.webconsole.bridge.dynamic.DynamicBridgeRouter;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class WebServer {

    /**
     * Handlers may throw any exception; dispatch catches it and answers with a 500 JSON body.
     */
    @FunctionalInterface
    public interface RouteHandler { void handle(HttpCtx ctx) throws Exception; }

    /**
     * One mapper is shared by the static sendJson and the error reply in dispatch.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    private final AdminAuth adminAuth;
    private final BridgeRegistry bridgeRegistry;
    private final AdminModuleRegistry adminModuleRegistry;
    private final DynamicBridgeRouter dynamicRouter;
    private final TabScanner tabScanner;
    private final NavInjector navInjector;
    private final File publicHtml;
    private final int port;
    private final Logger log;

    /**
     * Keys are "METHOD path", for example "GET /api/tabs". A second registration with the same key
     * replaces the earlier handler.
     */
    private final Map<String, RouteHandler> exactRoutes = new LinkedHashMap<>();
    /**
     * Checked in registration order, and the first route whose method and regex match wins.
     */
    private final List<PatternRoute> patternRoutes = new ArrayList<>();

    /**
     * Both fields stay null until start() runs, so stop() tests them before use.
     */
    private HttpServer server;
    private ExecutorService executor;

    public WebServer(BridgeRegistry bridgeRegistry, AdminModuleRegistry adminModuleRegistry,
                    AdminAuth adminAuth, DynamicBridgeRouter dynamicRouter,
                    TabScanner tabScanner, File publicHtml, int port) {
        this.adminAuth = adminAuth;
        this.bridgeRegistry = bridgeRegistry;
        this.adminModuleRegistry = adminModuleRegistry;
        this.dynamicRouter = dynamicRouter;
        this.tabScanner = tabScanner;
        this.navInjector = new NavInjector();
        this.publicHtml = publicHtml;
        this.port = port;
        // The plugin singleton must already exist when this object is constructed, or this line
        // fails.
        this.log = WebConsolePlugin.getInstance().getLogger();
    }

    // ---- Route登録 ----

    public void get(String path, RouteHandler h)    { addRoute("GET", path, h); }
    public void post(String path, RouteHandler h)   { addRoute("POST", path, h); }
    public void put(String path, RouteHandler h)    { addRoute("PUT", path, h); }
    public void delete(String path, RouteHandler h) { addRoute("DELETE", path, h); }

    /**
     * A path containing "{" becomes an anchored regex. For example, "/api/item/{id}/x" turns into
     * "^/api/item/([^/]+)/x$" with params ["id"]. Any other path is stored under its literal key.
     */
    private void addRoute(String method, String path, RouteHandler h) {
        if (path.contains("{")) {
            List<String> params = new ArrayList<>();
            Pattern paramPat = Pattern.compile("\\{([^}]+)}");
            Matcher pm = paramPat.matcher(path);
            StringBuffer sb = new StringBuffer("^");
            while (pm.find()) {
                params.add(pm.group(1));
                // The replacement text has no "$" or backslash, so it is inserted literally. Each
                // placeholder matches exactly one non-empty path segment.
                pm.appendReplacement(sb, "([^/]+)");
            }
            pm.appendTail(sb);
            sb.append("$");
            patternRoutes.add(new PatternRoute(method, Pattern.compile(sb.toString()), params, h));
        } else {
            exactRoutes.put(method + " " + path, h);
        }
        log.info("[WebServer] Route: " + method + " " + path);
    }

    // ---- 起動 ----

    public void start() throws IOException {
        // Registration runs before the server starts because the route map and list are not
        // synchronized and worker threads read them. Built-ins go last, so a built-in exact route
        // overrides a module route with the same key.
        adminModuleRegistry.registerAll(this);
        bridgeRegistry.registerAll(this);
        registerBuiltinRoutes();

        // A cached pool gives each concurrent request its own thread, which matters because some
        // handlers block for up to 5 seconds.
        executor = Executors.newCachedThreadPool();
        // The second argument is the socket backlog, the number of queued connections allowed.
        server = HttpServer.create(new InetSocketAddress(port), 50);
        server.setExecutor(executor);
        // A single root context sends every request, whatever its path, through dispatch.
        server.createContext("/", this::dispatch);
        server.start();

        log.info("[WebServer] 起動完了 port=" + port);
    }

    public void stop() {
        // Waits up to 1 second for open exchanges, then interrupts any worker still running.
        if (server != null) server.stop(1);
        if (executor != null) executor.shutdownNow();
    }

    // ---- ディスパッチ ----

    private void dispatch(HttpExchange ex) {
        try {
            // Only the path is used for routing; the query string is left for HttpCtx to read.
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();

            // CORS preflight
            if (method.equals("OPTIONS")) {
                ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
                ex.getResponseHeaders().set("Access-Control-Allow-Methods", "GET,POST,PUT,DELETE");
                ex.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type,Authorization");
                // A length of -1 sends 204 with no response body.
                ex.sendResponseHeaders(204, -1);
                ex.getResponseBody().close();
                return;
            }

            // /api/admin/ と /api/debug/call はセッション必須
            if ((path.startsWith("/api/admin/") && !path.equals("/api/admin/login")) || path.equals("/api/debug/call")) {
                String authHeader = ex.getRequestHeaders().getFirst("Authorization");
                String token = AdminAuth.extractToken(authHeader);
                AdminAuth auth = AdminAuth.getInstance();
                boolean valid = auth != null && token != null && auth.isValid(token);
                if (!valid) {
                    // The log shows only the header length and the first 8 token characters.
                    log.warning("[Auth] 401: " + path
                        + " | header=" + (authHeader != null ? "あり(len=" + authHeader.length() + ")" : "なし")
                        + " | token=" + (token != null ? token.substring(0, Math.min(8, token.length())) + "..." : "null")
                        + " | sessions=" + (auth != null ? auth.getSessionCount() : "auth=null"));
                    sendJson(ex, 401, Map.of("error", "unauthorized", "message", "ログインが必要です"));
                    return;
                }
            }

            // 完全一致ルート
            RouteHandler exact = exactRoutes.get(method + " " + path);
            if (exact != null) {
                exact.handle(new HttpCtx(ex));
                return;
            }

            // パターンルート
            for (PatternRoute pr : patternRoutes) {
                if (!pr.method().equals(method)) continue;
                Matcher m = pr.pattern().matcher(path);
                if (m.matches()) {
                    Map<String, String> params = new HashMap<>();
                    // Group i+1 is used because group 0 is the whole match. Params were collected
                    // in the same left-to-right order as the capture groups.
                    for (int i = 0; i < pr.params().size(); i++) {
                        params.put(pr.params().get(i), m.group(i + 1));
                    }
                    pr.handler().handle(new HttpCtx(ex, params));
                    return;
                }
            }

            // /api/ で未登録 → 動的ルーターへ
            if (path.startsWith("/api/")) {
                // This context is used only for the 404 reply when the dynamic router declines the
                // request.
                HttpCtx ctx = new HttpCtx(ex);
                boolean handled = dynamicRouter.handleRaw(path, method, ex);
                if (!handled) {
                    ctx.status(404).json(Map.of("error", "endpoint_not_found", "path", path, "routes", dynamicRouter.getRouteCount()));
                }
                return;
            }

            // 静的ファイル
            serveStatic(ex, path);

        } catch (Exception e) {
            // Timeouts from the scheduler waits also end up here. If the headers were already
            // sent, sendResponseHeaders throws and the IOException is swallowed.
            log.warning("[WebServer] エラー: " + e.getMessage());
            try {
                // String.valueOf turns a null message into "null", because Map.of rejects null
                // values.
                byte[] body = JSON.writeValueAsBytes(Map.of("error", String.valueOf(e.getMessage())));
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(500, body.length);
                ex.getResponseBody().write(body);
                ex.getResponseBody().close();
            } catch (IOException ignored) {}
        }
    }

    // ---- 組み込みルート ----

    private void registerBuiltinRoutes() {
        // セッション診断（認証なしでアクセス可能）
        get("/api/session-test", ctx -> {
            // This route lies outside /api/admin/, so it can be reached without a session. It
            // reports what the gate would decide for the same header.
            String authHeader = ctx.header("Authorization");
            String token = AdminAuth.extractToken(authHeader);
            AdminAuth authInst = AdminAuth.getInstance();
            boolean valid = authInst != null && token != null && authInst.isValid(token);
            ctx.json(Map.of(
                "hasAuthHeader", authHeader != null,
                "tokenLen", token != null ? token.length() : 0,
                "sessionValid", valid,
                "sessionCount", authInst != null ? authInst.getSessionCount() : -1,
                "authInstance", authInst != null ? System.identityHashCode(authInst) : -1
            ));
        });
        // ロール確認エンドポイント
        get("/api/admin/whoami", ctx -> {
            String authHeader = ctx.header("Authorization");
            String token = AdminAuth.extractToken(authHeader);
            // The gate has already accepted the token by this point. If getRole returns null,
            // Map.of throws and dispatch answers 500.
            String role = adminAuth.getRole(token);
            ctx.json(Map.of("role", role));
        });

        get("/api/tabs", ctx -> ctx.json(tabScanner.scan()));

        get("/api/system/info", ctx -> {
            // Bukkit calls are queued onto the main server thread. The HTTP worker waits up to 5
            // seconds, and a TimeoutException becomes a 500 in dispatch.
            CompletableFuture<Map<String, Object>> f = new CompletableFuture<>();
            Bukkit.getScheduler().runTask(WebConsolePlugin.getInstance(), () ->
                f.complete(Map.of(
                    "onlinePlayers", Bukkit.getOnlinePlayers().size(),
                    "maxPlayers",    Bukkit.getMaxPlayers(),
                    "version",       Bukkit.getVersion()
                )));
            ctx.json(f.get(5, TimeUnit.SECONDS));
        });

        get("/api/status", ctx -> {
            CompletableFuture<Map<String, Object>> f = new CompletableFuture<>();
            Bukkit.getScheduler().runTask(WebConsolePlugin.getInstance(), () -> {
                Map<String, Object> s = new LinkedHashMap<>();
                // A plugin counts as true only if it is both loaded and enabled.
                for (String n : List.of("MarketPlugin","CompanyPlugin","BankPlugin","RealEstatePlugin","JobsReborn")) {
                    Plugin p = Bukkit.getPluginManager().getPlugin(n);
                    s.put(n, p != null && p.isEnabled());
                }
                // Vault counts as true when any Economy service provider is registered.
                s.put("Vault", Bukkit.getServicesManager().getRegistration(Economy.class) != null);
                // Map.of has no fixed key order, but the inner LinkedHashMap keeps the list order.
                f.complete(Map.of("plugins", s, "dynamicRoutes", dynamicRouter.getRouteCount()));
            });
            ctx.json(f.get(5, TimeUnit.SECONDS));
        });

        // デバッグ用：プラグインのメソッド一覧を返す
        get("/api/debug", ctx -> {
            String pn = ctx.queryParam("plugin");
            if (pn == null) { ctx.json(Map.of("usage", "/api/debug?plugin=PluginName")); return; }
            Plugin p = Bukkit.getPluginManager().getPlugin(pn);
            if (p == null) { ctx.status(404).json(Map.of("error", "not found: " + pn)); return; }
            // Lists the public methods of the plugin class, including inherited ones, as
            // "ReturnType name(ParamTypes)". The filter keeps entries with " get" or " list" after
            // a space, so "String getName()" is kept.
            List<String> methods = Arrays.stream(p.getClass().getMethods())
                .map(m -> m.getReturnType().getSimpleName() + " " + m.getName() + "(" +
                    Arrays.stream(m.getParameterTypes()).map(Class::getSimpleName).collect(Collectors.joining(", ")) + ")")
                .filter(s -> s.contains(" get") || s.contains(" list"))
                .sorted().collect(Collectors.toList());
            ctx.json(Map.of("plugin", pn, "class", p.getClass().getName(), "methods", methods));
        });

        // デバッグ用：プラグインのメソッドを呼び出して結果を返す
        get("/api/debug/call", ctx -> {
            String pn = ctx.queryParam("plugin");
            String mn = ctx.queryParam("method");
            if (pn == null || mn == null) { ctx.json(Map.of("usage", "?plugin=X&method=Y")); return; }
            Plugin p = Bukkit.getPluginManager().getPlugin(pn);
            if (p == null) { ctx.status(404).json(Map.of("error", "not found: " + pn)); return; }
            // Only names starting with "get" or "list" go on to the reflection lookup.
            if (!(mn.startsWith("get") || mn.startsWith("list"))) {
                ctx.status(400).json(Map.of("error", "method not allowed: " + mn));
                return;
            }
            try {
                // getMethod finds only public methods with no parameters. A missing method throws
                // NoSuchMethodException, which the catch below reports as a 500.
                Method target = p.getClass().getMethod(mn);
                if (target.getReturnType() == void.class) {
                    ctx.status(400).json(Map.of("error", "method not allowed: " + mn));
                    return;
                }
                Object result = target.invoke(p);
                // A null result is replaced with the string "null" because Map.of rejects null
                // values.
                ctx.json(Map.of("ok", true, "result", result != null ? result : "null"));
            } catch (Exception e) {
                // When invoke fails, it wraps the thrown exception in InvocationTargetException;
                // getCause unwraps it so the report names the real exception.
                Throwable c = e.getCause() != null ? e.getCause() : e;
                ctx.status(500).json(Map.of("error", e.getClass().getSimpleName(),
                    "cause", c.getClass().getSimpleName() + ": " + c.getMessage()));
            }
        });
    }

    // ---- 静的ファイル配信 ----

    private void serveStatic(HttpExchange ex, String requestPath) throws IOException {
        // Removes every ".." and the leading slashes. For example, "/../a/b.html" becomes
        // "//a/b.html" and then "a/b.html", and "/" becomes "", which means index.html.
        String clean = requestPath.replaceAll("\\.\\.", "").replaceAll("^/+", "").trim();
        File file = resolveFile(clean);

        // A null result from resolveFile is answered the same way as a missing file: 404 with a
        // plain-text body.
        if (file == null || !file.exists()) {
            byte[] body = ("Not Found: " + requestPath).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, body.length);
            ex.getResponseBody().write(body);
            ex.getResponseBody().close();
            return;
        }

        String mime = guessMime(file.getName());
        byte[] content;

        // HTML is decoded as UTF-8 text so NavInjector can edit it with the current tab scan and
        // the request path. All other types are sent as raw bytes.
        if (mime.startsWith("text/html")) {
            String html = Files.readString(file.toPath());
            html = navInjector.inject(html, tabScanner.scan(), requestPath);
            content = html.getBytes(StandardCharsets.UTF_8);
        } else {
            content = Files.readAllBytes(file.toPath());
        }

        ex.getResponseHeaders().set("Content-Type", mime);
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        // The length comes from the final byte array, so HTML is measured after injection.
        ex.sendResponseHeaders(200, content.length);
        ex.getResponseBody().write(content);
        ex.getResponseBody().close();
    }

    private File resolveFile(String clean) throws IOException {
        // An empty path maps to the root index.html.
        if (clean.isEmpty()) {
            return new File(publicHtml, "index.html");
        }
        File candidate = new File(publicHtml, clean);
        // A directory maps to its index.html, whose existence the caller checks.
        if (candidate.isDirectory()) {
            return new File(candidate, "index.html");
        }
        // パストラバーサル防止
        Path base = publicHtml.toPath().toRealPath();
        Path target = candidate.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base)) return null;
        return candidate;
    }

    /**
     * The extension match is case-sensitive, so ".HTML" falls through to application/octet-stream.
     * Only HTML carries a charset.
     */
    private String guessMime(String f) {
        if (f.endsWith(".html") || f.endsWith(".htm")) return "text/html; charset=utf-8";
        if (f.endsWith(".css"))  return "text/css";
        if (f.endsWith(".js"))   return "application/javascript";
        if (f.endsWith(".json")) return "application/json";
        if (f.endsWith(".png"))  return "image/png";
        if (f.endsWith(".jpg") || f.endsWith(".jpeg")) return "image/jpeg";
        if (f.endsWith(".svg"))  return "image/svg+xml";
        if (f.endsWith(".ico"))  return "image/x-icon";
        return "application/octet-stream";
    }

    // ---- JSONレスポンス ----

    public static void sendJson(HttpExchange ex, int status, Object obj) {
        try {
            byte[] body = JSON.writeValueAsBytes(obj);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.getResponseBody().close();
        } catch (IOException ignored) {}
    }

    // ---- ルートレコード ----

    private record PatternRoute(String method, Pattern pattern, List<String> params, RouteHandler handler) {}
}
