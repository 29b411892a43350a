/*
 * Answers GET /api/vault/balance/{player} from the Economy service registered with Bukkit's
 * services manager at the time of the request. With no such service the reply is 503 with an
 * error; otherwise it is a JSON object holding the player name as given and that provider's
 * balance.
 */
package net.brarezo.webconsole.bridge.impl;

import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.brarezo.webconsole.bridge.PluginBridge;
import net.brarezo.webconsole.server.WebServer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Vault ブリッジ: GET /api/vault/balance/{player} */
public class VaultBridge implements PluginBridge {

    @Override public String getPluginName() { return "Vault"; }
    @Override public String getApiPath()    { return "/api/vault"; }

    @Override
    public void registerRoutes(WebServer app, Plugin plugin) {

        app.get(getApiPath() + "/balance/{player}", ctx -> {
            // The lookup happens on each request, so a later change in the registered economy
            // takes effect; the test that disables Vault expects the 503 here.
            RegisteredServiceProvider<Economy> rsp =
                    Bukkit.getServicesManager().getRegistration(Economy.class);
            if (rsp == null) { ctx.status(503).json(Map.of("error", "Vault経済プラグイン未登録")); return; }
            // The path segment is echoed back unchanged and resolved with getOfflinePlayer, so the
            // player does not need to be online.
            String name = ctx.pathParam("player");
            ctx.json(Map.of("player", name,
                "balance", rsp.getProvider().getBalance(Bukkit.getOfflinePlayer(name))));
        });
    }
}
