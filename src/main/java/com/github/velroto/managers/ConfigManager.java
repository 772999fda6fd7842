package com.github.velroto.managers;

import com.github.velroto.VitaLottery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads settings from config.yml (the plugin's own config) and texts from messages.yml; nothing is
 * loaded until reloadConfigs runs.
 */
public final class ConfigManager {
    private final VitaLottery plugin;
    private FileConfiguration messages;

    public ConfigManager(VitaLottery plugin) {
        this.plugin = plugin;
    }

    /**
     * Both files are copied from the jar only when absent, so edits in the data folder are kept.
     */
    public void reloadConfigs() {
        plugin.saveDefaultConfig();
        // Rereads config.yml so the getters below see edits made on disk since startup.
        plugin.reloadConfig();
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        // A broken messages.yml loads as an empty configuration, so every text then falls back to
        // its path.
        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }

    /**
     * A missing text gives its path, so the message is never null.
     */
    public String getMessage(String path) {
        // Before reloadConfigs has run, messages is null and this throws.
        String text = messages.getString(path);
        return color(text != null ? text : path);
    }

    /**
     * Placeholders come as key, value pairs; each key is replaced by the value after it.
     */
    public List<String> getMessages(String path, String... placeholders) {
        List<String> lines = new ArrayList<>();
        for (String line : messages.getStringList(path)) {
            // Colour codes are translated before substitution, so '&' codes inside placeholder
            // values stay literal.
            line = color(line);
            // A trailing key without a value is ignored; for ("%n", "7", "%x") only %n is
            // replaced.
            for (int i = 0; i + 1 < placeholders.length; i += 2) {
                line = line.replace(placeholders[i], placeholders[i + 1]);
            }
            lines.add(line);
        }
        return lines;
    }

    public int getInt(String path) {
        return plugin.getConfig().getInt(path);
    }

    public double getDouble(String path) {
        return plugin.getConfig().getDouble(path);
    }

    /**
     * The fallback stands in for a missing or unknown material name.
     */
    public Material getMaterial(String path, Material fallback) {
        String name = plugin.getConfig().getString(path);
        try {
            // Upper-cased so that "arrow" in the file matches ARROW.
            return name != null ? Material.valueOf(name.toUpperCase()) : fallback;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
