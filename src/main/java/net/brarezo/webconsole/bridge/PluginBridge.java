/*
 * Contract for a bridge: the plugin name it needs, its API path, and how it registers routes.
 */
package net.brarezo.webconsole.bridge;

import net.brarezo.webconsole.server.WebServer;

import org.bukkit.plugin.Plugin;

/** プラグインブリッジインターフェース */
public interface PluginBridge {
    String getPluginName();
    String getApiPath();
    void   registerRoutes(WebServer app, Plugin plugin);
}
