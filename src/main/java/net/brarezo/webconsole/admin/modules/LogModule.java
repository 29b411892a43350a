/*
 * Lets the panel read and prune the action log and the login records held by the auth service. The
 * read endpoints perform no role check of their own, while the three deletion endpoints each pull
 * the token from the Authorization header, look up its role, and answer 403 unless that role is
 * exactly "owner".
 */
package net.brarezo.webconsole.admin.modules;

import java.util.List;
import java.util.Map;

import net.brarezo.webconsole.admin.ActionLogger;
import net.brarezo.webconsole.admin.AdminAuth;
import net.brarezo.webconsole.admin.AdminModule;
import net.brarezo.webconsole.server.HttpCtx;
import net.brarezo.webconsole.server.WebServer;

/** Log module */
public class LogModule extends BaseAdminModule implements AdminModule {

    @Override public String getName() { return "Log"; }

    @Override
    public void register(WebServer app, AdminAuth auth) {

        // Log list
        app.get("/api/admin/logs", ctx -> {
            String limitStr = ctx.queryParam("limit");
            // Defaults to 200 entries; any parse failure keeps the default.
            int limit = 200;
            try { if (limitStr != null) limit = Integer.parseInt(limitStr); } catch (Exception ignored) {}
            ctx.json(ActionLogger.getRecent(limit));
        });
        app.get("/api/admin/login-logs", ctx -> ctx.json(auth.getLoginLogs()));
        app.get("/api/admin/fail-alerts", ctx -> ctx.json(auth.getFailAlerts()));
        app.post("/api/admin/logs/delete", ctx -> {
            String token = AdminAuth.extractToken(ctx.header("Authorization"));
            // The constant-first equals means a null role, as from an unknown token, simply fails
            // the check.
            if (!"owner".equals(auth.getRole(token))) { ctx.status(403).json(Map.of("error", "\u30aa\u30fc\u30ca\u30fc\u6a29\u9650\u304c\u5fc5\u8981\u3067\u3059")); return; }
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            Object ids = body.get("ids");
            Object id = body.get("id");
            int removed;
            // A list under "ids" takes precedence over a single "id", and the response reports how
            // many entries were removed.
            if (ids instanceof List<?> list) {
                @SuppressWarnings("unchecked")
                List<String> castList = (List<String>) list;
                removed = ActionLogger.deleteByIds(castList);
            } else if (id != null) {
                // A single id of any JSON type is turned into its string form, and the count is 1
                // or 0 depending on whether a matching entry was deleted.
                removed = ActionLogger.deleteById(String.valueOf(id)) ? 1 : 0;
            } else {
                ctx.status(400).json(Map.of("error", "id \u307e\u305f\u306f ids \u304c\u5fc5\u8981\u3067\u3059"));
                return;
            }
            ctx.json(Map.of("ok", "true", "removed", removed));
        });

        app.post("/api/admin/logs/clear", ctx -> {
            String token = AdminAuth.extractToken(ctx.header("Authorization"));
            if (!"owner".equals(auth.getRole(token))) {
                ctx.status(403).json(Map.of("error", "オーナー権限が必要です")); return;
            }
            ActionLogger.clearAll();
            ctx.json(Map.of("ok", "true", "message", "操作ログを削除しました"));
        });

        app.post("/api/admin/login-logs/clear", ctx -> {
            String token = AdminAuth.extractToken(ctx.header("Authorization"));
            if (!"owner".equals(auth.getRole(token))) {
                ctx.status(403).json(Map.of("error", "オーナー権限が必要です")); return;
            }
            auth.clearLoginLogs();
            ctx.json(Map.of("ok", "true", "message", "ログイン履歴を削除しました"));
        });

    }
}
