/*
 * Serves HTTP requests by calling a named public method on a plugin through reflection and sending
 * its result as JSON. It holds two route tables, one parsed from .yml files in the bridges
 * directory and one built by PluginAutoDiscoverer. reload must run before handleRaw can match
 * anything; it rebuilds the YAML table first, then the discovered table, minus any route whose
 * regex text equals a YAML route's. Each table is replaced by assigning a new unmodifiable list to
 * a volatile field, so a request thread iterates either the old list or the new one, never one
 * still being built. handleRaw tries YAML routes before discovered ones, and the first match wins.
 */
package net.brarezo.webconsole.bridge.dynamic;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brarezo.webconsole.server.WebServer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * 動的ブリッジルーター
 *
 * ルーティング優先順:
 *   1. YAML設定（admin が明示的に設定 = 最優先）
 *   2. 自動発見（PluginAutoDiscoverer がリロード時に生成）
 *
 * YAML書式:
 *   GET /api/economy/market|getToday
 *   POST /api/companies/{name}/order|placeOrder
 */
public class DynamicBridgeRouter {

    private final File         bridgesDir;
    private final Logger       log;
    private final PluginAutoDiscoverer discoverer;

    // YAML設定ルート（最優先）
    private volatile List<CompiledRoute> yamlRoutes  = new ArrayList<>();
    // 自動発見ルート（フォールバック）
    private volatile List<CompiledRoute> autoRoutes  = new ArrayList<>();

    /**
     * Accepts 'METHOD /path|callName' with optional spaces around the bar; the lazy non-whitespace
     * path stops at the bar and the call name is word characters only, e.g. 'POST
     * /api/companies/{name}/order|placeOrder' gives POST, /api/companies/{name}/order and
     * placeOrder.
     */
    private static final Pattern LINE_PATTERN =
        Pattern.compile("^(GET|POST|PUT|DELETE)\\s+(/\\S+?)\\s*[|]\\s*(\\w+)\\s*$");

    public DynamicBridgeRouter(File bridgesDir, Logger log) {
        this.bridgesDir  = bridgesDir;
        this.log         = log;
        this.discoverer  = new PluginAutoDiscoverer(log);
    }

    // ---------------------------------------------------------
    // リロード（YAMLと自動発見の両方を再構築）
    // ---------------------------------------------------------
    public ReloadResult reload() {
        List<String> yamlLoaded = reloadYaml();

        // 自動発見: YAMLと同じパスパターンのルートは除外して重複を防ぐ
        Set<String> yamlPatterns = new HashSet<>();
        // Compared by regex text only, ignoring HTTP method; since every placeholder compiles to
        // ([^/]+), /api/x/{id} from YAML also hides a discovered /api/x/{arg0}.
        for (CompiledRoute r : yamlRoutes) yamlPatterns.add(r.pathPattern().pattern());

        List<CompiledRoute> discovered = discoverer.discoverAll();
        List<CompiledRoute> filteredAuto = new ArrayList<>();
        for (CompiledRoute r : discovered) {
            if (!yamlPatterns.contains(r.pathPattern().pattern())) {
                filteredAuto.add(r);
            }
        }
        autoRoutes = Collections.unmodifiableList(filteredAuto);

        log.info("[DynBridge] YAML: " + yamlRoutes.size() + " / AUTO: " + autoRoutes.size());
        return new ReloadResult(yamlLoaded, autoRoutes.size());
    }

    private List<String> reloadYaml() {
        List<CompiledRoute> newRoutes = new ArrayList<>();
        List<String>        loaded    = new ArrayList<>();

        // When the directory had to be created, or listFiles returns null below, the method
        // returns before the swap, so the previous YAML table stays in place rather than being
        // cleared.
        if (!bridgesDir.exists()) { bridgesDir.mkdirs(); return loaded; }
        File[] files = bridgesDir.listFiles(f -> f.getName().endsWith(".yml"));
        if (files == null) return loaded;

        // Sorting by path makes route order, and so match priority across files, follow file name
        // order.
        Arrays.sort(files);
        for (File f : files) {
            try {
                List<CompiledRoute> parsed = parseYamlFile(f);
                newRoutes.addAll(parsed);
                if (!parsed.isEmpty()) {
                    // All routes of a file share its single plugin: value, so the first route's
                    // name labels the file, e.g. 'Foo(3routes)'.
                    loaded.add(parsed.get(0).pluginName() + "(" + parsed.size() + "routes)");
                } else {
                    // 有効なルートが0件 → 警告（サイレントスキップ防止）
                    log.warning("[DynBridge] ルートが0件: " + f.getName() +
                                " — 書式例: \"GET /api/xxx|methodName\"");
                }
            } catch (Exception e) {
                // A file without plugin: throws from parseYamlFile and contributes no routes;
                // later files still load.
                log.warning("[DynBridge] YAMLエラー " + f.getName() + ": " + e.getMessage());
            }
        }
        yamlRoutes = Collections.unmodifiableList(newRoutes);
        return loaded;
    }

