// Stand-in for the Paper server API (stubs/): only the members the plug-in calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
