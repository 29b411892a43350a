/*
 * Builds the admin HTTP API by registering the login routes first and then each module of a fixed
 * list on one WebServer, all sharing one AdminAuth. A module whose registration throws is logged
 * and skipped, so the rest still register and only modules that succeeded are recorded by name.
 * The module list is static and shared by every registry, while the recorded names belong to each
 * instance.
 */
package net.brarezo.webconsole.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.brarezo.webconsole.WebConsolePlugin;
import net.brarezo.webconsole.admin.modules.CompanyModule;
import net.brarezo.webconsole.admin.modules.ConsoleModule;
import net.brarezo.webconsole.admin.modules.EconomyModule;
import net.brarezo.webconsole.admin.modules.LogModule;
import net.brarezo.webconsole.admin.modules.LoginModule;
import net.brarezo.webconsole.admin.modules.MaintenanceModule;
import net.brarezo.webconsole.admin.modules.MarketModule;
import net.brarezo.webconsole.admin.modules.OnlineModule;
import net.brarezo.webconsole.admin.modules.PlayerModule;
import net.brarezo.webconsole.admin.modules.ReloadModule;
import net.brarezo.webconsole.admin.modules.ServerLogModule;
import net.brarezo.webconsole.admin.modules.WhitelistModule;
import net.brarezo.webconsole.server.WebServer;

/**
 * Registers all AdminModule implementations on the shared WebServer.
 */
public class AdminModuleRegistry {

    /**
     * The order of this list is the order of registration in registerAll.
     */
    private static final List<AdminModule> MODULES = List.of(
        new EconomyModule(),
        new PlayerModule(),
        new CompanyModule(),
        new MarketModule(),
        new ConsoleModule(),
        new LogModule(),
        new ReloadModule(),
        new ServerLogModule(),
        new OnlineModule(),
        new WhitelistModule(),
        new MaintenanceModule()
    );

    private final WebConsolePlugin plugin;
    private final AdminAuth        auth;
    private final Logger           log;
    /**
     * Filled only by registerAll, one name per module that registered without throwing.
     */
    private final List<String>     names = new ArrayList<>();

    public AdminModuleRegistry(WebConsolePlugin plugin, AdminAuth auth) {
        this.plugin = plugin;
        this.auth   = auth;
        this.log    = plugin.getLogger();
    }

    /**
     * Register the login module and all admin modules on the given WebServer.
     *
     * @param app  the WebServer to register routes on
     */
    public void registerAll(WebServer app) {
        // Login registration sits outside the try, so an exception here ends registerAll before
        // any module runs, and its name is never recorded.
        new LoginModule().register(app, auth);
        for (AdminModule m : MODULES) {
            try {
                m.register(app, auth);
                names.add(m.getName());
            } catch (Exception e) {
                log.warning("[AdminModule] " + m.getName() + " 登録失敗: " + e.getMessage());
            }
        }
        log.info("[AdminModule] 登録完了: " + names);
    }

    /** Returns names of registered modules */
    public List<String> getRegisteredNames() {
        // Returns an unmodifiable snapshot, so callers cannot change the recorded names.
        return List.copyOf(names);
    }
}
