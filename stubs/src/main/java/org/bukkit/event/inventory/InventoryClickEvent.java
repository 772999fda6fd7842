// Stand-in for the Bukkit API 1.21 type of this name: only the members the plugin and bStats call.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {
    private final Inventory top;
    private final HumanEntity whoClicked;
    private final int rawSlot;
    private boolean cancelled;

    /** Made by the stand-in server: a click on raw slot rawSlot of the view whose top inventory is top. */
    public InventoryClickEvent(Inventory top, HumanEntity whoClicked, int rawSlot) {
        this.top = top;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
    }

    public Inventory getInventory() {
        return top;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }

    /**
     * Null for any slot below the top inventory; Bukkit gives the clicked item there.
     */
    public ItemStack getCurrentItem() {
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : null;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
