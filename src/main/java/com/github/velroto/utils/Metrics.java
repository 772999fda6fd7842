package com.github.velroto.utils;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's bStats metrics; bStats does the work.
 */
public class Metrics extends org.bstats.bukkit.Metrics {
    /**
     * Adds nothing; the plugin and service id go straight to bStats.
     */
    public Metrics(JavaPlugin plugin, int serviceId) {
        super(plugin, serviceId);
    }
}
