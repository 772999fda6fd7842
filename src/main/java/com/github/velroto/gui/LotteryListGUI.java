/*
 * Shows a 54-slot chest menu that lists active lotteries as player heads, and hands a clicked
 * lottery on to LotteryNumbersGUI. open() registers the instance as a listener, paints a border of
 * placeholder panes, and reads the active lottery names off the main thread before filling the
 * inner slots back on the main thread. Each head is first built with placeholder lore and is later
 * rebuilt after a second background lookup of the creator and the sold count. The gui field is
 * shared state: cleanup() nulls it when the viewer closes the menu, and the scheduled callbacks
 * check it before drawing.
 */
package com.github.velroto.gui;

import com.github.velroto.VitaLottery;
import com.github.velroto.managers.LotteryManager;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class LotteryListGUI implements Listener {
    private final VitaLottery plugin;
    private final Player viewer;

    /**
     * Becomes null once cleanup() runs, which is how the asynchronous callbacks tell that the menu
     * is gone.
     */
    private Inventory gui;
    /**
     * Guards open() so a repeated call does not register the same listener twice; cleanup() resets
     * it after unregistering.
     */
    private boolean registered = false;

    public LotteryListGUI(VitaLottery plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.gui = Bukkit.createInventory(null, 54, plugin.getConfigManager().getMessage("gui.list.title"));
    }

    public void open() {
        if (!registered) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            registered = true;
        }
        setupLoadingInventory();
        loadLotteriesAsync();
    }

    private void setupLoadingInventory() {
        gui.clear();
        viewer.openInventory(gui);

        ItemStack loadingItem = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = loadingItem.getItemMeta();
        meta.setDisplayName(plugin.getConfigManager().getMessage("plugin.error-searching-lotteries"));
        loadingItem.setItemMeta(meta);

        // Rellenar solo el borde del inventario
        for (int i = 0; i < gui.getSize(); i++) {
            // Border slots are the top row (0-8), the bottom row (45-53), and columns 0 and 8,
            // such as slots 9, 17, 18 and 26; the 28 inner slots are left for lottery heads.
            if (i < 9 || i > 44 || (i % 9 == 0) || (i % 9 == 8)) {
                gui.setItem(i, loadingItem);
            }
        }
    }

    private void loadLotteriesAsync() {
        // getActiveLotteries runs on an async thread, and every touch of the inventory or the
        // player is handed back to the main thread with runTask.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                List<String> lotteries = plugin.getLotteryManager().getActiveLotteries();

                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The viewer may have closed the menu or logged out while the lookup ran, and
                    // then nothing is drawn.
                    if (gui == null || !viewer.isOnline()) {
                        return;
                    }

                    if (lotteries.isEmpty()) {
                        viewer.closeInventory();
                        viewer.sendMessage(plugin.getConfigManager().getMessage("lottery.none-active"));
                        return;
                    }

                    // Limpiar los slots de la zona de items pero no todo el inventario
                    for (int i = 10; i <= 43; i++) {
                        if (i % 9 != 0 && i % 9 != 8) {
                            gui.clear(i);
                        }
                    }

                    // Heads fill columns 1-7 of rows 1-4. After slot 16 the counter reaches 17,
                    // which is in column 8, so it jumps to 19. After 43 it jumps to 46 and the
                    // next pass breaks, which caps the list at 28 lotteries.
                    int slot = 10;
                    for (String lotteryName : lotteries) {
                        if (slot > 43) break;

                        LotteryManager.LotteryData data = plugin.getLotteryManager().getLottery(lotteryName);
                        // A name whose data is gone is skipped without using a slot.
                        if (data != null) {
                            gui.setItem(slot, createLotteryItem(lotteryName, data));
                            slot++;

                            // Saltar las columnas del borde
                            if (slot % 9 == 8) {
                                slot += 2;
                            }
                        }
                    }
                });

            } catch (Exception e) {
                // Any failure in the lookup closes the menu and tells the viewer, again on the
                // main thread.
                plugin.getLogger().severe("Error loading lotteries: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (viewer.isOnline()) {
                        viewer.closeInventory();
                        viewer.sendMessage(plugin.getConfigManager().getMessage("plugin.error-loading-lotteries"));
                    }
                });
            }
        });
    }

    private ItemStack createLotteryItem(String name, LotteryManager.LotteryData data) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();

        // The '§e' prefix is what onClick strips to get back the lottery name and what
        // updateItemInGUI matches on, so the two must stay in step.
        meta.setDisplayName("§e" + name);
        // The lore starts with placeholders for the creator and the bought count. The total is the
        // size of the number range, so numbers 1 to 100 give 100.
        meta.setLore(plugin.getConfigManager().getMessages("gui.list.item.lore",
                "{creator}", "Loading...",
                "{time-left}", formatTimeRemaining(data.creationTime(), data.timeToEnd()),
                "{price}", String.format("%.2f", data.valuePerNumber()),
                "{bought}", "0",
                "{total}", String.valueOf(data.maxNumber() - data.minNumber() + 1)));

        item.setItemMeta(meta);

        // The refresh is only scheduled here. Its main-thread part runs on a later tick, after the
        // caller has put this item into its slot.
        loadItemDetailsAsync(item, name, data);

        return item;
    }

    private void loadItemDetailsAsync(ItemStack item, String name, LotteryManager.LotteryData data) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // The creator lookup and the sold count are done off the main thread; only the
                // finished values are carried into the runTask lambda.
                OfflinePlayer creator = Bukkit.getOfflinePlayer(data.creatorId());
                String creatorName = creator.getName() != null ? creator.getName() : "Desconocido";
                String timeLeft = formatTimeRemaining(data.creationTime(), data.timeToEnd());

                int bought = plugin.getLotteryManager().getSoldNumbersCount(name);
                int total = (data.maxNumber() - data.minNumber()) + 1;

                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (gui == null) return;

                    // A fresh SkullMeta replaces the placeholder meta. The creator's head is set
                    // only for a creator the server has seen before; otherwise the default head
                    // stays.
                    SkullMeta meta = (SkullMeta) Bukkit.getItemFactory().getItemMeta(Material.PLAYER_HEAD);
                    meta.setDisplayName("§e" + name);

                    if (creator.hasPlayedBefore()) {
                        meta.setOwningPlayer(creator);
                    }

                    meta.setLore(plugin.getConfigManager().getMessages("gui.list.item.lore",
                            "{creator}", creatorName,
                            "{time-left}", timeLeft,
                            "{price}", String.format("%.2f", data.valuePerNumber()),
                            "{bought}", String.valueOf(bought),
                            "{total}", String.valueOf(total)));

                    item.setItemMeta(meta);
                    updateItemInGUI(item);
                });
            } catch (Exception e) {
                plugin.getLogger().warning("Error, loading details for " + name + ": " + e.getMessage());
            }
        });
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Only clicks in this menu by its own viewer are handled, and all others pass untouched.
        if (e.getInventory() == null || !e.getInventory().equals(gui) || !e.getWhoClicked().equals(viewer)) {
            return;
        }

        // Every click inside the menu is cancelled so no item can be taken out, the border panes
        // included.
        e.setCancelled(true);
        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType() != Material.PLAYER_HEAD) return;

        // Raw slots at or above 54 belong to the viewer's own inventory below the menu.
        if (e.getRawSlot() >= gui.getSize()) return;

        String displayName = clicked.getItemMeta().getDisplayName();
        if (displayName == null) return;

        String lotteryName = displayName.replace("§e", "");

        // Cerrar el inventario actual y abrir el GUI de números
        viewer.closeInventory();
        // Closing fires onClose, which unregisters this listener. The numbers menu is opened two
        // ticks later so that it does not open while that close is still being handled.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            LotteryNumbersGUI numbersGUI = new LotteryNumbersGUI(plugin, viewer, lotteryName);
            numbersGUI.open();
        }, 2L);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if (e.getInventory().equals(gui) && e.getPlayer().equals(viewer)) {
            cleanup();
        }
    }

    /**
     * Also called from onClose; after it runs, pending callbacks see a null gui and stop.
     */
    public void cleanup() {
        HandlerList.unregisterAll(this);
        this.registered = false;
        this.gui = null;
    }

    private String formatTimeRemaining(LocalDateTime creationTime, Duration duration) {
        // Remaining time is the lottery's length minus the time since creation. A 2h lottery
        // created 30m15s ago leaves 1h29m45s, shown as '§a1h 29m 45s'; 4m5s would show as '§a4m
        // 5s'.
        Duration remaining = duration.minus(Duration.between(creationTime, LocalDateTime.now()));
        // Only a negative remainder counts as ended and shows the configured finalized text;
        // exactly zero still shows '§a0s'.
        if (remaining.isNegative()) return plugin.getConfigManager().getMessage("plugin.finalized");

        long hours = remaining.toHours();
        long minutes = remaining.minusHours(hours).toMinutes();
        long seconds = remaining.toSecondsPart();

        if (hours > 0) {
            return String.format("§a%dh %dm %ds", hours, minutes, seconds);
        } else if (minutes > 0) {
            return String.format("§a%dm %ds", minutes, seconds);
        } else {
            return String.format("§a%ds", seconds);
        }
    }

    private void updateItemInGUI(ItemStack updatedItem) {
        for (int i = 0; i < gui.getSize(); i++) {
            ItemStack current = gui.getItem(i);
            // Finds the first slot whose item has the same display name and replaces it. Because
            // names are '§e' plus the lottery name, each head is found by its name, not by its
            // slot.
            if (current != null && current.hasItemMeta() &&
                    current.getItemMeta().getDisplayName().equals(updatedItem.getItemMeta().getDisplayName())) {
                gui.setItem(i, updatedItem);
                break;
            }
        }
    }
}
