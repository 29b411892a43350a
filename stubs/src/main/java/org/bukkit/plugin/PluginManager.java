// Stand-in for the Paper server API (stubs/): only the members the plug-in calls.
package org.bukkit.plugin;

public interface PluginManager {
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    void disablePlugin(Plugin plugin);
}