    // ---------------------------------------------------------
    // リクエスト処理
    // ---------------------------------------------------------
    public boolean handleRaw(String path, String method, HttpExchange ex)
            throws Exception {
        // 1. YAML設定を優先
        for (CompiledRoute route : yamlRoutes) {
            // A true return means a response has already been sent, error responses included;
            // false leaves the exchange to the caller.
            if (dispatch(route, method, path, ex)) return true;
        }
        // 2. 自動発見
        for (CompiledRoute route : autoRoutes) {
            if (dispatch(route, method, path, ex)) return true;
        }
        return false;
    }

    private boolean dispatch(CompiledRoute route, String method,
                              String path, HttpExchange ex)
            throws Exception {
        // Compared exactly and case-sensitively, so a request method of 'get' never matches a GET
        // route.
        if (!route.method().equals(method)) return false;
        Matcher m = route.pathPattern().matcher(path);
        if (!m.matches()) return false;

        List<String> args = new ArrayList<>();
        // Captured segments become arguments in path order and paramNames is not consulted, e.g.
        // /api/companies/acme/order against ^/api/companies/([^/]+)/order$ yields ['acme'].
        for (int i = 1; i <= m.groupCount(); i++) args.add(m.group(i));

        // The plugin is looked up on every request, so a route still matches after its plugin is
        // disabled and then answers 503.
        Plugin plugin = Bukkit.getPluginManager().getPlugin(route.pluginName());
        if (plugin == null || !plugin.isEnabled()) {
            WebServer.sendJson(ex, 503, Map.of(
                "error",  "plugin_unavailable",
                "plugin", route.pluginName()
            ));
            return true;
        }

        try {
            Object result = invoke(plugin, route.callMethod(), args);
            // A null or void result is sent as an empty JSON array rather than null.
            WebServer.sendJson(ex, 200, result != null ? result : List.of());
        } catch (InvocationTargetException ite) {
            // プラグインメソッド内部例外
            Throwable cause = ite.getCause() != null ? ite.getCause() : ite;
            log.warning("[DynBridge] " + route.pluginName() + "." + route.callMethod()
                + "() → " + cause);
            WebServer.sendJson(ex, 500, Map.of(
                "error",   "method_error",
                "message", cause.getClass().getSimpleName() + ": " + cause.getMessage()
            ));
        } catch (NoSuchMethodException nme) {
            // メソッドが存在しない
            log.warning("[DynBridge] メソッド未発見: " + route.pluginName() + "." + route.callMethod() + "()");
            WebServer.sendJson(ex, 500, Map.of(
                "error",  "method_not_found",
                "method", route.callMethod(),
                "plugin", route.pluginName()
            ));
        } catch (Exception e) {
            // This path also covers NumberFormatException from convert, e.g. the segment 'abc' for
            // an int parameter.
            log.warning("[DynBridge] 予期しないエラー: " + e);
            // String.valueOf turns a null message into the text "null", because Map.of rejects
            // null values.
            WebServer.sendJson(ex, 500, Map.of("error", "unexpected", "message", String.valueOf(e.getMessage())));
        }
        return true;
    }

