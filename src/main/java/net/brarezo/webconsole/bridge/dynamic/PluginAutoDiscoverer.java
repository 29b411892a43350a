/*
 * Builds GET routes by reflecting over every enabled plugin that is not on a fixed skip list.
 * Qualifying public methods become paths of the form /api/<plugin slug>/<method
 * slug>/{arg0}/{arg1}. discoverAll runs discoverPlugin for each plugin, which filters methods with
 * isEligible and names them with the two slug helpers. Routes carry only the plugin and method
 * names, so DynamicBridgeRouter resolves the plugin and converts arguments again at request time.
 * Nothing is cached, and each call rescans every plugin.
 */
package net.brarezo.webconsole.bridge.dynamic;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * プラグインメソッド自動発見エンジン
 *
 * サーバーに存在する全プラグインのpublicメソッドを自動スキャンし、
 * REST APIエンドポイント（GET）としてルートを生成する。
 *
 * 条件:
 * - public かつ非static のメソッドのみ
 * - 名前が get / list / fetch で始まるもののみ
 * - 返値型は List / Map / Collection / String / 数値 / boolean 系のみ
 * - フレームワーク側（org.bukkit / java. 等）で宣言されたメソッドはスキップ
 * - 引数0〜2個のみ対応（String / Integer / int / Long / long）
 */
public class PluginAutoDiscoverer {

    // 対象外プラグイン（インフラ系はスキップ）
    private static final Set<String> SKIP_PLUGINS = new HashSet<>(Arrays.asList(
        "WebConsolePlugin",         // 自分自身
        "Vault", "VaultUnlockedContinued",
        "ProtocolLib", "WorldEdit", "FastAsyncWorldEdit",
        "WorldGuard", "LuckPerms", "PlaceholderAPI",
        "CMILib", "CMI", "EssentialsX", "EssentialsXChat", "EssentialsXSpawn",
        "ViaVersion", "ViaBackwards", "ViaRewind",
        "Multiverse-Core", "Multiverse-Portals", "Multiverse-Inventories",
        "CoreProtect", "DiscordSRV", "dynmap", "BlueMap",
        "TAB", "DecentHolograms", "HolographicDisplays", "Citizens",
        "Shopkeepers", "ShopGUIPlus", "AuctionHouse",
        "GriefPrevention", "DeluxeMenus", "Essentials",
        "JobsReborn"
    ));

    // 安全な返値型
    private static final Set<Class<?>> ALLOWED_RETURN = Set.of(
        List.class, Map.class, Collection.class,
        String.class, Integer.class, Long.class, Double.class, Float.class,
        Boolean.class, int.class, long.class, double.class, float.class, boolean.class
    );

    // 許可する引数型（String系とプリミティブのみ）
    private static final Set<Class<?>> ALLOWED_PARAM = Set.of(
        String.class, Integer.class, int.class, Long.class, long.class
    );

    // フレームワーク側のパッケージプレフィックス（スキップ）
    private static final Set<String> FRAMEWORK_PACKAGES = Set.of(
        "org.bukkit", "java.", "javax.", "com.google", "net.kyori"
    );

    // 自動登録対象のメソッド名プレフィックス
    private static final List<String> ELIGIBLE_PREFIXES = List.of("get", "list", "fetch");

    private final Logger log;

    public PluginAutoDiscoverer(Logger log) {
        this.log = log;
    }

