/*
 * Registers admin HTTP routes for listing players and for kicking, banning and unbanning them by
 * name. The list handler reads offline player data on the request thread, joins it with Vault
 * economy balances from getEconomy, and returns JSON rows sorted by balance. The kick, ban and
 * unban handlers parse a JSON body, queue the Bukkit change with the scheduler's runTask so it
 * runs on the server thread, record it with logAction, and reply with ok at once, so the reply
 * does not wait for the change to happen.
 */
package net.brarezo.webconsole.admin.modules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;
import net.brarezo.webconsole.WebConsolePlugin;
import net.brarezo.webconsole.admin.AdminAuth;
import net.brarezo.webconsole.admin.AdminModule;
import net.brarezo.webconsole.server.WebServer;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * プレイヤー管理モジュール
 *
 * <ul>
 *   <li>GET  /api/admin/players           — 全プレイヤー一覧（残高・BAN状態付き）</li>
 *   <li>POST /api/admin/player/kick       — キック { player, reason }</li>
 *   <li>POST /api/admin/player/ban        — BAN { player, reason }</li>
 *   <li>POST /api/admin/player/unban      — BAN解除 { player }</li>
 * </ul>
 */
public class PlayerModule extends BaseAdminModule implements AdminModule {

    @Override public String getName() { return "Player"; }

    @Override
    public void register(WebServer app, AdminAuth auth) {

        // ── GET /api/admin/players ────────────────────────────────
        app.get("/api/admin/players", ctx -> {
            // Optional search text; null or blank means no filtering, otherwise it is matched
            // case-insensitively as a substring of the name, so q "ste" keeps "Steve".
            String q   = ctx.queryParam("q");
            // When no economy is available this is null and every row reports a balance of 0.0.
            Economy eco = getEconomy();

            // 過去にログインしたことのあるプレイヤーのみを対象にする
            Map<UUID, OfflinePlayer> seen = new LinkedHashMap<>();
            for (OfflinePlayer p : Bukkit.getOfflinePlayers()) {
                // putIfAbsent keeps the first entry per UUID, so a UUID returned twice still
                // yields one row.
                if (p.hasPlayedBefore()) seen.putIfAbsent(p.getUniqueId(), p);
            }

            List<Map<String, Object>> list = new ArrayList<>();
            for (OfflinePlayer p : seen.values()) {
                // Players with no known name appear as "Unknown", and the search filter is applied
                // to that text too.
                String name = p.getName() != null ? p.getName() : "Unknown";
                if (q != null && !q.isBlank()
                        && !name.toLowerCase().contains(q.toLowerCase())) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("uuid",    p.getUniqueId().toString());
                row.put("name",    name);
                row.put("online",  p.isOnline());
                // Players without an economy account still appear, with a balance of 0.0.
                row.put("balance", (eco != null && eco.hasAccount(p)) ? eco.getBalance(p) : 0.0);
                row.put("banned",  p.isBanned());
                list.add(row);
            }
            // b is compared before a, so the order is descending: balances 5.0, 20.0, 0.0 come out
            // as 20.0, 5.0, 0.0.
            list.sort((a, b) -> Double.compare((Double) b.get("balance"), (Double) a.get("balance")));
            ctx.json(list);
        });

        // ── POST /api/admin/player/kick ───────────────────────────
        app.post("/api/admin/player/kick", ctx -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            String name   = (String) body.get("player");
            // The default reason is used only when the key is absent from the body.
            String reason = (String) body.getOrDefault("reason", "管理者によるキック");

            // getPlayerExact finds only an online player with exactly this name; anyone else gets
            // 404.
            Player target = Bukkit.getPlayerExact(name);
            if (target == null) { ctx.status(404).json(err("オンラインではありません")); return; }

            // The kick runs later on the server thread, after this handler has already replied.
            Bukkit.getScheduler().runTask(WebConsolePlugin.getInstance(),
                    () -> target.kick(Component.text(reason)));
            logAction(ctx, "player.kick", name);
            ctx.json(ok(name + " をキックしました"));
        });

        // ── POST /api/admin/player/ban ────────────────────────────
        app.post("/api/admin/player/ban", ctx -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            String name   = (String) body.get("player");
            String reason = (String) body.getOrDefault("reason", "管理者によるBAN");

            // Banning and kicking share one task, so the kick happens after the ban entry exists.
            Bukkit.getScheduler().runTask(WebConsolePlugin.getInstance(), () -> {
                // オンライン・オフライン問わず BanList に登録
                Bukkit.getOfflinePlayer(name).banPlayer(reason, "WebConsole");
                Player online = Bukkit.getPlayerExact(name);
                // Only a player online when the task runs is kicked, with "[BAN] " before the
                // reason.
                if (online != null) online.kick(Component.text("[BAN] " + reason));
            });
            logAction(ctx, "player.ban", name);
            ctx.json(ok(name + " をBANしました"));
        });

        // ── POST /api/admin/player/unban ──────────────────────────
        app.post("/api/admin/player/unban", ctx -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            String name = (String) body.get("player");
            // The pardon is applied to the name-based ban list.
            Bukkit.getScheduler().runTask(WebConsolePlugin.getInstance(),
                    () -> Bukkit.getBanList(BanList.Type.NAME).pardon(name));
            logAction(ctx, "player.unban", name);
            ctx.json(ok(name + " のBANを解除しました"));
        });
    }
}
