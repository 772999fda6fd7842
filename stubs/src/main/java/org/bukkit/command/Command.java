// Stand-in for the Bukkit API 1.21 type of this name: only the members the plugin and bStats call.
package org.bukkit.command;

public abstract class Command {
    /**
     * The name is dropped, unlike Bukkit's Command.
     */
    protected Command(String name) {
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