    /**
     * サーバーの有効な全プラグイン（SKIP_PLUGINS以外）を自動スキャンしてルートを生成。
     *
     * @return 自動生成されたCompiledRouteのリスト
     */
    public List<CompiledRoute> discoverAll() {
        List<CompiledRoute> all = new ArrayList<>();

        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (!plugin.isEnabled()) continue;
            // Matched against the exact, case-sensitive plugin name.
            if (SKIP_PLUGINS.contains(plugin.getName())) continue;

            // Routes are added even if another plugin yields the same path, e.g. plugins named
            // FooPlugin and Foo both get slug foo; the router then serves whichever route comes
            // first.
            List<CompiledRoute> found = discoverPlugin(plugin);
            if (!found.isEmpty()) {
                log.info("[AutoDiscover] ✓ " + plugin.getName() + " → "
                    + found.size() + " エンドポイント自動生成");
            }
            all.addAll(found);
        }
        return all;
    }

    /** 1プラグインのメソッドをスキャン */
    private List<CompiledRoute> discoverPlugin(Plugin plugin) {
        // pluginToSlug drops a trailing 'Plugin', lowercases, and removes every hyphen, including
        // ones already in the name, e.g. Foo-Bar becomes foobar.
        String slug = pluginToSlug(plugin.getName());
        List<CompiledRoute> routes = new ArrayList<>();

        // getMethods includes inherited public methods, so base-class methods get through unless
        // their declaring class is in a framework package.
        for (Method method : plugin.getClass().getMethods()) {
            if (!isEligible(method)) continue;

            String methodSlug = methodToSlug(method.getName());
            Class<?>[] params = method.getParameterTypes();

            // URLパターン構築
            StringBuilder pathBuf = new StringBuilder("/api/" + slug + "/" + methodSlug);
            List<String> paramNames = new ArrayList<>();

            for (int i = 0; i < params.length; i++) {
                // The names arg0 and arg1 only follow parameter order; the router passes the
                // matched groups by position.
                String pname = "arg" + i;
                pathBuf.append("/{").append(pname).append("}");
                paramNames.add(pname);
            }

            String pathStr = pathBuf.toString();
            // e.g. ShopPlugin with getItemPrice(String) gives /api/shop/item-price/{arg0} and
            // ^/api/shop/item-price/([^/]+)$; two overloads with the same name and arity map to
            // the same regex.
            String regex = "^" + pathStr.replaceAll("\\{[^}]+}", "([^/]+)") + "$";

            routes.add(new CompiledRoute(
                "GET",
                Pattern.compile(regex),
                paramNames,
                plugin.getName(),
                method.getName()
            ));
        }
        return routes;
    }

    /** メソッドが自動登録対象かどうか判定 */
    private boolean isEligible(Method method) {
        // public & instance
        int mod = method.getModifiers();
        if (!Modifier.isPublic(mod) || Modifier.isStatic(mod)) return false;

        // フレームワーク側で宣言されたメソッドを除外（org.bukkit等）
        String declaringPkg = method.getDeclaringClass().getName();
        for (String pkg : FRAMEWORK_PACKAGES) {
            if (declaringPkg.startsWith(pkg)) return false;
        }

        // 名前: get/list/fetch のいずれかで始まる
        String name = method.getName();
        // A plain startsWith, e.g. listenerCount qualifies through 'list' and methodToSlug turns
        // it into ener-count.
        boolean hasPrefix = ELIGIBLE_PREFIXES.stream().anyMatch(name::startsWith);
        if (!hasPrefix) return false;
        // 名前が prefix のみの場合（"get" "list" "fetch" だけ）は無効
        // 例: get() / list() / fetch() → NG
        // 例: getData() / listCompanies() → OK
        if (ELIGIBLE_PREFIXES.contains(name)) return false;

        // 返値型チェック
        if (!isAllowedReturn(method.getReturnType())) return false;

        // 引数: 0〜2個、String/Integer/int/Long/longのみ
        Class<?>[] params = method.getParameterTypes();
        // Zero to two parameters, each of an allowed type, e.g. getItem(String, int) passes but
        // getItem(double) does not.
        if (params.length > 2) return false;
        for (Class<?> p : params) {
            if (!ALLOWED_PARAM.contains(p)) return false;
        }

        return true;
    }

    /** 安全な返値型チェック */
    private boolean isAllowedReturn(Class<?> type) {
        // Primitives pass only through this exact lookup, since isAssignableFrom between a
        // primitive and its wrapper is false.
        if (ALLOWED_RETURN.contains(type)) return true;
        // サブクラス・実装クラスも許可（ArrayList / HashMap 等）
        for (Class<?> allowed : ALLOWED_RETURN) {
            // Reference types also pass when they implement an allowed type, e.g. ArrayList
            // through List or a Set through Collection.
            if (allowed.isAssignableFrom(type)) return true;
        }
        return false;
    }

    /** プラグイン名 → URL slug (例: WebConsolePlugin → webconsole) */
    private String pluginToSlug(String pluginName) {
        // 末尾の "Plugin" を除去し、小文字化してハイフンを除く
        return pluginName
            .replaceAll("Plugin$", "")
            .replaceAll("([A-Z])", "-$1")
            .toLowerCase()
            .replaceAll("^-", "")
            .replaceAll("-", "");
    }

    /** メソッド名 → URL slug (例: getLogs → logs, listEvents → events) */
    private String methodToSlug(String methodName) {
        // "getXxx" / "listXxx" / "fetchXxx" の prefix を除去して slug 化
        String body = methodName;
        // Strips the first matching prefix only when something follows it, so a name equal to a
        // prefix keeps its whole text.
        for (String prefix : ELIGIBLE_PREFIXES) {
            if (methodName.startsWith(prefix) && methodName.length() > prefix.length()) {
                body = methodName.substring(prefix.length());
                break;
            }
        }
        // Each capital gets a leading hyphen, the result is lowercased, and one leading hyphen is
        // dropped: ItemPrice becomes item-price, and URLList becomes u-r-l-list; unlike
        // pluginToSlug, inner hyphens are kept.
        return body
            .replaceAll("([A-Z])", "-$1")
            .toLowerCase()
            .replaceAll("^-", "");
    }
}
