// Stand-in for the Paper server API (stubs/): only the members the plug-in calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    boolean hasPlayedBefore();
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    boolean isBanned();
    void setWhitelisted(boolean value);

    /** A default method in Paper; the stand-in's players override it. */
    default BanEntry banPlayer(String reason, String source) {
        throw new UnsupportedOperationException("banPlayer");
    }
}
