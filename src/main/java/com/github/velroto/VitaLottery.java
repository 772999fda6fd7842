/*
 * Starts the lottery plugin. It first looks up a Vault economy provider and disables itself if
 * none is registered. Otherwise it builds the config and lottery managers, binds the lottery
 * command, loads the configs, starts metrics and schedules a repeating check that finishes expired
 * lotteries. Other classes reach the managers and the economy through its getters, and on shutdown
 * all lotteries are saved.
 */
package com.github.velroto;

import com.github.velroto.commands.LotteryCommand;
import com.github.velroto.managers.ConfigManager;
import com.github.velroto.managers.LotteryManager;
import com.github.velroto.utils.Metrics;

import java.util.Objects;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class VitaLottery extends JavaPlugin {
    private ConfigManager configManager;
    private LotteryManager lotteryManager;
    private Economy economy;

    @Override
    public void onEnable() {
        // Returning here leaves both managers null, which is why onDisable checks lotteryManager
        // before saving.
        if (!setupEconomy()) {
            getLogger().severe("Vault not found!.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        configManager = new ConfigManager(this);
        lotteryManager = new LotteryManager(this);
        // requireNonNull throws if no command named lottery is declared for this plugin, which
        // aborts enabling.
        Objects.requireNonNull(getCommand("lottery")).setExecutor(new LotteryCommand(this));
        configManager.reloadConfigs();
        int pluginId = 25607;
        new Metrics(this, pluginId);
        // Check for finished lotteries once a minute (1200 ticks)
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            lotteryManager.checkAndFinishLotteries();
        }, 1200L, 1200L);
    }

    @Override
    public void onDisable() {
        if (lotteryManager != null) {
            lotteryManager.saveAllLotteries();
        }
        getLogger().info("VitaLottery disabled!");
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LotteryManager getLotteryManager() {
        return lotteryManager;
    }

    /**
     * Returns false when no Vault economy provider is registered, and economy then stays null.
     */
    private boolean setupEconomy() {
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        economy = rsp.getProvider();
        return true;
    }

    public Economy getEconomy() {
        return economy;
    }

    /**
     * Config files are reloaded first, and then the lottery manager rereads its settings from
     * them.
     */
    public void reloadConfigurations() {
        configManager.reloadConfigs();
        lotteryManager.loadConfig();
    }
}
