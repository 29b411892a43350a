/*
 * Bukkit plugin entry point that creates its data folders and a default index page, builds the tab
 * scanner, bridge and admin components, and starts the HTTP server on the configured port. Bridge
 * auto-setup and route registration are scheduled for a later main-thread tick, and expired tokens
 * are purged on an async timer. Any failure while enabling is logged and the plugin is disabled.
 * The /webconsole command works on the same component fields to scan tabs, reload or list bridge
 * routes, reload config, and list bridges and admin modules. A static instance and two getters
 * expose the plugin, its scanner and its router to other code.
 */
package net.brarezo.webconsole;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.brarezo.webconsole.admin.ActionLogger;
import net.brarezo.webconsole.admin.AdminAuth;
import net.brarezo.webconsole.admin.AdminModuleRegistry;
import net.brarezo.webconsole.bridge.BridgeRegistry;
import net.brarezo.webconsole.bridge.dynamic.BridgeAutoLoader;
import net.brarezo.webconsole.bridge.dynamic.DynamicBridgeRouter;
import net.brarezo.webconsole.server.Tab;
import net.brarezo.webconsole.server.TabScanner;
import net.brarezo.webconsole.server.WebServer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * WebConsole — HTTP Web管理プラグイン。
 *
 * 起動時にやること:
 *   1. config.yml / public_html/ / bridges/ の準備
 *   2. TabScanner / BridgeRegistry / AdminAuth / AdminModuleRegistry の構築
 *   3. 1tick後に BridgeAutoLoader の自動設定と DynamicBridgeRouter のルート登録
 *   4. HTTP サーバーを開始
 */
public class WebConsolePlugin extends JavaPlugin {

    /**
     * Assigned as the first step of enablePlugin, so it stays set even if a later step fails;
     * getInstance returns null only before enabling starts.
     */
    private static WebConsolePlugin instance;

    /**
     * These fields are assigned one by one in enablePlugin, so if enabling throws partway the
     * later ones stay null.
     */
    private WebServer            webServer;
    private BridgeRegistry       bridgeRegistry;
    private AdminAuth            adminAuth;
    private AdminModuleRegistry  adminModuleRegistry;
    private DynamicBridgeRouter  dynamicBridgeRouter;
    private BridgeAutoLoader     bridgeAutoLoader;
    private TabScanner           tabScanner;

