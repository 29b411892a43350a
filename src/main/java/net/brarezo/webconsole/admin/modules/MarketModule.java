/*
 * Exposes market prices from a separately loaded plugin through a GET route, calling its public
 * no-argument getPrices method by reflection and returning the result as JSON.
 */
package net.brarezo.webconsole.admin.modules;

import java.lang.reflect.Method;

import net.brarezo.webconsole.admin.AdminAuth;
import net.brarezo.webconsole.admin.AdminModule;
import net.brarezo.webconsole.server.HttpCtx;
import net.brarezo.webconsole.server.WebServer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Market module */
public class MarketModule extends BaseAdminModule implements AdminModule {

    @Override public String getName() { return "Market"; }

    @Override
    public void register(WebServer app, AdminAuth auth) {

        app.get("/api/admin/market/prices", ctx -> {
            Plugin p = Bukkit.getPluginManager().getPlugin("MarketPlugin");
            // Answers 503 when the plugin is not loaded; any lookup or invocation exception
            // becomes a 500 carrying the exception message.
            if (p == null) { ctx.status(503).json(err("MarketPlugin\u672a\u9023\u643a")); return; }
            try {
                Method m = p.getClass().getMethod("getPrices");
                ctx.json(m.invoke(p));
            } catch (Exception e) { ctx.status(500).json(err(e.getMessage())); }
        });
    }
}
