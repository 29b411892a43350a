/*
 * Registers web server routes for a fixed list of built-in plugin bridges. registerAll looks up
 * each bridge's target plugin by name and calls registerRoutes only when that plugin is loaded and
 * enabled. A bridge that throws is logged and skipped. Only bridges that registered without error
 * are kept for getRegisteredNames, which returns an immutable copy.
 */
package net.brarezo.webconsole.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.brarezo.webconsole.WebConsolePlugin;
import net.brarezo.webconsole.bridge.impl.JobsBridge;
import net.brarezo.webconsole.bridge.impl.VaultBridge;
import net.brarezo.webconsole.server.WebServer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** プラグインブリッジ一括登録 */
public class BridgeRegistry {

    private static final List<PluginBridge> BUILTINS = List.of(
        new VaultBridge(),
        new JobsBridge()
        // プラグインを追加する場合はここに追記
    );

    private final Logger       log;
    private final List<String> names = new ArrayList<>();

    public BridgeRegistry(WebConsolePlugin plugin) {
        this.log = plugin.getLogger();
    }

    public void registerAll(WebServer app) {
        for (PluginBridge b : BUILTINS) {
            Plugin target = Bukkit.getPluginManager().getPlugin(b.getPluginName());
            if (target != null && target.isEnabled()) {
                try {
                    b.registerRoutes(app, target);
                    // Recorded only after registerRoutes returns normally, so a bridge that failed
                    // partway is not listed.
                    names.add(b.getPluginName());
                    log.info("[Bridge] ✓ " + b.getPluginName());
                } catch (Exception e) {
                    log.warning("[Bridge] ✗ " + b.getPluginName() + ": " + e.getMessage());
                }
            } else {
                log.info("[Bridge] スキップ: " + b.getPluginName());
            }
        }
    }

    public List<String> getRegisteredNames() { return List.copyOf(names); }
}
