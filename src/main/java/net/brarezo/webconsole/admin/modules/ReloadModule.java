/*
 * Exposes one admin POST route that re-reads the plugin's configuration, records the action with
 * logAction and replies with an ok message.
 */
package net.brarezo.webconsole.admin.modules;

import net.brarezo.webconsole.WebConsolePlugin;
import net.brarezo.webconsole.admin.AdminAuth;
import net.brarezo.webconsole.admin.AdminModule;
import net.brarezo.webconsole.server.WebServer;

/**
 * コンフィグリロードモジュール
 *
 * <ul>
 *   <li>POST /api/admin/reload  — config.yml をリロード</li>
 * </ul>
 */
public class ReloadModule extends BaseAdminModule implements AdminModule {

    @Override public String getName() { return "Reload"; }

    @Override
    public void register(WebServer app, AdminAuth auth) {

        // ── POST /api/admin/reload ────────────────────────────────
        app.post("/api/admin/reload", ctx -> {
            // Runs directly on the request thread, not through the scheduler.
            WebConsolePlugin.getInstance().reloadConfig();
            logAction(ctx, "reload", "config.yml");
            ctx.json(ok("config.yml を再読み込みしました"));
        });
    }
}
