// Stand-in server (stubs/), not the real Paper: a player, online or not.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.BanEntry;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** A player named in players.yml, or one that never played; the UUID comes from the name (offline mode). */
final class StandInPlayer implements Player {

    private static final World WORLD = () -> "world";

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean playedBefore;
    volatile boolean online;

    StandInPlayer(StandInServer server, String name, boolean playedBefore, boolean online) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.playedBefore = playedBefore;
        this.online = online;
    }

    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isBanned() { return server.isBanned(name); }
    @Override public void setWhitelisted(boolean value) { server.setWhitelisted(name, value); }
    @Override public BanEntry banPlayer(String reason, String source) { return server.ban(name, reason, source); }
    /**
     * World, location, game mode, health, ping and op status are fixed values here, while Paper
     * reports the live player's state.
     */
    @Override public World getWorld() { return WORLD; }
    @Override public Location getLocation() { return new Location(WORLD, 0.5, 64, 0.5); }
    @Override public GameMode getGameMode() { return GameMode.SURVIVAL; }
    @Override public double getHealth() { return 20.0; }
    @Override public int getPing() { return 0; }
    @Override public boolean isOp() { return false; }
    @Override public void kick(Component message) { server.kick(this, message); }
}
