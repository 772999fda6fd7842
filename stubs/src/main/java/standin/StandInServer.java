// Stand-in for a Bukkit server with Vault and an economy plugin (not a real one): it loads the plugin as a
// server does, ticks its scheduler, fires its events and lets a console (or a test) act as players.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, ServicesManager, ItemFactory {
    /** Ticks the console lets pass between two input lines, so that what a line starts can settle. */
    private static final int TICKS_PER_LINE = 5;

    private final File folder;
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Scheduler scheduler = new Scheduler(this);
    private final List<String> output = new ArrayList<>();
    private final MemoryEconomy economy;
    private JavaPlugin plugin;

    private record Registration(Listener listener, Method method) {
    }

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }
    };

    /** A server in folder (the plugins' data folders lie in its plugins/), with or without an economy. */
    public StandInServer(File folder, boolean withEconomy) {
        this.folder = folder;
        this.economy = withEconomy ? new MemoryEconomy() : null;
        if (withEconomy) {
            services.put(Economy.class, economy);
        }
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml through loader, makes its main class, its commands and permissions, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        String main = String.valueOf(description.get("main"));
        // Only command names are registered; aliases listed in plugin.yml, which a real server
        // also maps to the command, are not found by dispatch or getPluginCommand.
        section(description, "commands").keySet().forEach(command -> commands.put(command, new PluginCommand(command)));
        section(description, "permissions").forEach((node, value) -> permissionDefaults.put(node,
                String.valueOf(value instanceof Map<?, ?> permission ? permission.get("default") : "op")));
        plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, new PluginDescriptionFile(name, String.valueOf(description.get("version")), main),
                new File(folder, "plugins/" + name), loader, logger);
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            print("[server] SEVERE: error enabling " + name + ": " + e);
            disablePlugin(plugin);
        }
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> map, String key) {
        return map.get(key) instanceof Map<?, ?> section ? (Map<String, Object>) section : Map.of();
    }

    /** Prints a line, colour codes taken out, and keeps it. */
    public void print(String line) {
        String plain = line.replaceAll("\u00a7.", "");
        output.add(plain);
        System.out.println(plain);
    }

    /** Every line printed so far. */
    public List<String> output() {
        return output;
    }

    public MemoryEconomy economy() {
        return economy;
    }

    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " has joined");
        }
        return player;
    }

    /** A node that plugin.yml does not declare is for operators only; the console has every node. */
    boolean hasPermission(boolean op, String node) {
        // Only the exact text not op reaches the non-operator case here. Bukkit ignores case and
        // also reads notop, !op, not_op and similar spellings that way, and here those fall to the
        // operator-only default.
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /** Disables the plugin, as a server does when it stops. */
    public void stop() {
        if (plugin != null) {
            disablePlugin(plugin);
        }
    }

    /** One console line: an action on the server (see the README). */
    public void handle(String line) {
        print("> " + line);
        String[] words = line.trim().split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        if (words[0].startsWith("/")) {
            dispatch(console, line.trim().substring(1));
            return;
        }
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> {
                StandInPlayer player = players.computeIfAbsent(words[1], name -> new StandInPlayer(this, name));
                if (economy != null && !rest.isEmpty()) {
                    economy.change(player.getUniqueId(), Double.parseDouble(rest) - economy.balance(player.getUniqueId()));
                }
            }
            case "op" -> player(words[1]).op = true;
            case "tick" -> tick(Integer.parseInt(words[1]));
            default -> act(player(words[0]), words[1], rest);
        }
    }

    private void act(StandInPlayer player, String action, String rest) {
        if (action.startsWith("/")) {
            dispatch(player, (action + " " + rest).trim().substring(1));
            return;
        }
        switch (action) {
            case "click" -> fire(new InventoryClickEvent(player.getOpenInventory().getTopInventory(), player,
                    Integer.parseInt(rest.trim())));
            case "chat" -> {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, rest);
                // Fired on the console's tick thread here; a real server fires this event for chat
                // typed by a player from a chat thread, not the main thread.
                fire(event);
                if (!event.isCancelled()) {
                    print("[chat] <" + player.getName() + "> " + rest);
                    players.values().forEach(each -> each.keep("<" + player.getName() + "> " + rest));
                }
            }
            case "close" -> player.closeInventory();
            case "view" -> view(player);
            case "balance" -> print("[" + player.getName() + "] balance: "
                    + (economy == null ? "no economy" : String.format("%.2f", economy.balance(player.getUniqueId()))));
            default -> print("[server] unknown action: " + action);
        }
    }

    private void view(StandInPlayer player) {
        StandInInventory open = (StandInInventory) player.getOpenInventory().getTopInventory();
        print("[" + player.getName() + "] menu: " + open.title);
        for (int slot = 0; slot < open.getSize(); slot++) {
            ItemStack item = open.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                List<String> lore = meta.getLore() == null ? List.of() : meta.getLore();
                print("[" + player.getName() + "]   " + slot + ": " + item.getType() + " " + meta.getDisplayName()
                        + (lore.isEmpty() ? "" : " | " + String.join(" | ", lore)));
            }
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable e) {
            print("[server] SEVERE: unhandled exception executing " + commandLine + ": " + e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** Hands event to every handler whose parameter accepts it, from a snapshot of the handlers. */
    public void fire(Object event) {
        for (Registration registration : List.copyOf(handlers)) {
            if (registration.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    registration.method().invoke(registration.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    print("[server] SEVERE: could not pass " + event.getClass().getSimpleName() + ": " + cause);
                }
            }
        }
    }

    public void unregisterEvents(Listener listener) {
        handlers.removeIf(registration -> registration.listener() == listener);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /**
     * Fixed value; a real server returns the name of its implementation.
     */
    public String getName() {
        return "StandIn";
    }

    /**
     * Fixed value; a real server puts its own build string before the (MC: ...) part.
     */
    public String getVersion() {
        return "stand-in (MC: 1.21)";
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    /**
     * Any size is taken here; Bukkit throws IllegalArgumentException for a chest size that is not
     * a multiple of 9 between 9 and 54.
     */
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(InventoryType.CHEST, size, title, owner);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** A player who has joined, or one the server has never seen (no name, never played). */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new OfflinePlayer() {
            @Override
            public String getName() {
                return null;
            }

            @Override
            public boolean isOnline() {
                return false;
            }

            @Override
            public Player getPlayer() {
                return null;
            }

            @Override
            public boolean hasPlayedBefore() {
                return false;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }
        };
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Goes to every player and to the console. */
    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        players.values().forEach(player -> player.keep(message));
        return players.size();
    }

    public ItemFactory getItemFactory() {
        return this;
    }

    @Override
    public ItemMeta getItemMeta(Material material) {
        // Every material gets a meta here, air included; Bukkit's item factory returns null for
        // air.
        return material == Material.PLAYER_HEAD ? new StandInMeta.Skull() : new StandInMeta();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<>(service.cast(provider));
    }

    /** Also finds handlers on classes that are not public, such as anonymous ones. */
    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Walks every superclass and takes even their private handler methods, where Bukkit takes
        // the public methods, inherited ones included, and the class's own declared ones. The
        // owner is ignored, so registering for a plugin that is not enabled does not throw here,
        // unlike Bukkit.
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                    method.setAccessible(true);
                    handlers.add(new Registration(listener, method));
                }
            }
        }
    }

    /** The only plugin here: its handlers and tasks go with it. */
    @Override
    public void disablePlugin(Plugin target) {
        try {
            ((JavaPlugin) target).setEnabled(false);
        } catch (Throwable e) {
            print("[server] SEVERE: error disabling: " + e);
        }
        handlers.clear();
        scheduler.cancelAll();
    }

    /** java -jar bukkit-stand-in.jar plugin.jar [--no-economy]: ticks 20 times a second, one input line each 5 ticks. */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java -jar bukkit-stand-in.jar <plugin.jar> [--no-economy]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), !Arrays.asList(args).contains("--no-economy"));
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // end of input all the same
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        for (int sinceLine = TICKS_PER_LINE; ; sinceLine++) {
            server.tick(1);
            String line = sinceLine >= TICKS_PER_LINE ? lines.poll() : null;
            if (line != null) {
                sinceLine = 0;
                if (line.trim().equals("stop")) {
                    break;
                }
                try {
                    server.handle(line);
                } catch (RuntimeException e) {
                    server.print("[server] cannot do \"" + line + "\": " + e.getMessage());
                }
            }
            next += 50_000_000L;
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
        }
        server.stop();
        System.exit(0);
    }
}
