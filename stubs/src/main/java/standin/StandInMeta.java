// Stand-in for a Bukkit server's item meta (not the real one): a name and lore.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

class StandInMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    /** A head's owner only decides its look, which nothing here draws. */
    static final class Skull extends StandInMeta implements SkullMeta {
        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            // The owner is dropped here; Bukkit keeps it for getOwningPlayer.
            return true;
        }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public List<String> getLore() {
        return lore;
    }

    @Override
    public StandInMeta clone() {
        try {
            StandInMeta copy = (StandInMeta) super.clone();
            copy.setLore(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
