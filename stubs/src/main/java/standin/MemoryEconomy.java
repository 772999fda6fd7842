// Stand-in for Vault with an economy plugin (not a real one): balances by player id, in memory.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

public final class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    public double balance(UUID id) {
        return balances.getOrDefault(id, 0.0);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balance(player.getUniqueId()) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return change(player.getUniqueId(), -amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return change(player.getUniqueId(), amount);
    }

    /** Refuses what would take a balance below zero, as an economy plugin does. */
    EconomyResponse change(UUID id, double amount) {
        double balance = balance(id) + amount;
        if (balance < 0) {
            return new EconomyResponse(0, balance(id), ResponseType.FAILURE, "Insufficient funds");
        }
        balances.put(id, balance);
        return new EconomyResponse(Math.abs(amount), balance, ResponseType.SUCCESS, null);
    }
}
