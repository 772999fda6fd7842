/*
 * Handles the lottery command. It checks the base permission, then requires that the sender is a
 * player, then dispatches on the first argument to open the creation or list GUI, print one
 * lottery's status or reload the configs, each behind its own permission. Every reply text comes
 * from the config manager by key. An exception during dispatch is logged and answered with a
 * generic error message, and every path returns true, so the usage text is never printed by the
 * server itself. Status output combines the sold count and prize pool from the lottery manager
 * with a remaining-time string built from the lottery's creation time and duration.
 */
package com.github.velroto.commands;

import com.github.velroto.VitaLottery;
import com.github.velroto.gui.LotteryCreationGUI;
import com.github.velroto.gui.LotteryListGUI;
import com.github.velroto.managers.LotteryManager;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class LotteryCommand implements CommandExecutor {
    private final VitaLottery plugin;

    public LotteryCommand(VitaLottery plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String[] args) {
        if (!sender.hasPermission("vitalottery.use")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("commands.no-permission"));
            return true;
        }
        // The pattern binding supplies the player used by the subcommands, and non-player senders
        // such as the console stop here.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("commands.player-only"));
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(plugin.getConfigManager().getMessage("commands.usage"));
            return true;
        }
        try {
            // Subcommands match regardless of case, so CREATE and create behave the same way.
            switch (args[0].toLowerCase()) {
                case "create":
                    if (!player.hasPermission("vitalottery.create")) {
                        player.sendMessage(plugin.getConfigManager().getMessage("commands.no-permission"));
                        return true;
                    }
                    new LotteryCreationGUI(plugin, player).open();
                    return true;

                case "list":
                    if (!player.hasPermission("vitalottery.list")) {
                        player.sendMessage(plugin.getConfigManager().getMessage("commands.no-permission"));
                        return true;
                    }
                    new LotteryListGUI(plugin, player).open();
                    return true;
                case "status":
                    if (!player.hasPermission("vitalottery.list")) {
                        player.sendMessage(plugin.getConfigManager().getMessage("commands.no-permission"));
                        return true;
                    }
                    // Without a lottery name as the second argument, status falls through to the
                    // usage message.
                    if (args.length > 1) {
                        String lotteryName = args[1];
                        LotteryManager.LotteryData data = plugin.getLotteryManager().getLottery(lotteryName);
                        if (data == null) {
                            sender.sendMessage(plugin.getConfigManager().getMessage("commands.lottery-with-no-name"));
                            return true;
                        }
                        sendLotteryStatus(sender, lotteryName, data);
                        return true;
                    }
                    sender.sendMessage(plugin.getConfigManager().getMessage("commands.usage"));
                    return true;

                case "reload":
                    // When permission is missing this breaks out of the switch instead of
                    // returning, which reaches the final return true.
                    if (!sender.hasPermission("vitalottery.reload")) {
                        sender.sendMessage(plugin.getConfigManager().getMessage("commands.no-permission"));
                        break;
                    }
                    plugin.reloadConfigurations();
                    sender.sendMessage(plugin.getConfigManager().getMessage("plugin.config-reloaded"));
                    return true;
                default:
                    sender.sendMessage(plugin.getConfigManager().getMessage("commands.usage"));
                    return true;
            }
            // This line is reached only from the reload branch when the sender lacks permission.
            return true;
        }catch(
                Exception e){
                plugin.getLogger().severe("Error executing Lottery command: " + e.getMessage());
                sender.sendMessage(plugin.getConfigManager().getMessage("plugin.error-processing-command"));
                e.printStackTrace();
                return true;
            }
    }
    private String formatTimeRemaining(LocalDateTime creationTime, Duration duration) {
        // Remaining time is the duration minus the time elapsed since creation. For example, a 2
        // hour lottery created 30 minutes ago has 1h 30m left.
        Duration remaining = duration.minus(Duration.between(
                creationTime,
                LocalDateTime.now()
        ));

        // Once the end time has passed, the configured finalized message replaces the countdown.
        if (remaining.isNegative()) {
            return plugin.getConfigManager().getMessage("plugin.finalized");
        }

        // Hours are truncated and minutes taken mod 60, so 1h 59m 59s shows as 1h 59m. An exact
        // number of hours drops the minutes part, and under one hour shows only minutes, down to
        // 0m in the last seconds.
        long hours = remaining.toHours();
        long minutes = remaining.toMinutes() % 60;

        if (hours > 0 && minutes > 0) {
            return String.format("§a%dh %dm", hours, minutes);
        } else if (hours > 0) {
            return String.format("§a%dh", hours);
        } else {
            return String.format("§a%dm", minutes);
        }
    }
    private void sendLotteryStatus(CommandSender sender, String lotteryName, LotteryManager.LotteryData data) {
        int sold = plugin.getLotteryManager().getSoldNumbersCount(lotteryName);
        // The number range counts both ends, so numbers 1 to 100 give a total of 100.
        int total = data.maxNumber() - data.minNumber() + 1;
        double prizePool = plugin.getLotteryManager().getTotalPrizePool(lotteryName);
        // Each placeholder token is followed by its replacement value. The collected amount is
        // sold times the price per number, so 12 sold at 5.0 gives 60.00, with grouping
        // separators. Each returned line is then sent separately.
        List<String> statusMessages = plugin.getConfigManager().getMessages(
                "commands.status",
                "{lottery}", lotteryName,
                "{sold}", String.valueOf(sold),
                "{total}", String.valueOf(total),
                "{collected}", String.format("%,.2f", sold * data.valuePerNumber()),
                "{prize}", String.format("%,.2f", prizePool),
                "{time-left}", formatTimeRemaining(data.creationTime(), data.timeToEnd())
        );
        for (String line : statusMessages) {
            sender.sendMessage(line);
        }
    }
}
