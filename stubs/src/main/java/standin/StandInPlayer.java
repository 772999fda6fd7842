// Stand-in for a player on a Bukkit server (not a real one): acted by the stand-in server's console or a test.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Online from joining on; with no menu open, the open view is the player's own (CRAFTING) inventory. */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final StandInInventory own;
    private final List<String> received = new ArrayList<>();
    private Inventory top;
    boolean op;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.own = new StandInInventory(InventoryType.CRAFTING, 5, "Crafting", this);
        this.top = own;
    }

    /** Every message this player was sent, broadcasts and chat included. */
    public List<String> received() {
        return received;
    }

    void keep(String message) {
        received.add(message);
    }

    @Override
    public void sendMessage(String message) {
        keep(message);
        server.print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(op, node);
    }

    @Override
    public Inventory getInventory() {
        // The five-slot crafting grid, unlike Bukkit, whose getInventory gives the player's main
        // inventory.
        return own;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired here, unlike Bukkit; only the earlier menu's close event.
        closeInventory();
        top = inventory;
        inventory.getViewers().add(this);
        return getOpenInventory();
    }

    /** Fires InventoryCloseEvent for an open menu, then shows the player's own inventory again. */
    @Override
    public void closeInventory() {
        Inventory closing = top;
        if (closing != own) {
            server.fire(new InventoryCloseEvent(closing, this));
            closing.getViewers().remove(this);
            if (top == closing) {
                top = own;
            }
        }
    }

    @Override
    public InventoryView getOpenInventory() {
        Inventory shown = top;
        return () -> shown;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public Player getPlayer() {
        return this;
    }

    @Override
    public boolean hasPlayedBefore() {
        return true;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isConversing() {
        return false;
    }
}
