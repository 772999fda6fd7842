package com.github.velroto.utils;

import com.github.velroto.VitaLottery;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Collects one chat line from a single player, then unregisters itself; the callback runs on the
 * main thread.
 */
public class ChatInputHandler implements Listener {
    private final VitaLottery plugin;
    private final Player player;
    private final String prompt;
    private final Consumer<String> callback;
    private boolean handled = false;
    private BukkitTask timeoutTask;

    public ChatInputHandler(VitaLottery plugin, Player player, String prompt, Consumer<String> callback) {
        this.plugin = plugin;
        this.player = player;
        this.prompt = prompt;
        this.callback = callback;

        // Listen for chat input
        player.sendMessage(prompt);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Cancelar la entrada si el jugador no responde a tiempo
        timeoutTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!handled) {
                player.sendMessage(plugin.getConfigManager().getMessage("plugin.timeout-input"));
                cleanup();
                callback.accept(plugin.getConfigManager().getMessage("plugin.input-cancelled"));
            }
        }, 600L); // 30 segundos para responder
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        if (!e.getPlayer().equals(player)) return;

        // Every message from this player is hidden from public chat while the handler is
        // registered, even after an answer is taken.
        e.setCancelled(true);
        String input = e.getMessage();
        // The chat event is asynchronous, so the handled check, cleanup and the callback are moved
        // to the main thread, where the timeouts read and set the same flag.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (handled) return;

            handled = true;
            cleanup();
            callback.accept(input);
        });
    }

    private void cleanup() {
        HandlerList.unregisterAll(this);
        if (timeoutTask != null) timeoutTask.cancel();
    }

    /**
     * Replaces the reference to the constructor's timeout task without cancelling it, so both
     * timeouts may fire if no answer arrives.
     */
    public void setOnTimeout(Runnable action) {
        timeoutTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!handled) {
                handled = true;
                cleanup();
                Bukkit.getScheduler().runTask(plugin, action);
            }
        }, 600L); // 30 segundos
    }
}
