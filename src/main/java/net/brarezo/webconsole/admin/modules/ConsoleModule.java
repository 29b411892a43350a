/*
 * Runs a server console command posted from the web panel, after refusing stop and restart. The
 * command is logged, then handed to the Bukkit scheduler so it executes on the main server thread;
 * the reply is sent at once and does not carry the command's output.
 */
package net.brarezo.webconsole.admin.modules;

import java.util.Map;

import net.brarezo.webconsole.WebConsolePlugin;
import net.brarezo.webconsole.admin.AdminAuth;
import net.brarezo.webconsole.admin.AdminModule;
import net.brarezo.webconsole.server.HttpCtx;
import net.brarezo.webconsole.server.WebServer;

import org.bukkit.Bukkit;

/** Console module */
public class ConsoleModule extends BaseAdminModule implements AdminModule {

    @Override public String getName() { return "Console"; }

    @Override
    public void register(WebServer app, AdminAuth auth) {

        app.post("/api/admin/console", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            String command = ((String) body.get("command")).trim();
            if (isDangerous(command)) {
                ctx.status(403).json(err("\u3053\u306e\u30b3\u30de\u30f3\u30c9\u306fWebConsole\u304b\u3089\u5b9f\u884c\u3067\u304d\u307e\u305b\u3093"));
                return;
            }
            logAction(ctx, "console", command);
            // Command dispatch must happen on the main thread, so runTask defers it to the next
            // server tick.
            Bukkit.getScheduler().runTask(WebConsolePlugin.getInstance(), () -> {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            });
            ctx.json(ok("\u5b9f\u884c: " + command));
        });
    }

    private boolean isDangerous(String cmd) {
        // Matches case-insensitively on the whole command or its first word: "Stop now" becomes
        // "stop now" and is blocked, while "stopwatch" passes.
        String lower = cmd.toLowerCase().trim();
        return lower.equals("stop") || lower.equals("restart")
            || lower.startsWith("stop ") || lower.startsWith("restart ");
    }
}