    @Override
    public void onEnable() {
        // Every Throwable from enablePlugin ends here, including the RuntimeException that wraps a
        // failed server start. It is logged by class name and message, its stack trace is printed,
        // and the plugin is disabled.
        try {
            enablePlugin();
        } catch (Throwable t) {
            getLogger().severe("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
            getLogger().severe("WebConsole の起動に失敗しました。");
            getLogger().severe("原因: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            getLogger().severe("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
            t.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Order matters: directories before the scanner and loaders that receive them, AdminAuth
     * before the module registry that is given it, and every component before the WebServer that
     * takes them all.
     */
    private void enablePlugin() {
        instance = this;

        // ── 1. config 準備 ────────────────────────────────────────
        saveDefaultConfig();
        File publicHtml = new File(getDataFolder(), "public_html");
        File bridgesDir = new File(getDataFolder(), "bridges");
        // Both directories are created only when missing, so existing user content is left alone.
        if (!publicHtml.exists()) publicHtml.mkdirs();
        if (!bridgesDir.exists()) bridgesDir.mkdirs();

        // index.html をリソースから展開（存在しない場合のみ）
        File indexFile = new File(publicHtml, "index.html");
        // The bundled page is copied only when index.html does not already exist, so an edited
        // page survives restarts; if the resource is absent, nothing is copied and nothing is
        // logged.
        if (!indexFile.exists()) {
            try (InputStream in = getResource("assets/index.html")) {
                if (in != null) {
                    Files.copy(in, indexFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                    getLogger().info("index.html を public_html/ に展開しました。");
                }
            } catch (IOException e) {
                getLogger().warning("index.html の展開に失敗: " + e.getMessage());
            }
        }

        // ── 2. コンポーネント初期化 ───────────────────────────────
        tabScanner          = new TabScanner(
            publicHtml,
            getConfig().getString("nav.root-label", "ホーム"),
            getConfig().getString("nav.root-icon",  "🏠")
        );

        bridgeRegistry      = new BridgeRegistry(this);
        // ActionLogger is initialised statically here, before AdminAuth and the module registry
        // are built.
        ActionLogger.init(this);
        adminAuth           = new AdminAuth(this);
        adminModuleRegistry = new AdminModuleRegistry(this, adminAuth);

        dynamicBridgeRouter = new DynamicBridgeRouter(bridgesDir, getLogger());

        bridgeAutoLoader    = new BridgeAutoLoader(bridgesDir, getLogger(), getClassLoader());

        // ── 3. YAML自動設定 + ルーター登録（メインスレッドで実行）──
        // 1tick遅らせてまとめて実行する
        getServer().getScheduler().runTask(this, () -> {
            try {
                // autoSetup returns the names of entries it newly configured, which are logged
                // only when there are any. reload then registers every route, and its result gives
                // the YAML count and the auto-scan count.
                List<String> newSetup = bridgeAutoLoader.autoSetup();
                if (!newSetup.isEmpty()) {
                    getLogger().info("[AutoLoader] 自動設定: " + newSetup);
                }
                // 全ルートを登録
                DynamicBridgeRouter.ReloadResult result = dynamicBridgeRouter.reload();
                getLogger().info("[DynBridge] YAML: " + result.yamlLoaded().size()
                    + " / 自動スキャン: " + result.autoCount() + " ルート");
            } catch (Throwable t) {
                // Catching Throwable keeps a bad bridge from stopping the task unlogged; the HTTP
                // server is already running by the time this tick executes.
                getLogger().warning("[DynBridge] スキャン中にエラー: " + t.getMessage());
                t.printStackTrace();
            }
        });

        // トークン自動期限切れ（10分ごと）
        getServer().getScheduler().runTaskTimerAsynchronously(
            this,
            adminAuth::purgeExpired,
            12_000L, 12_000L
        );

        // ── 4. HTTPサーバー起動 ───────────────────────────────────
        int port = getConfig().getInt("port", 8080);
        // The port defaults to 8080 when the key is missing and is fixed for this server instance.
        webServer = new WebServer(
            bridgeRegistry, adminModuleRegistry, adminAuth,
            dynamicBridgeRouter, tabScanner, publicHtml, port
        );
        try {
            webServer.start();
            getLogger().info("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
            getLogger().info("WebConsole 起動成功!");
            getLogger().info("URL → http://<サーバーIP>:" + port);
            getLogger().info("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        } catch (IOException e) {
            getLogger().severe("[WebConsole] 起動失敗: " + e.getMessage());
            // The message check only adds a hint about changing the port; the rethrown
            // RuntimeException lets onEnable's catch disable the plugin.
            if (e.getMessage() != null && e.getMessage().contains("Address already in use")) {
                getLogger().severe("ポート " + port + " が使用中です。config.yml の port を変更してください。");
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDisable() {
        // webServer is null when enabling failed before it was built, so stop is skipped then.
        if (webServer != null) webServer.stop();
        getLogger().info("WebConsole を停止しました。");
    }

    // ── コマンド ──────────────────────────────────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Returning false for any other command name lets Bukkit show its usage text.
        if (!cmd.getName().equalsIgnoreCase("webconsole")) return false;

        // With no arguments, the port is read again from config, so after /wc reload this can show
        // a value the running server was not started with.
        if (args.length == 0) {
            int port = getConfig().getInt("port", 8080);
            sender.sendMessage("§a[WebConsole] §fURL: §bhttp://<サーバーIP>:" + port);
            sender.sendMessage("§7  /wc scan          §f- HTMLサイト一覧");
            sender.sendMessage("§7  /wc bridge reload §f- ブリッジを再スキャン（再起動不要）");
            sender.sendMessage("§7  /wc bridge list   §f- 登録ルート一覧");
            sender.sendMessage("§7  /wc reload        §f- config.yml の再読み込み");
            return true;
        }

        // The subcommand is matched case-insensitively, and every branch falls through to the
        // final return true.
        switch (args[0].toLowerCase()) {

            // ── /wc scan ─────────────────────────────────────
            case "scan" -> {
                List<Tab> tabs = tabScanner.scan();
                sender.sendMessage("§a[WebConsole] §f検出: §e" + tabs.size() + " §fサイト");
                for (Tab t : tabs) {
                    // An empty path is the root tab and shows as "/"; otherwise it is wrapped in
                    // slashes, e.g. path "docs" becomes "/docs/".
                    String path = t.path().isEmpty() ? "/" : "/" + t.path() + "/";
                    sender.sendMessage("  §a" + t.icon() + " §f" + t.label()
                        + " §7→ §b" + path);
                }
            }

            // ── /wc bridge <reload|list> ──────────────────────
            case "bridge" -> {
                // A missing second argument prints usage and returns true, so Bukkit adds no
                // message of its own.
                if (args.length < 2) {
                    sender.sendMessage("§c使い方: /wc bridge [reload|list]");
                    return true;
                }
                switch (args[1].toLowerCase()) {
                    case "reload" -> {
                        sender.sendMessage("§a[WebConsole] §f再スキャン中...");
                        // Runs the same two steps in the same order as the startup task, but
                        // without its try/catch, so an exception here leaves the command handler.
                        var newSetup = bridgeAutoLoader.autoSetup();
                        if (!newSetup.isEmpty()) {
                            sender.sendMessage("§a  新規YAML設定: §e" + newSetup);
                        }
                        // 全ルートを再登録
                        dynamicBridgeRouter.reload();
                        sender.sendMessage("§a[WebConsole] §f完了 §7(再起動不要)");
                        // The three counts are read from the router after reload has replaced its
                        // routes.
                        sender.sendMessage("  §7YAML : §e" + dynamicBridgeRouter.getYamlCount() + " §fルート");
                        sender.sendMessage("  §7自動 : §e" + dynamicBridgeRouter.getAutoCount() + " §fルート");
                        sender.sendMessage("  §7合計 : §e" + dynamicBridgeRouter.getRouteCount() + " §fルート");
                    }
                    case "list" -> {
                        var descs = dynamicBridgeRouter.getRouteDescriptions();
                        // The built-in bridge names are printed after either branch, even when no
                        // dynamic routes exist.
                        if (descs.isEmpty()) {
                            sender.sendMessage("§e[WebConsole] §f登録済みルートはありません。");
                        } else {
                            sender.sendMessage("§a[WebConsole] §f登録ルート §7(" + descs.size() + " 件):");
                            descs.forEach(d -> sender.sendMessage("  §7" + d));
                        }
                        sender.sendMessage("§7ビルトイン: " + bridgeRegistry.getRegisteredNames());
                    }
                    default -> sender.sendMessage("§c使い方: /wc bridge [reload|list]");
                }
            }

            // ── /wc reload ────────────────────────────────────
            case "reload" -> {
                // Only the config is re-read; the port and the nav label and icon were already
                // passed to constructors at startup and are not refreshed here.
                reloadConfig();
                sender.sendMessage("§a[WebConsole] §fconfig.yml を再読み込みしました。");
            }

            // ── /wc bridges ───────────────────────────────────
            case "bridges" -> {
                // Reports the current counts without rescanning; use /wc bridge reload to refresh
                // them.
                sender.sendMessage("§a[WebConsole] §fビルトイン: "
                    + bridgeRegistry.getRegisteredNames());
                sender.sendMessage("§a[WebConsole] §f動的: YAML §e"
                    + dynamicBridgeRouter.getYamlCount() + " §f/ 自動 §e"
                    + dynamicBridgeRouter.getAutoCount() + " §fルート");
            }

            // ── /wc modules ───────────────────────────────────
            case "modules" -> {
                // Lists the names held by the admin module registry, one per line.
                sender.sendMessage("§a[WebConsole] §f管理モジュール:");
                adminModuleRegistry.getRegisteredNames()
                    .forEach(n -> sender.sendMessage("  §7- §f" + n));
            }

            // Unknown subcommands get the usage line and still return true.
            default -> sender.sendMessage(
                "§c使い方: /wc [scan|bridge|reload|bridges|modules]");
        }
        return true;
    }

    // ── 外部API ──────────────────────────────────────────────────

    public static WebConsolePlugin getInstance() { return instance; }

    /**
     * Both return null until enablePlugin has reached the assignment of that component.
     */
    public TabScanner           getTabScanner()           { return tabScanner; }
    public DynamicBridgeRouter  getDynamicBridgeRouter()  { return dynamicBridgeRouter; }
}
