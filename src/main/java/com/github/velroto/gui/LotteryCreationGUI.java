/*
 * Drives an in-game chest menu in which one player fills in the settings of a new lottery and then
 * saves it through the lottery manager. A 27-slot inventory shows seven setting items and, once
 * every field passes isComplete, a confirm item; an anonymous listener routes the creator's clicks
 * to handleClick. Each setting click closes the menu, asks for a chat reply through
 * ChatInputHandler, checks the answer on the main thread, redraws the items and reopens the menu.
 * The awaitingInput flag is shared by the click handler, the close handler and every request
 * method, and blocks further edits while a reply is pending. cleanup unregisters the listener and
 * drops the inventory, after which open builds a fresh one.
 */
package com.github.velroto.gui;

import com.github.velroto.VitaLottery;
import com.github.velroto.managers.LotteryManager;
import com.github.velroto.utils.ChatInputHandler;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One instance serves one creator for one creation session; its fields hold the draft values until
 * confirmCreation copies them into a LotteryData record.
 */
public final class LotteryCreationGUI {
    private final VitaLottery plugin;
    private final Player creator;
    /**
     * Replaced by recreateInventory and set to null by cleanup; the listener compares event
     * inventories against the current value, so events from an inventory that has since been
     * replaced are ignored.
     */
    private Inventory gui;
    private Listener listener;
    /**
     * True from the moment a setting is clicked until the chat reply or timeout arrives; while
     * true, clicks do nothing and a menu close is treated as leaving for chat.
     */
    private boolean awaitingInput = false;

    private String name;
    /**
     * Zero means not set: getFormattedValue shows the not-set text for values of zero or below,
     * and isComplete requires minNumber above zero.
     */
    private int minNumber;
    private int maxNumber;
    /**
     * multiplier, valuePerNumber and maxNumbersCanBuy start from the configured defaults in
     * setupDefaults, so they show a value from the first render and only change when a reply
     * passes its above-zero check.
     */
    private double multiplier;
    private double valuePerNumber;
    private int maxNumbersCanBuy;
    /**
     * Stays null until a duration reply parses to at least one minute; null keeps the menu
     * incomplete.
     */
    private Duration timeToEnd;

    private static final int[] SLOTS_CONFIGURABLES = { 0, 1, 2, 3, 4, 5, 6 };
    /**
     * Last slot of the three-row, 27-slot inventory; it holds the confirm item only while
     * isComplete is true, yet a click on it always reaches confirmCreation, which repeats the
     * check.
     */
    private static final int SLOT_CONFIRMAR = 26;

    public LotteryCreationGUI(VitaLottery plugin, Player creator) {
        this.plugin = plugin;
        this.creator = creator;
        this.gui = Bukkit.createInventory(null, 27,
                plugin.getConfigManager().getMessage("gui.creation.title"));

        // setupDefaults must fill the multiplier, price and ticket limit before refreshGUI renders
        // them, and the listener is registered before the menu can be opened.
        recreateInventory();
        setupDefaults();
        registerListeners();
        refreshGUI();
    }

    /**
     * The title is read from the config each time, and the new inventory has no viewers until open
     * shows it.
     */
    private void recreateInventory() {
        this.gui = Bukkit.createInventory(null, 27,
                plugin.getConfigManager().getMessage("gui.creation.title"));
    }

