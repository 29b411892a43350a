/*
 * Exposes company rankings from a separately loaded plugin through a GET route, reaching that
 * plugin by reflection so no compile-time dependency on it is needed.
 */
package net.brarezo.webconsole.admin.modules;

import java.lang.reflect.Method;

import net.brarezo.webconsole.admin.AdminAuth;
import net.brarezo.webconsole.admin.AdminModule;
import net.brarezo.webconsole.server.HttpCtx;
import net.brarezo.webconsole.server.WebServer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Company module */
public class CompanyModule extends BaseAdminModule implements AdminModule {

    @Override public String getName() { return "Company"; }

    @Override
    public void register(WebServer app, AdminAuth auth) {

        app.get("/api/admin/company/rankings", ctx -> {
            Plugin p = Bukkit.getPluginManager().getPlugin("CompanyPlugin");
            if (p == null) { ctx.status(503).json(err("CompanyPlugin\u672a\u9023\u643a")); return; }
            try {
                // Looks up a public no-argument method by name on each request; a missing method,
                // a failure inside it or any other exception becomes a 500 carrying the exception
                // message.
                Method m = p.getClass().getMethod("getCompanyRankings");
                ctx.json(m.invoke(p));
            } catch (Exception e) { ctx.status(500).json(err(e.getMessage())); }
        });
    }
}
