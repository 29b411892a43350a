// Stand-in for the Paper server API (stubs/): only the members the plug-in calls.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
