// Stand-in for the Paper server API (stubs/): only the members the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

/** Static access to the running server; every call goes to the stand-in server. */
public final class Bukkit {

    /**
     * setServer overwrites this field on every call, unlike Paper, which throws when a server is
     * already set, so every call below goes to the server that last called setServer.
     */
    private static StandInServer server;

    private Bukkit() {}

    /** Set by the stand-in server when it starts. */
    public static void setServer(StandInServer s) { server = s; }

    public static PluginManager getPluginManager()       { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler()         { return server.getScheduler(); }
    public static ServicesManager getServicesManager()   { return server.getServicesManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static int getMaxPlayers()                    { return server.getMaxPlayers(); }
    public static String getVersion()                    { return server.getVersion(); }
    public static OfflinePlayer[] getOfflinePlayers()    { return server.getOfflinePlayers(); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static Player getPlayerExact(String name)     { return server.getPlayerExact(name); }
    public static BanList getBanList(BanList.Type type)  { return server.getBanList(type); }
    public static int broadcastMessage(String message)   { return server.broadcastMessage(message); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean hasWhitelist()                 { return server.hasWhitelist(); }
    public static void setWhitelist(boolean value)       { server.setWhitelist(value); }
    public static Set<OfflinePlayer> getWhitelistedPlayers() { return server.getWhitelistedPlayers(); }
}
