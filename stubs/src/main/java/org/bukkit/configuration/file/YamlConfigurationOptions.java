// Stand-in for the Bukkit API 1.21 type of this name: only the members the plugin and bStats call.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private String header;

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    /** Defaults are written in by addDefault already, so there is nothing more to copy. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        return this;
    }

    String header() {
        return header;
    }
}
