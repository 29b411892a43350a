/*
 * Lists online players with their position, state and balance, and sends an admin broadcast to
 * everyone. Both routes push their server work onto the main thread with the Bukkit scheduler; the
 * listing waits up to five seconds on a future for the snapshot, while the broadcast replies
 * without waiting for delivery.
 */
package net.brarezo.webconsole.admin.modules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;
import net.brarezo.webconsole.WebConsolePlugin;
import net.brarezo.webconsole.admin.AdminAuth;
import net.brarezo.webconsole.admin.AdminModule;
import net.brarezo.webconsole.server.HttpCtx;
import net.brarezo.webconsole.server.WebServer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Online module */
public class OnlineModule extends BaseAdminModule implements AdminModule {

    @Override public String getName() { return "Online"; }

    @Override
    public void register(WebServer app, AdminAuth auth) {

        app.get("/api/admin/online", ctx -> {
            CompletableFuture<List<Map<String,Object>>> f = new CompletableFuture<>();
            // Player data is read on the main thread, and the Vault provider is looked up once per
            // snapshot rather than once per player.
            Bukkit.getScheduler().runTask(WebConsolePlugin.getInstance(), () -> {
                Economy eco = getEconomy();
                List<Map<String,Object>> list = new ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    Map<String,Object> row = new LinkedHashMap<>();
                    row.put("name",      p.getName());
                    row.put("uuid",      p.getUniqueId().toString());
                    row.put("world",     p.getWorld().getName());
                    // Casting truncates toward zero, so an x of -3.7 is reported as -3.
                    row.put("x",         (int)p.getLocation().getX());
                    row.put("y",         (int)p.getLocation().getY());
                    row.put("z",         (int)p.getLocation().getZ());
                    row.put("gameMode",  p.getGameMode().name());
                    // Rounds health to one decimal: 17.46 becomes round(174.6) = 175, then 17.5.
                    row.put("health",    Math.round(p.getHealth() * 10) / 10.0);
                    row.put("ping",      p.getPing());
                    // Without Vault every balance reads 0.0 instead of failing the request.
                    row.put("balance",   eco != null ? eco.getBalance(p) : 0.0);
                    row.put("isOp",      p.isOp());
                    list.add(row);
                }
                f.complete(list);
            });
            ctx.json(f.get(5, TimeUnit.SECONDS));
        });

        app.post("/api/admin/online/broadcast", ctx -> {
            Map<String,Object> body = ctx.bodyAsClass(Map.class);
            String msg = (String)body.getOrDefault("message","");
            // Blank or missing messages are rejected with 400 before anything is scheduled or
            // logged.
            if (msg.isBlank()) { ctx.status(400).json(err("\u30e1\u30c3\u30bb\u30fc\u30b8\u304c\u7a7a\u3067\u3059")); return; }
            Bukkit.getScheduler().runTask(WebConsolePlugin.getInstance(), () ->
                Bukkit.broadcastMessage("\u00a76[\u7ba1\u7406\u8005] \u00a7f" + msg)
            );
            logAction(ctx, "broadcast", msg);
            ctx.json(ok("\u30d6\u30ed\u30fc\u30c9\u30ad\u30e3\u30b9\u30c8\u9001\u4fe1: " + msg));
        });
    }
}
