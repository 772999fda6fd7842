// Stand-in for the Bukkit API 1.21 type of this name: only the members the plugin and bStats call.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    List<HumanEntity> getViewers();

    InventoryType getType();

    InventoryHolder getHolder();

    void clear();

    void clear(int index);

    void setItem(int index, ItemStack item);

    ItemStack getItem(int index);

    int getSize();
}
