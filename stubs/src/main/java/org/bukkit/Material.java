// Stand-in for the Bukkit API 1.21 type of this name: only the members the plugin and bStats call.
package org.bukkit;

/**
 * Other names make valueOf throw here, unlike Bukkit.
 */
public enum Material {
    PAPER, REDSTONE, EMERALD, GOLD_NUGGET, GOLD_INGOT, BOOK, CLOCK, LIME_DYE, LIME_TERRACOTTA, RED_TERRACOTTA,
    ARROW, BARRIER, PLAYER_HEAD, GRAY_STAINED_GLASS_PANE
}
