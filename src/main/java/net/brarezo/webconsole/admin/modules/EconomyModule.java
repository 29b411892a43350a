/*
 * Serves a balance leaderboard and three balance-changing endpoints backed by the Vault economy
 * provider, which is looked up per request. Each handler first checks that a provider exists and
 * answers 503 otherwise. The give, take and set handlers read a player name and amount from the
 * JSON body, resolve the name to an OfflinePlayer, change the balance, write an action log entry
 * and reply with a confirmation.
 */
package net.brarezo.webconsole.admin.modules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;
import net.brarezo.webconsole.admin.AdminAuth;
import net.brarezo.webconsole.admin.AdminModule;
import net.brarezo.webconsole.server.HttpCtx;
import net.brarezo.webconsole.server.WebServer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** Economy module */
public class EconomyModule extends BaseAdminModule implements AdminModule {

    @Override public String getName() { return "Economy"; }

    @Override
    public void register(WebServer app, AdminAuth auth) {

        // Balance ranking (from Vault)
        app.get("/api/admin/eco/top", ctx -> {
            // Defaults to 10 rows; a value that does not parse as an integer leaves the default in
            // place.
            int limit = 10;
            try { String l = ctx.queryParam("limit"); if (l != null) limit = Integer.parseInt(l); }
            catch (NumberFormatException ignored) {}
            Economy eco = getEconomy();
            if (eco == null) { ctx.status(503).json(err("Vault\u672a\u9023\u643a")); return; }
            // Keyed by UUID with putIfAbsent so a player listed more than once keeps only the
            // first entry; only players who have joined before and hold an account are ranked.
            Map<UUID, OfflinePlayer> seen = new LinkedHashMap<>();
            for (OfflinePlayer p : Bukkit.getOfflinePlayers()) {
                if (p.hasPlayedBefore() && eco.hasAccount(p)) {
                    seen.putIfAbsent(p.getUniqueId(), p);
                }
            }
            List<Map<String,Object>> list = new ArrayList<>();
            for (OfflinePlayer p : seen.values()) {
                Map<String,Object> row = new LinkedHashMap<>();
                row.put("rank",    0);
                row.put("name",    p.getName() != null ? p.getName() : "Unknown");
                row.put("balance", eco.getBalance(p));
                list.add(row);
            }
            // Sorts descending by balance; the rank stays a placeholder 0 until this order is
            // known.
            list.sort((a,b) -> Double.compare((Double)b.get("balance"), (Double)a.get("balance")));
            // Ranks follow the sorted balance order
            int rank = 1;
            for (Map<String,Object> row : list) row.put("rank", rank++);
            // Truncation happens after ranking, so ranks stay global: balances 50, 200 and 120 get
            // ranks 3, 1 and 2, and limit 2 returns the 200 and 120 rows.
            list = list.stream().limit(limit).collect(Collectors.toList());
            ctx.json(list);
        });

        app.post("/api/admin/eco/give", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            String name = (String) body.get("player");
            // A missing amount counts as 0; any JSON number is accepted and converted to double.
            double amount = ((Number) body.getOrDefault("amount", 0)).doubleValue();
            Economy eco = getEconomy();
            if (eco == null) { ctx.status(503).json(err("Vault\u672a\u9023\u643a")); return; }
            OfflinePlayer op = Bukkit.getOfflinePlayer(name);
            eco.depositPlayer(op, amount);
            logAction(ctx, "eco.give", name + " +" + amount);
            ctx.json(ok(name + " \u306b " + amount + " \u4ed8\u4e0e\u3057\u307e\u3057\u305f"));
        });

        app.post("/api/admin/eco/take", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            String name = (String) body.get("player");
            double amount = ((Number) body.getOrDefault("amount", 0)).doubleValue();
            Economy eco = getEconomy();
            if (eco == null) { ctx.status(503).json(err("Vault\u672a\u9023\u643a")); return; }
            OfflinePlayer op = Bukkit.getOfflinePlayer(name);
            eco.withdrawPlayer(op, amount);
            logAction(ctx, "eco.take", name + " -" + amount);
            ctx.json(ok(name + " \u304b\u3089 " + amount + " \u5fb4\u53ce\u3057\u307e\u3057\u305f"));
        });

        app.post("/api/admin/eco/set", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            String name = (String) body.get("player");
            double amount = ((Number) body.getOrDefault("amount", 0)).doubleValue();
            Economy eco = getEconomy();
            if (eco == null) { ctx.status(503).json(err("Vault\u672a\u9023\u643a")); return; }
            OfflinePlayer op = Bukkit.getOfflinePlayer(name);
            // Sets the balance by first bringing it to zero and then depositing the target: with
            // current 75 and amount 100 it withdraws 75, then deposits 100; with current -20 it
            // deposits 20 first.
            double current = eco.getBalance(op);
            if (current < 0) eco.depositPlayer(op, -current);
            else eco.withdrawPlayer(op, current);
            eco.depositPlayer(op, amount);
            logAction(ctx, "eco.set", name + " =" + amount);
            ctx.json(ok(name + " \u306e\u6b8b\u9ad8\u3092 " + amount + " \u306b\u8a2d\u5b9a\u3057\u307e\u3057\u305f"));
        });
    }
}