    private void registerListeners() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
        }

        listener = new Listener() {
            @EventHandler
            public void onClick(InventoryClickEvent e) {
                if (!e.getInventory().equals(gui))
                    return;
                // Every click on this menu is cancelled for any viewer, so the display items
                // cannot be taken out.
                e.setCancelled(true);

                if (e.getWhoClicked().equals(creator) && !awaitingInput) {
                    // Only the creator's clicks with no reply pending act. getRawSlot numbers the
                    // top inventory 0 to 26 and the player's own inventory from 27 up, so clicks
                    // below the menu match no case in handleClick.
                    handleClick(e.getRawSlot());
                }
            }

            @EventHandler
            public void onClose(InventoryCloseEvent e) {
                if (e.getInventory().equals(gui) && e.getPlayer().equals(creator)) {
                    // The request methods close the menu themselves before asking in chat, so a
                    // close while awaitingInput is checked two ticks later, once the next view is
                    // in place. If the creator has left, or the open top inventory is of chest
                    // type or has no holder, the session is cancelled and cleaned up.
                    if (awaitingInput) {
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            if (!creator.isOnline()) {
                                cleanup();
                                return;
                            }

                            InventoryView newView = creator.getOpenInventory();
                            if (newView.getTopInventory().getType() == InventoryType.CHEST ||
                                    newView.getTopInventory().getHolder() == null) {
                                creator.sendMessage(plugin.getConfigManager()
                                        .getMessage("plugin.creation-cancelled"));
                                cleanup();
                            }
                        }, 2L);
                    } else {
                        // A close with no reply pending unregisters this listener; the draft
                        // fields stay on the instance.
                        HandlerList.unregisterAll(this);
                    }
                }
            }
        };

        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    /**
     * A second call skips the unregister because of the null check. Setting gui to null makes the
     * next open() build a new inventory.
     */
    private void cleanup() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
        awaitingInput = false;
        gui = null;
    }

    public void open() {
        // Rebuilds and redraws the menu when cleanup has dropped it or nobody is viewing it, so
        // values changed while the menu was closed are shown.
        if (gui == null || gui.getViewers().isEmpty()) {
            recreateInventory();
            refreshGUI();
        }

        // The actual openInventory runs in a scheduled main-thread task; if the creator is still
        // in a Bukkit conversation, the open is retried once through safeOpenLater instead.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (creator.isOnline()) {
                if (!creator.isConversing()) {
                    creator.openInventory(gui);
                } else {
                    safeOpenLater();
                }
            }
        });
    }

    private void setupDefaults() {
        // Read once per session; later config changes do not touch a draft already in progress.
        this.multiplier = plugin.getConfigManager().getDouble("creation.default-multiplier");
        this.valuePerNumber = plugin.getConfigManager().getDouble("creation.default-ticket-price");
        this.maxNumbersCanBuy = plugin.getConfigManager().getInt("creation.default-max-tickets");
    }

    private void refreshGUI() {
        // Clearing first removes a confirm item left from an earlier render once the draft has
        // become incomplete again.
        gui.clear();

        setItem(0, Material.PAPER, "name");
        setItem(1, Material.REDSTONE, "min-number");
        setItem(2, Material.EMERALD, "max-number");
        setItem(3, Material.GOLD_NUGGET, "multiplier");
        setItem(4, Material.GOLD_INGOT, "ticket-price");
        setItem(5, Material.BOOK, "max-tickets");
        setItem(6, Material.CLOCK, "duration");

        // The confirm lore gets every draft value substituted; for example name Test, range 1 to
        // 50 and a 5400-second duration give {name}=Test, {min}=1, {max}=50 and {duration}=1h 30m.
        if (isComplete()) {
            ItemStack confirmItem = new ItemStack(Material.LIME_DYE);
            ItemMeta meta = confirmItem.getItemMeta();

            String display = plugin.getConfigManager().getMessage("gui.creation.confirm.display");
            List<String> rawLore = plugin.getConfigManager().getMessages("gui.creation.confirm.lore");
            List<String> processedLore = new ArrayList<>();

            for (String line : rawLore) {
                processedLore.add(line
                        .replace("{name}", name != null ? name : "Not set")
                        .replace("{min}", String.valueOf(minNumber))
                        .replace("{max}", String.valueOf(maxNumber))
                        .replace("{multiplier}", String.valueOf(multiplier))
                        .replace("{price}", String.valueOf(valuePerNumber))
                        .replace("{max-tickets}", String.valueOf(maxNumbersCanBuy))
                        .replace("{duration}", timeToEnd != null ? formatDuration(timeToEnd) : "Not set"));
            }

            meta.setDisplayName(display);
            meta.setLore(processedLore);
            confirmItem.setItemMeta(meta);
            gui.setItem(SLOT_CONFIRMAR, confirmItem);
        }
    }

    private void setItem(int slot, Material material, String type) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        // Display name and lore come from gui.creation.items.<type>, where type is the same key
        // getFormattedValue switches on.
        String itemPath = "gui.creation.items." + type;
        String clickToSet = plugin.getConfigManager().getMessage("gui.creation.click-to-set");
        String notSet = plugin.getConfigManager().getMessage("gui.creation.not-set");

        meta.setDisplayName(plugin.getConfigManager().getMessage(itemPath + ".display"));

        List<String> processedLore = new ArrayList<>();
        for (String line : plugin.getConfigManager().getMessages(itemPath + ".lore")) {
            // Every setting item can show the configured global bounds as {min-value} and
            // {max-value} besides its own current value.
            processedLore.add(line
                    .replace("{value}", getFormattedValue(type, notSet))
                    .replace("{min-value}", String.valueOf(plugin.getConfigManager().getInt("creation.min-number")))
                    .replace("{max-value}", String.valueOf(plugin.getConfigManager().getInt("creation.max-number")))
                    .replace("{click-to-set}", clickToSet));
        }

        meta.setLore(processedLore);
        item.setItemMeta(meta);
        gui.setItem(slot, item);
    }

    /**
     * Set values get the green color prefix; name, min, max and duration fall back to the not-set
     * text when unset, while multiplier, price and max tickets always print their number, since
     * setupDefaults gives them one. An unknown type also yields the not-set text.
     */
    private String getFormattedValue(String type, String notSet) {
        return switch (type) {
            case "name" ->
                name != null ? ChatColor.translateAlternateColorCodes('&', "&a") + name : notSet;
            case "min-number" ->
                minNumber > 0 ? ChatColor.translateAlternateColorCodes('&', "&a") + minNumber : notSet;
            case "max-number" ->
                maxNumber > 0 ? ChatColor.translateAlternateColorCodes('&', "&a") + maxNumber : notSet;
            case "multiplier" ->
                ChatColor.translateAlternateColorCodes('&', "&a") + multiplier;
            case "ticket-price" ->
                ChatColor.translateAlternateColorCodes('&', "&a") + valuePerNumber;
            case "max-tickets" ->
                ChatColor.translateAlternateColorCodes('&', "&a") + maxNumbersCanBuy;
            case "duration" ->
                timeToEnd != null ? ChatColor.translateAlternateColorCodes('&', "&a") + formatDuration(timeToEnd) : notSet;
            default -> notSet;
        };
    }

    public void handleClick(int slot) {
        // Repeats the listener's awaitingInput check, so a direct caller gets the
        // finish-current-input message instead of a second prompt.
        if (awaitingInput) {
            creator.sendMessage(plugin.getConfigManager()
                    .getMessage("commands.finish-current-input"));
            return;
        }

        switch (slot) {
            case 0 -> requestName();
            case 1 -> requestMinNumber();
            case 2 -> requestMaxNumber();
            case 3 -> requestMultiplier();
            case 4 -> requestTicketPrice();
            case 5 -> requestMaxTickets();
            case 6 -> requestDuration();
            // Confirmation runs on a following main-thread tick rather than inside the click
            // event.
            case SLOT_CONFIRMAR -> Bukkit.getScheduler().runTask(plugin, this::confirmCreation);
        }
    }

    /**
     * Accepts 3 to 16 characters; a shorter or longer reply, the word cancel in any letter case,
     * or null reopens the menu with the old name and no message.
     */
    private void requestName() {
        // Set before the one-tick delay so a further click in that tick is already ignored; the
        // inventory is then closed on the next tick rather than inside the click event.
        awaitingInput = true;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!creator.isOnline())
                return;
            creator.closeInventory();

            new ChatInputHandler(plugin, creator,
                    plugin.getConfigManager().getMessage("commands.creation.prompt-name"),
                    input -> {
                        // Cleared before scheduling so the reopened menu accepts clicks again;
                        // validation and redraw then run on the main thread through runTask.
                        awaitingInput = false;
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (input == null || input.length() < 3 || input.length() > 16 || input.equalsIgnoreCase("cancel")) {
                                open();
                                return;
                            }
                            name = input;
                            // This method rebuilds the inventory before redrawing, while the other
                            // request methods redraw the existing one.
                            recreateInventory();
                            refreshGUI();
                            open();
                        });
                    }).setOnTimeout(() -> {
                awaitingInput = false;
                Bukkit.getScheduler().runTask(plugin, this::open);
            });
        }, 1L);
    }

    /**
     * Accepts any whole number at or above creation.min-number with no upper check here, so a
     * minimum at or above the current maximum makes isComplete false and hides the confirm item
     * until the maximum is raised.
     */
    private void requestMinNumber() {
        awaitingInput = true;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!creator.isOnline()) {
                awaitingInput = false;
                return;
            }
            creator.closeInventory();

            new ChatInputHandler(plugin, creator,
                    plugin.getConfigManager().getMessage("commands.creation.prompt-min-number")
                            .replace("{min}", String.valueOf(plugin.getConfigManager().getInt("creation.min-number")))
                            .replace("{max}", String.valueOf(plugin.getConfigManager().getInt("creation.max-number"))),
                    input -> {
                        awaitingInput = false;
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            try {
                                // Integer.parseInt throws NumberFormatException for null, blank or
                                // non-numeric replies, which leaves minNumber unchanged and sends
                                // invalid-number.
                                int value = Integer.parseInt(input);
                                int minAllowed = plugin.getConfigManager().getInt("creation.min-number");
                                if (value >= minAllowed) {
                                    minNumber = value;
                                } else {
                                    creator.sendMessage(plugin.getConfigManager()
                                            .getMessage("commands.min-number-required")
                                            .replace("{min}", String.valueOf(minAllowed)));
                                }
                            } catch (NumberFormatException e) {
                                creator.sendMessage(plugin.getConfigManager()
                                        .getMessage("commands.invalid-number"));
                            }
                            // Redraw and reopen happen whether the reply was accepted or rejected.
                            refreshGUI();
                            open();
                        });
                    }).setOnTimeout(() -> {
                awaitingInput = false;
                Bukkit.getScheduler().runTask(plugin, this::open);
            });
        }, 1L);
    }

    /**
     * The prompt and the check use the current minNumber, so the minimum is best set first. With
     * minNumber 10 and creation.max-number 100, replies 11 through 100 are stored and 10 or 101
     * are rejected with both bounds in the message.
     */
    private void requestMaxNumber() {
        awaitingInput = true;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!creator.isOnline()) {
                awaitingInput = false;
                return;
            }
            creator.closeInventory();

            new ChatInputHandler(plugin, creator,
                    plugin.getConfigManager().getMessage("commands.creation.prompt-max-number")
                            .replace("{min}", String.valueOf(minNumber))
                            .replace("{max}", String.valueOf(plugin.getConfigManager().getInt("creation.max-number"))),
                    input -> {
                        awaitingInput = false;
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            try {
                                int value = Integer.parseInt(input);
                                int maxAllowed = plugin.getConfigManager().getInt("creation.max-number");
                                if (value > minNumber && value <= maxAllowed) {
                                    maxNumber = value;
                                } else {
                                    creator.sendMessage(plugin.getConfigManager()
                                            .getMessage("commands.max-number-required")
                                            .replace("{max}", String.valueOf(maxAllowed))
                                            .replace("{min}", String.valueOf(minNumber)));
                                }
                            } catch (NumberFormatException e) {
                                creator.sendMessage(plugin.getConfigManager()
                                        .getMessage("commands.invalid-number"));
                            }
                            refreshGUI();
                            open();
                        });
                    }).setOnTimeout(() -> {
                awaitingInput = false;
                Bukkit.getScheduler().runTask(plugin, this::open);
            });
        }, 1L);
    }

    /**
     * Any parsed decimal above zero is stored, for example 2.5; zero or a negative value sends
     * invalid-multiplier and keeps the previous multiplier.
     */
    private void requestMultiplier() {
        awaitingInput = true;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!creator.isOnline()) {
                awaitingInput = false;
                return;
            }
            creator.closeInventory();

            new ChatInputHandler(plugin, creator,
                    plugin.getConfigManager().getMessage("commands.creation.prompt-multiplier"),
                    input -> {
                        awaitingInput = false;
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            try {
                                double value = Double.parseDouble(input);
                                if (value > 0) {
                                    multiplier = value;
                                } else {
                                    creator.sendMessage(
                                            plugin.getConfigManager().getMessage("commands.invalid-multiplier"));
                                }
                            } catch (NumberFormatException e) {
                                creator.sendMessage(
                                        plugin.getConfigManager().getMessage("commands.invalid-number-generic"));
                            }
                            refreshGUI();
                            open();
                        });
                    }).setOnTimeout(() -> {
                awaitingInput = false;
                Bukkit.getScheduler().runTask(plugin, this::open);
            });
        }, 1L);
    }

    /**
     * Same shape as the multiplier request: only values above zero replace valuePerNumber.
     */
    private void requestTicketPrice() {
        awaitingInput = true;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!creator.isOnline()) {
                awaitingInput = false;
                return;
            }
            creator.closeInventory();

            new ChatInputHandler(plugin, creator,
                    plugin.getConfigManager().getMessage("commands.creation.prompt-ticket-price"),
                    input -> {
                        awaitingInput = false;
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            try {
                                double value = Double.parseDouble(input);
                                if (value > 0) {
                                    valuePerNumber = value;
                                } else {
                                    creator.sendMessage(
                                            plugin.getConfigManager().getMessage("commands.invalid-price"));
                                }
                            } catch (NumberFormatException e) {
                                creator.sendMessage(
                                        plugin.getConfigManager().getMessage("invalid-number"));
                            }
                            refreshGUI();
                            open();
                        });
                    }).setOnTimeout(() -> {
                awaitingInput = false;
                Bukkit.getScheduler().runTask(plugin, this::open);
            });
        }, 1L);
    }

    /**
     * Takes a whole number above zero and stores it in maxNumbersCanBuy; zero or negative keeps
     * the previous limit.
     */
    private void requestMaxTickets() {
        awaitingInput = true;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!creator.isOnline()) {
                awaitingInput = false;
                return;
            }
            creator.closeInventory();

            new ChatInputHandler(plugin, creator,
                    plugin.getConfigManager().getMessage("commands.creation.prompt-max-tickets"),
                    input -> {
                        awaitingInput = false;
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            try {
                                int value = Integer.parseInt(input);
                                if (value > 0) {
                                    maxNumbersCanBuy = value;
                                } else {
                                    creator.sendMessage(
                                            plugin.getConfigManager().getMessage("commands.invalid-ticket-amount"));
                                }
                            } catch (NumberFormatException e) {
                                creator.sendMessage(plugin.getConfigManager().getMessage("invalid-number"));
                            }
                            refreshGUI();
                            open();
                        });
                    }).setOnTimeout(() -> {
                awaitingInput = false;
                Bukkit.getScheduler().runTask(plugin, this::open);
            });
        }, 1L);
    }

    /**
     * Replies use the compact form read by parseDuration, such as 2h, 45m or 1h30m; any parse
     * failure sends invalid-duration and keeps the previous value.
     */
    private void requestDuration() {
        awaitingInput = true;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!creator.isOnline()) {
                awaitingInput = false;
                return;
            }
            creator.closeInventory();

            new ChatInputHandler(plugin, creator,
                    plugin.getConfigManager().getMessage("commands.creation.prompt-duration"),
                    input -> {
                        awaitingInput = false;
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            try {
                                Duration duration = parseDuration(input);
                                if (duration.toMinutes() < 1) {
                                    creator.sendMessage(plugin.getConfigManager().getMessage("commands.min-duration"));
                                } else {
                                    timeToEnd = duration;
                                }
                            } catch (DateTimeParseException | NumberFormatException e) {
                                creator.sendMessage(plugin.getConfigManager().getMessage("commands.invalid-duration"));
                            }
                            refreshGUI();
                            open();
                        });
                    }).setOnTimeout(() -> {
                awaitingInput = false;
                Bukkit.getScheduler().runTask(plugin, this::open);
            });
        }, 1L);
    }

    private Duration parseDuration(String input) throws DateTimeParseException {
        // The empty string would also match the regex below, which is why the blank check comes
        // first.
        if (input == null || input.trim().isEmpty()) {
            throw new DateTimeParseException("Empty input", input, 0);
        }

        // Allows an optional hours part followed by an optional minutes part, in that order and
        // with no spaces, so 30m1h, 1h 30m and a bare 90 are rejected.
        if (!input.matches("^(\\d+h)?(\\d+m)?$")) {
            throw new DateTimeParseException("Invalid format", input, 0);
        }

        // For 1h30m the loop below adds 1 * 3600 + 30 * 60 = 5400 seconds.
        long seconds = 0;
        Pattern pattern = Pattern.compile("(\\d+)([hm])");
        Matcher matcher = pattern.matcher(input);

        while (matcher.find()) {
            // A digit run too long for int throws NumberFormatException here, which requestDuration
            // answers like any other invalid duration.
            int value = Integer.parseInt(matcher.group(1));
            String unit = matcher.group(2);
            // Multiplying by a long literal keeps the product in long, so large hour counts do not
            // wrap around as an int would.
            seconds += unit.equals("h") ? value * 3600L : value * 60L;
        }

        // Inputs such as 0h0m or 0m pass the regex but total zero seconds and are rejected here.
        if (seconds < 60) {
            throw new DateTimeParseException(
                    plugin.getConfigManager().getMessage("plugin.min-duration"),
                    input, 0);
        }

        return Duration.ofSeconds(seconds);
    }

    /**
     * Completeness and the configured range are checked again at save time, with the bounds read
     * from the config now rather than when each value was entered.
     */
    private void confirmCreation() {
        if (!isComplete()) {
            creator.sendMessage(plugin.getConfigManager().getMessage("commands.incomplete-data"));
            return;
        }

        int minAllowed = plugin.getConfigManager().getInt("creation.min-number");
        int maxAllowed = plugin.getConfigManager().getInt("creation.max-number");
        if (minNumber < minAllowed || maxNumber > maxAllowed) {
            creator.sendMessage(plugin.getConfigManager().getMessage("commands.invalid-range")
                    .replace("{min}", String.valueOf(minAllowed))
                    .replace("{max}", String.valueOf(maxAllowed)));
            return;
        }

        // A stored lottery with the same name blocks creation only while it is still running, that
        // is, while its creation time plus its duration lies after now; an ended one does not
        // block, and the new data is saved under that name.
        LotteryManager.LotteryData existing = plugin.getLotteryManager().getLottery(name);
        if (existing != null && existing.creationTime().plus(existing.timeToEnd()).isAfter(LocalDateTime.now())) {
            creator.sendMessage(plugin.getConfigManager().getMessage("plugin.duplicate-lottery-name"));
            return;
        }

        LotteryManager.LotteryData data = new LotteryManager.LotteryData(
                creator.getUniqueId(),
                name,
                minNumber,
                maxNumber,
                multiplier,
                valuePerNumber,
                maxNumbersCanBuy,
                timeToEnd,
                LocalDateTime.now());

        plugin.getLotteryManager().saveLottery(name, data);

        // After saving, the menu is closed and the listener and session state are dropped, so this
        // instance no longer reacts to clicks.
        creator.closeInventory();
        creator.sendMessage(
                plugin.getConfigManager().getMessage("plugin.lottery-created-console").replace("{name}", name));
        HandlerList.unregisterAll(listener);
        cleanup();
    }

    /**
     * maxNumber must be strictly greater than minNumber, so a range like 5 to 5 keeps the confirm
     * item hidden.
     */
    private boolean isComplete() {
        return name != null && !name.isEmpty() &&
                minNumber > 0 &&
                maxNumber > minNumber &&
                multiplier > 0 &&
                valuePerNumber > 0 &&
                maxNumbersCanBuy > 0 &&
                timeToEnd != null;
    }

    /**
     * Whole hours, then the remaining minutes; seconds are dropped. 5400 seconds gives 1h 30m,
     * 7200 gives 2h after trimming the trailing space, and 600 gives 10m.
     */
    private String formatDuration(Duration duration) {
        if (duration == null)
            return plugin.getConfigManager().getMessage("gui.creation.not-set");

        long hours = duration.toHours();
        long minutes = duration.minusHours(hours).toMinutes();

        StringBuilder formatted = new StringBuilder();
        if (hours > 0)
            formatted.append(hours).append("h ");
        if (minutes > 0 || hours == 0)
            formatted.append(minutes).append("m");

        return formatted.toString().trim();
    }

    /**
     * Waits two ticks and opens only if the creator is online and no longer conversing; if still
     * conversing, nothing further is scheduled.
     */
    private void safeOpenLater() {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (creator.isOnline() && !creator.isConversing()) {
                open();
            }
        }, 2L);
    }
}
