package net.brarezo.webconsole.admin;

import net.brarezo.webconsole.server.WebServer;

/**
 * Each implementation adds its own HTTP routes when the registry calls register.
 */
public interface AdminModule {

    /**
     * Used in the registry's log and in getRegisteredNames.
     */
    String getName();

    /**
     * Register this module's HTTP API routes on the given WebServer.
     * @param server  the shared WebServer instance
     * @param auth    the shared AdminAuth instance
     */
    void register(WebServer server, AdminAuth auth);
}
