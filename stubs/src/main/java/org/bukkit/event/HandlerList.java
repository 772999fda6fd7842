// Stand-in for the Bukkit API 1.21 type of this name: only the members the plugin and bStats call.
package org.bukkit.event;

import org.bukkit.Bukkit;

import standin.StandInServer;

public class HandlerList {
    public static void unregisterAll(Listener listener) {
        ((StandInServer) Bukkit.getServer()).unregisterEvents(listener);
    }
}
