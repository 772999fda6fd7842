/*
 * Shows one lottery's numbers, 45 per page, in a 54-slot chest menu and buys a clicked free number
 * through the Vault economy. The constructor registers the listener right away. open() loads the
 * lottery data that loadPage and attemptBuyNumber then share through the data field; if the
 * lottery is missing or expired, it unregisters instead of showing anything. Clicks drive page
 * changes, closing and purchases, and every page change or purchase redraws the page from the
 * owners map.
 */
package com.github.velroto.gui;

import com.github.velroto.VitaLottery;
import com.github.velroto.managers.LotteryManager;

import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class LotteryNumbersGUI implements Listener {
    private final VitaLottery plugin;
    private final Player viewer;
    private final String lotteryName;

    private Inventory gui;
    /**
     * Zero-based; the first number on a page is minNumber plus currentPage times 45.
     */
    private int currentPage = 0;
    private static final int ITEMS_PER_PAGE = 45;
    /**
     * Stays null until open() succeeds. loadPage and attemptBuyNumber read it without a check, so
     * open() must run first.
     */
    private LotteryManager.LotteryData data;

    public LotteryNumbersGUI(VitaLottery plugin, Player viewer, String lotteryName) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.lotteryName = lotteryName;

        this.gui = Bukkit.createInventory(null, 54,
                plugin.getConfigManager().getMessage("gui.numbers.title").replace("{lottery}", lotteryName));
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void open() {
        this.data = plugin.getLotteryManager().getLottery(lotteryName);
        if (this.data == null || plugin.getLotteryManager().isExpired(data)) {
            viewer.sendMessage(plugin.getConfigManager().getMessage("plugin.lottery-not-found-or-expired"));
            HandlerList.unregisterAll(this);
            return;
        }
        // The inventory is built again here so the title can carry the page number, shown
        // one-based, such as 'Pág 1' for page 0.
        gui = Bukkit.createInventory(null, 54,plugin.getConfigManager().getMessage("gui.numbers.title").replace("{lottery}", lotteryName + " - Pág " + (currentPage + 1)));
        viewer.openInventory(gui);
        loadPage();
    }

    private void loadPage() {
        gui.clear();

        // Owners are read again on each redraw, so numbers sold since the last page load show as
        // taken.
        Map<Integer, UUID> numberOwners = plugin.getLotteryManager().getNumberOwners(lotteryName);

        int startNumber = data.minNumber() + (currentPage * ITEMS_PER_PAGE);
        // With numbers 1 to 100, page 0 shows 1-45, page 1 shows 46-90, and page 2 shows 91-100,
        // where endNumber is capped at maxNumber.
        int endNumber = Math.min(data.maxNumber(), startNumber + ITEMS_PER_PAGE - 1);

        int slot = 0;
        // Numbers go into slots 0-44 in order, while the bottom row holds previous (48), close
        // (49) and next (50).
        for (int i = startNumber; i <= endNumber; i++) {
            gui.setItem(slot, createNumberItem(i, numberOwners.get(i), data.valuePerNumber()));
            slot++;
        }

        // A next button appears only while numbers remain past this page; in the 1-100 example it
        // is left off on page 2.
        if (endNumber < data.maxNumber()) {
            // Material.valueOf throws IllegalArgumentException if the configured name is not a
            // material.
            ItemStack next = new ItemStack(Material.valueOf(plugin.getConfig().getString("gui-items.navigation.next-page")));
            ItemMeta meta = next.getItemMeta();
            meta.setDisplayName(plugin.getConfigManager().getMessage("plugin.next-page"));
            next.setItemMeta(meta);
            gui.setItem(50, next);
        }

        if (currentPage > 0) {
            ItemStack prev = new ItemStack(Material.valueOf(plugin.getConfig().getString("gui-items.navigation.prev-page")));
            ItemMeta meta = prev.getItemMeta();
            meta.setDisplayName(plugin.getConfigManager().getMessage("plugin.previous-page"));
            prev.setItemMeta(meta);
            gui.setItem(48, prev);
        }

        ItemStack close = new ItemStack(Material.valueOf(plugin.getConfig().getString("gui-items.navigation.close")));
        ItemMeta meta = close.getItemMeta();
        meta.setDisplayName(plugin.getConfigManager().getMessage("plugin.close"));
        close.setItemMeta(meta);
        gui.setItem(49, close);
    }

    private ItemStack createNumberItem(int number, UUID owner, double price) {
        // Free and sold numbers differ by configured material, with lime and red terracotta as
        // defaults; onClick relies on the free material to decide what can be bought.
        Material material = plugin.getConfigManager().getMaterial(owner == null ? "gui.numbers.available.material" : "gui.numbers.taken.material", owner == null ? Material.LIME_TERRACOTTA : Material.RED_TERRACOTTA);
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (owner == null) {
            meta.setDisplayName(plugin.getConfigManager().getMessage("gui.numbers.available.name").replace("{number}", String.valueOf(number)));
            meta.setLore(plugin.getConfigManager().getMessages("gui.numbers.available.lore", "{price}", String.format("%.2f", price)));
        } else {
            meta.setDisplayName(plugin.getConfigManager().getMessage("gui.numbers.taken.name").replace("{number}", String.valueOf(number)));
            meta.setLore(plugin.getConfigManager().getMessages("gui.numbers.taken.lore", "{price}", String.format("%.2f", price), "{owner}", Bukkit.getOfflinePlayer(owner).getName()));
        }

        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Clicks in any other inventory or by another player are ignored and left uncancelled.
        if (e.getInventory().equals(gui) && e.getWhoClicked().equals(viewer)) {
            e.setCancelled(true);

            ItemStack clicked = e.getCurrentItem();
            if (clicked == null) return;

            // Slot 49 holds the close button.
            if (e.getRawSlot() == 49) {
                viewer.closeInventory();
                return;
            }

            // Page buttons are recognised by their slots, 48 and 50; which way to go is told apart
            // by their configured names.
            if (e.getRawSlot() == 48 || e.getRawSlot() == 50) {
                String name = clicked.getItemMeta().getDisplayName();
                // The direction is decided by whether the clicked name contains the configured
                // next-page or previous-page text.
                if (name.contains(plugin.getConfigManager().getMessage("plugin.next-page"))) {
                    currentPage++;
                } else if (name.contains(plugin.getConfigManager().getMessage("plugin.previous-page"))) {
                    currentPage--;
                }
                loadPage();
                return;
            }

            // Only the numbers in this menu's slots 0-44, not items in the player's own inventory.
            if (e.getRawSlot() < ITEMS_PER_PAGE && clicked.getType() == plugin.getConfigManager()
                    .getMaterial("gui.numbers.available.material", Material.LIME_TERRACOTTA)) {
                String nameDisplay = clicked.getItemMeta().getDisplayName();
                // The number is read back from the display name by keeping only its digits, so a
                // name like 'Number 17' gives 17.
                int number = Integer.parseInt(nameDisplay.replaceAll("[^0-9]", ""));
                attemptBuyNumber(number);
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if (e.getInventory().equals(gui) && e.getPlayer().equals(viewer)) {
            // Closing ends this menu for good, and a new LotteryNumbersGUI is needed to show the
            // lottery again.
            HandlerList.unregisterAll(this);
        }
    }

    private void attemptBuyNumber(int number) {
        // Checks run in this order: permission, already sold, balance, per-player limit, own
        // lottery. The first one that fails sends its message, and nothing is charged.
        double price = data.valuePerNumber();
        Economy economy = plugin.getEconomy();

        if (!viewer.hasPermission("vitalottery.buy")) {
            viewer.sendMessage(plugin.getConfigManager().getMessage("commands.no-buy-permission"));
            return;
        }

        // Sale state is read again here rather than taken from the drawn page, so a number sold
        // after the page was drawn is refused.
        if (plugin.getLotteryManager().getNumberOwners(lotteryName).containsKey(number)) {
            viewer.sendMessage(plugin.getConfigManager().getMessage("plugin.number-already-sold"));
            return;
        }

        if (!economy.has(viewer, price)) {
            viewer.sendMessage(plugin.getConfigManager().getMessage("lottery.not-enough-money").replace("{price}", String.format("%.2f", price)));
            return;
        }

        // Counts how many numbers of this lottery the viewer already holds; with a limit of 3 and
        // three owned, the purchase is refused.
        long playerPurchases = plugin.getLotteryManager().getNumberOwners(lotteryName).values().stream()
                .filter(uuid -> uuid.equals(viewer.getUniqueId()))
                .count();

        if (playerPurchases >= data.maxNumbersCanBuy()) {
            viewer.sendMessage(plugin.getConfigManager().getMessage("lottery.purchase-limit").replace("{limit}", String.valueOf(data.maxNumbersCanBuy())));
            return;
        }

        if (data.creatorId().equals(viewer.getUniqueId())) {
            viewer.sendMessage(plugin.getConfigManager().getMessage("lottery.cannot-buy-own"));
            return;
        }

        // Money is withdrawn before the number is recorded, and the page is then redrawn so the
        // number shows as taken.
        economy.withdrawPlayer(viewer, price);
        plugin.getLotteryManager().buyNumber(lotteryName, number, viewer.getUniqueId());
        viewer.sendMessage(plugin.getConfigManager().getMessage("lottery.number-purchased")
                .replace("{number}", String.valueOf(number))
                .replace("{price}", String.format("%.2f", price)));

        loadPage();
    }
}
