/*
 * Handles the login request: it reads username and password from the JSON body, works out the
 * client address, and passes all three to the auth service. A null token means failure and yields
 * 401; otherwise the token and its role are returned.
 */
package net.brarezo.webconsole.admin.modules;

import java.util.Map;

import net.brarezo.webconsole.admin.AdminAuth;
import net.brarezo.webconsole.admin.AdminModule;
import net.brarezo.webconsole.server.HttpCtx;
import net.brarezo.webconsole.server.WebServer;

/**
 * Login module - handles admin/owner authentication.
 */
public class LoginModule extends BaseAdminModule implements AdminModule {

    @Override public String getName() { return "Login"; }

    @Override
    public void register(WebServer app, AdminAuth auth) {

        // Login: returns token + role
        app.post("/api/admin/login", ctx -> {
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            // Missing credentials become empty strings rather than null before they reach the auth
            // service.
            String user = (String) body.getOrDefault("username", "");
            String pass = (String) body.getOrDefault("password", "");
            // Address precedence is X-Forwarded-For, then X-Real-IP, then the connection's remote
            // address, with "unknown" as the last fallback.
            String ip = ctx.header("X-Forwarded-For");
        if (ip == null) ip = ctx.header("X-Real-IP");
        if (ip == null) ip = ctx.remoteAddress();
        // X-Forwarded-For can be "IP1, IP2, ..." - take first
        if (ip != null && ip.contains(",")) ip = ip.split(",")[0].trim();
        if (ip == null) ip = "unknown";
            String token = auth.login(user, pass, ip);
            if (token == null) {
                ctx.status(401).json(Map.of("error", "\u8a8d\u8a3c\u5931\u6557"));
            } else {
                String role = auth.getRole(token);
                ctx.json(Map.of("token", token, "role", role));
            }
        });
    }
}
