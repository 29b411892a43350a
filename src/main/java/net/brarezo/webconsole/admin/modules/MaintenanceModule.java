/*
 * Provides maintenance tools: repeating broadcast messages that can be listed, scheduled and
 * cancelled by id, and a kick of every online player. Scheduled tasks live in a static
 * synchronized map shared by all instances, keyed by id in insertion order. Work that touches
 * players runs on the main server thread through the Bukkit scheduler, and the kick endpoint waits
 * on a future for its result.
 */
package net.brarezo.webconsole.admin.modules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.brarezo.webconsole.WebConsolePlugin;
import net.brarezo.webconsole.admin.AdminAuth;
import net.brarezo.webconsole.admin.AdminModule;
import net.brarezo.webconsole.server.HttpCtx;
import net.brarezo.webconsole.server.WebServer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/** Maintenance module */
public class MaintenanceModule extends BaseAdminModule implements AdminModule {

    @Override public String getName() { return "Maintenance"; }

    /**
     * Only the cancel endpoint removes entries; rescheduling an id replaces its entry, and the
     * listing reports each task's cancelled flag.
     */
    private static final Map<String, BukkitTask> scheduledTasks = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public void register(WebServer app, AdminAuth auth) {

        // Scheduled maintenance task list
        app.get("/api/admin/maintenance/tasks", ctx -> {
            List<Map<String,Object>> list = new ArrayList<>();
            // Iterates over a copy because a synchronized map does not lock iteration of its entry
            // set against concurrent schedule or cancel requests.
            for (Map.Entry<String, BukkitTask> e : new ArrayList<>(scheduledTasks.entrySet())) {
                list.add(Map.of(
                    "id",      e.getKey(),
                    "taskId",  e.getValue().getTaskId(),
                    "cancelled",e.getValue().isCancelled()
                ));
            }
            ctx.json(list);
        });

        // Schedule a periodic broadcast message
        app.post("/api/admin/maintenance/schedule", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            // Without an id the key is "task-" plus the current epoch milliseconds; the interval
            // defaults to 30 minutes.
            String id      = (String) body.getOrDefault("id", "task-" + System.currentTimeMillis());
            String message = (String) body.getOrDefault("message", "");
            int intervalMin = ((Number) body.getOrDefault("intervalMin", 30)).intValue();
            if (message.isBlank()) { ctx.status(400).json(Map.of("error", "message \u304c\u7a7a\u3067\u3059")); return; }
            // Reusing an id stops the old timer before the new one overwrites its map entry, so
            // only one broadcast runs per id.
            if (scheduledTasks.containsKey(id)) scheduledTasks.get(id).cancel();
            // Converts minutes to server ticks at 20 per second: 30 minutes gives 36000 ticks,
            // used both as the first delay and the period, so the first broadcast arrives after
            // one full interval.
            long ticks = intervalMin * 60L * 20L;
            BukkitTask task = Bukkit.getScheduler().runTaskTimer(
                WebConsolePlugin.getInstance(),
                () -> Bukkit.broadcastMessage("\u00a7e[\u5b9a\u671f\u901a\u77e5] \u00a7f" + message),
                ticks, ticks
            );
            scheduledTasks.put(id, task);
            logAction(ctx, "maintenance.schedule", id + " " + intervalMin + "\u5206\u6bce: " + message);
            ctx.json(Map.of("ok", "true", "message", "\u5b9a\u671f\u30e1\u30c3\u30bb\u30fc\u30b8\u3092\u8a2d\u5b9a\u3057\u307e\u3057\u305f (ID: " + id + ", " + intervalMin + "\u5206\u6bce)"));
        });

        // Cancel task
        app.post("/api/admin/maintenance/cancel", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            String id = (String) body.get("id");
            // A missing id and an unknown id both answer 404.
            if (id == null || !scheduledTasks.containsKey(id)) {
                ctx.status(404).json(Map.of("error", "\u30bf\u30b9\u30af " + id + " \u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093")); return;
            }
            scheduledTasks.get(id).cancel();
            scheduledTasks.remove(id);
            logAction(ctx, "maintenance.cancel", id);
            ctx.json(Map.of("ok", "true", "message", "\u30bf\u30b9\u30af " + id + " \u3092\u30ad\u30e3\u30f3\u30bb\u30eb\u3057\u307e\u3057\u305f"));
        });

        // Kick all players (maintenance mode helper)
        app.post("/api/admin/maintenance/kickall", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            String reason = (String) body.getOrDefault("message", "\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9\u4e2d\u3067\u3059");
            CompletableFuture<Map<String,Object>> f = new CompletableFuture<>();
            Bukkit.getScheduler().runTask(WebConsolePlugin.getInstance(), () -> {
                // Counted before the loop so the reported number is the players online when the
                // task started.
                int count = Bukkit.getOnlinePlayers().size();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.kick(Component.text("\u00a7c[\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9] \u00a7f" + reason));
                }
                logAction(ctx, "maintenance.kickall", reason + " (" + count + "\u4eba)");
                f.complete(Map.of("ok", "true", "message", count + " \u4eba\u3092\u30ad\u30c3\u30af\u3057\u307e\u3057\u305f"));
            });
            // Blocks the request thread up to five seconds while waiting for the main-thread task
            // to complete the future.
            ctx.json(f.get(5, TimeUnit.SECONDS));
        });
    }
}
