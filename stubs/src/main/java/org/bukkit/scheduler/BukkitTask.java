// Stand-in for the Paper server API (stubs/): only the members the plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
