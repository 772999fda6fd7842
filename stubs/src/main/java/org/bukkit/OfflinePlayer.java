// Stand-in for the Bukkit API 1.21 type of this name: only the members the plugin and bStats call.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    boolean isOnline();

    Player getPlayer();

    boolean hasPlayedBefore();

    UUID getUniqueId();
}
