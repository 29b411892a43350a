// Stand-in for the Paper server API (stubs/): only the members the plug-in calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;

public interface Player extends OfflinePlayer {
    World getWorld();
    Location getLocation();
    GameMode getGameMode();
    double getHealth();
    int getPing();
    boolean isOp();
    void kick(Component message);
}
