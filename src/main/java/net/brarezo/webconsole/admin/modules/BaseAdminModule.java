/*
 * Shared helpers that admin modules extend: a lookup of the Vault economy provider, builders for
 * the two JSON reply shapes, and an action-logging call that tags each entry with the caller's
 * address.
 */
package net.brarezo.webconsole.admin.modules;

import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.brarezo.webconsole.admin.ActionLogger;
import net.brarezo.webconsole.server.HttpCtx;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Shared helpers for admin modules.
 */
public abstract class BaseAdminModule {

    protected Economy getEconomy() {
        RegisteredServiceProvider<Economy> rsp =
                Bukkit.getServicesManager().getRegistration(Economy.class);
        // Returns null when no economy provider is registered, so callers check for null and
        // answer 503 themselves.
        return rsp != null ? rsp.getProvider() : null;
    }

    protected Map<String, String> ok(String msg) {
        return Map.of("ok", "true", "message", msg);
    }

    protected Map<String, String> err(String msg) {
        return Map.of("error", msg);
    }

    protected void logAction(HttpCtx ctx, String action, String detail) {
        String ip = ctx.header("X-Real-IP");
        if (ip == null) ip = "web";
        ActionLogger.log(action, ip, detail);
    }
}
