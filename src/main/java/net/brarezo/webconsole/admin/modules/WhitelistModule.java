/*
 * Registers admin routes that read the whitelist, switch it on or off, and add or remove players
 * by name. Each handler does its Bukkit work in a scheduler task on the server thread and passes
 * the result back through a CompletableFuture. The request thread waits up to 5 seconds for that
 * result before writing it as JSON. Add and remove reject a missing or blank player name with 400
 * before any task is queued. Toggle, add and remove call logAction from inside the task.
 */
package net.brarezo.webconsole.admin.modules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.brarezo.webconsole.WebConsolePlugin;
import net.brarezo.webconsole.admin.AdminAuth;
import net.brarezo.webconsole.admin.AdminModule;
import net.brarezo.webconsole.server.WebServer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * ホワイトリスト管理モジュール
 *
 * <ul>
 *   <li>GET  /api/admin/whitelist         — ホワイトリストとステータス取得</li>
 *   <li>POST /api/admin/whitelist/toggle  — ホワイトリストON/OFF切替</li>
 *   <li>POST /api/admin/whitelist/add     — プレイヤー追加 { player }</li>
 *   <li>POST /api/admin/whitelist/remove  — プレイヤー削除 { player }</li>
 * </ul>
 */
public class WhitelistModule extends BaseAdminModule implements AdminModule {

    @Override public String getName() { return "Whitelist"; }

    @Override
    public void register(WebServer app, AdminAuth auth) {

        // ── GET /api/admin/whitelist ──────────────────────────────
        app.get("/api/admin/whitelist", ctx -> {
            // Carries the result from the server thread back to this request handler.
            var f = new CompletableFuture<Map<String, Object>>();
            Bukkit.getScheduler().runTask(WebConsolePlugin.getInstance(), () -> {
                boolean enabled = Bukkit.hasWhitelist();
                List<Map<String, Object>> players = new ArrayList<>();
                for (OfflinePlayer p : Bukkit.getWhitelistedPlayers()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("name",   p.getName() != null ? p.getName() : "Unknown");
                    row.put("uuid",   p.getUniqueId().toString());
                    row.put("online", p.isOnline());
                    players.add(row);
                }
                // Natural String order, which is case-sensitive, so "Unknown" entries sort among
                // the other names.
                players.sort(Comparator.comparing(m -> (String) m.get("name")));
                f.complete(Map.of("enabled", enabled, "players", players));
            });
            // Blocks the request thread; if the task has not completed within 5 seconds, get
            // throws TimeoutException and no JSON is written here.
            ctx.json(f.get(5, TimeUnit.SECONDS));
        });

        // ── POST /api/admin/whitelist/toggle ──────────────────────
        app.post("/api/admin/whitelist/toggle", ctx -> {
            var f = new CompletableFuture<Map<String, Object>>();
            Bukkit.getScheduler().runTask(WebConsolePlugin.getInstance(), () -> {
                // Reading and flipping happen in the same task, so the new state comes from the
                // current value: an enabled whitelist becomes disabled and the reply is enabled
                // false.
                boolean newState = !Bukkit.hasWhitelist();
                Bukkit.setWhitelist(newState);
                logAction(ctx, "whitelist.toggle", newState ? "ON" : "OFF");
                f.complete(Map.of("enabled", newState));
            });
            ctx.json(f.get(5, TimeUnit.SECONDS));
        });

        // ── POST /api/admin/whitelist/add ─────────────────────────
        app.post("/api/admin/whitelist/add", ctx -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            String name = (String) body.get("player");
            if (name == null || name.isBlank()) {
                ctx.status(400).json(Map.of("error", "player が未指定")); return;
            }
            var f = new CompletableFuture<Map<String, Object>>();
            Bukkit.getScheduler().runTask(WebConsolePlugin.getInstance(), () -> {
                // Lookup by name lets a player who has never joined be whitelisted.
                OfflinePlayer op = Bukkit.getOfflinePlayer(name);
                op.setWhitelisted(true);
                logAction(ctx, "whitelist.add", name);
                // "ok" is sent as the string "true", not a boolean.
                f.complete(Map.of("ok", "true", "message", name + " をホワイトリストに追加しました"));
            });
            ctx.json(f.get(5, TimeUnit.SECONDS));
        });

        // ── POST /api/admin/whitelist/remove ─────────────────────
        app.post("/api/admin/whitelist/remove", ctx -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            String name = (String) body.get("player");
            if (name == null || name.isBlank()) {
                ctx.status(400).json(Map.of("error", "player が未指定")); return;
            }
            var f = new CompletableFuture<Map<String, Object>>();
            Bukkit.getScheduler().runTask(WebConsolePlugin.getInstance(), () -> {
                OfflinePlayer op = Bukkit.getOfflinePlayer(name);
                // Uses the same name lookup as add, so removal works for players who are not
                // online.
                op.setWhitelisted(false);
                logAction(ctx, "whitelist.remove", name);
                f.complete(Map.of("ok", "true", "message", name + " をホワイトリストから削除しました"));
            });
            ctx.json(f.get(5, TimeUnit.SECONDS));
        });
    }
}
