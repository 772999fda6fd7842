// Stand-in for a Bukkit server's inventory (not the real one).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

final class StandInInventory implements Inventory {
    final String title;
    private final InventoryType type;
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final List<HumanEntity> viewers = new ArrayList<>();

    StandInInventory(InventoryType type, int size, String title, InventoryHolder holder) {
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title;
        this.holder = holder;
    }

    @Override
    public List<HumanEntity> getViewers() {
        return viewers;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public void clear(int index) {
        items[index] = null;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        // Keeps the very stack given; a real server stores a copy, so later changes to that stack
        // show here but not there.
        items[index] = item;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public int getSize() {
        return items.length;
    }
}