    // ---------------------------------------------------------
    // YAMLパース
    // ---------------------------------------------------------
    private List<CompiledRoute> parseYamlFile(File f) {
        // loadConfiguration does not throw on unreadable YAML; it yields an empty configuration,
        // which then fails the plugin: check below.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
        String pluginName = cfg.getString("plugin", "").trim();
        if (pluginName.isEmpty()) throw new IllegalArgumentException("plugin: が未設定");

        // A missing or non-list routes key gives an empty list, which reloadYaml reports as a
        // zero-route warning.
        List<String> lines = cfg.getStringList("routes");
        List<CompiledRoute> result = new ArrayList<>();

        for (String line : lines) {
            line = line.trim();
            if (line.isBlank() || line.startsWith("#")) continue;
            Matcher m = LINE_PATTERN.matcher(line);
            if (!m.matches()) {
                log.warning("[DynBridge] 書式エラー: " + line + " （例: \"GET /api/xxx|methodName\"）");
                continue;
            }

            String httpMethod  = m.group(1);
            String urlPath     = m.group(2).trim();
            String callMethod  = m.group(3).trim();

            List<String> paramNames = new ArrayList<>();
            // Each {name} becomes a group matching one non-empty segment, e.g.
            // /api/companies/{name}/order becomes ^/api/companies/([^/]+)/order$; literal text is
            // copied without quoting, so characters such as '.' keep their regex meaning.
            Pattern pp = Pattern.compile("\\{([^}]+)}");
            Matcher pm = pp.matcher(urlPath);
            StringBuffer sb = new StringBuffer("^");
            while (pm.find()) {
                paramNames.add(pm.group(1));
                pm.appendReplacement(sb, "([^/]+)");
            }
            pm.appendTail(sb);
            sb.append("$");

            result.add(new CompiledRoute(httpMethod, Pattern.compile(sb.toString()),
                    paramNames, pluginName, callMethod));
            log.info("[DynBridge] ✓ " + httpMethod + " " + urlPath + " → " + pluginName + "." + callMethod + "()");
        }
        return result;
    }

    // ---------------------------------------------------------
    // 汎用リフレクション呼び出し（YAML & 自動発見ルート共用）
    // ---------------------------------------------------------
    private Object invoke(Plugin plugin, String methodName, List<String> args) throws Exception {
        // getMethod and getMethods see only public methods, inherited ones included.
        Class<?> cls = plugin.getClass();
        if (args.isEmpty()) {
            return cls.getMethod(methodName).invoke(plugin);
        }
        Class<?>[] types = new Class[args.size()];
        Arrays.fill(types, String.class);
        try {
            // First tries an overload taking only Strings, the shape YAML routes are written
            // against.
            return cls.getMethod(methodName, types).invoke(plugin, args.toArray());
        } catch (NoSuchMethodException e) {
            // 自動発見ルートは Integer / int / Long / long 引数も持つ → 型を合わせて呼ぶ
            for (Method m : cls.getMethods()) {
                if (!m.getName().equals(methodName) || m.getParameterCount() != args.size()) continue;
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), m.getParameterTypes()[i]);
                }
                return m.invoke(plugin, values);
            }
            // With no overload of that arity, the no-argument overload is called without the path
            // values; if it is absent too, NoSuchMethodException reaches dispatch as
            // method_not_found.
            return cls.getMethod(methodName).invoke(plugin);
        }
    }

    private static Object convert(String value, Class<?> type) {
        // Decimal parsing, so '42' becomes 42 and '4x' throws NumberFormatException; any other
        // parameter type, String included, gets the raw text.
        if (type == int.class  || type == Integer.class) return Integer.valueOf(value);
        if (type == long.class || type == Long.class)    return Long.valueOf(value);
        return value;
    }

    /**
     * Reads the two volatile tables separately, so during a reload the sum can mix old and new
     * sizes.
     */
    public int getRouteCount()  { return yamlRoutes.size() + autoRoutes.size(); }
    public int getYamlCount()   { return yamlRoutes.size(); }
    public int getAutoCount()   { return autoRoutes.size(); }

    /** ルート一覧 */
    public List<String> getRouteDescriptions() {
        // Shows the compiled regex text, not the path as written, e.g. '[YAML] GET
        // ^/api/x/([^/]+)$ → Foo.getItem()'.
        List<String> desc = new ArrayList<>();
        for (CompiledRoute r : yamlRoutes) {
            desc.add("[YAML] " + r.method() + " " + r.pathPattern().pattern()
                + " → " + r.pluginName() + "." + r.callMethod() + "()");
        }
        for (CompiledRoute r : autoRoutes) {
            desc.add("[AUTO] " + r.method() + " " + r.pathPattern().pattern()
                + " → " + r.pluginName() + "." + r.callMethod() + "()");
        }
        return desc;
    }

    /**
     * yamlLoaded holds one 'plugin(Nroutes)' label per file that produced routes; autoCount is
     * counted after discovered routes that duplicate YAML paths were removed.
     */
    public record ReloadResult(List<String> yamlLoaded, int autoCount) {}
}
