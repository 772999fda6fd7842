/*
 * Keeps lotteries in lotteries.yml through one in-memory YAML tree. Each lottery lives under
 * "lotteries.<name>" as its settings plus a "numbers" section that maps each sold number, as a
 * string key, to the buyer's UUID. Every change rewrites the whole file. checkAndFinishLotteries
 * walks the lotteries and hands each expired one to finishLottery, which draws a number, schedules
 * the payouts on the server thread, broadcasts the result and deletes the lottery. The constructor
 * loads the file first, because every other method reads lotteriesConfig.
 */
package com.github.velroto.managers;

import com.github.velroto.VitaLottery;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class LotteryManager {
    private final VitaLottery plugin;
    /**
     * Holds the parsed YAML tree that all reads and writes go through; the file on disk only
     * changes when saveConfig runs.
     */
    private FileConfiguration lotteriesConfig;
    private File configFile;

    // Inmutables
    public record LotteryData(
            UUID creatorId,
            String name,
            int minNumber,
            int maxNumber,
            double multiplier,
            double valuePerNumber,
            int maxNumbersCanBuy,
            Duration timeToEnd,
            LocalDateTime creationTime
    ) {}

    public LotteryManager(VitaLottery plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Reloading replaces the whole in-memory tree, so any change not yet saved is lost.
     */
    public void loadConfig() {
        configFile = new File(plugin.getDataFolder(), "lotteries.yml");
        if (!configFile.exists()) {
            // Copies the bundled default only when no file exists yet; with false it never
            // overwrites an existing file.
            plugin.saveResource("lotteries.yml", false);
        }
        lotteriesConfig = YamlConfiguration.loadConfiguration(configFile);
    }

    public void saveLottery(String name, LotteryData data) {
        // createSection puts a fresh section at this path, so saving under a name that already
        // exists drops its earlier entries, sold numbers included.
        ConfigurationSection lotterySection = lotteriesConfig.createSection("lotteries." + name);
        lotterySection.set("creator", data.creatorId().toString());
        lotterySection.set("minNumber", data.minNumber());
        lotterySection.set("maxNumber", data.maxNumber());
        lotterySection.set("multiplier", data.multiplier());
        lotterySection.set("valuePerNumber", data.valuePerNumber());
        lotterySection.set("maxNumbersCanBuy", data.maxNumbersCanBuy());
        // The Duration and LocalDateTime are stored in their ISO text forms so that getLottery can
        // read them back with parse.
        lotterySection.set("timeToEnd", data.timeToEnd().toString());
        lotterySection.set("creationTime", data.creationTime().toString());
        saveConfig();
    }

    public List<String> getActiveLotteries() {
        List<String> active = new ArrayList<>();
        ConfigurationSection lotteriesSection = lotteriesConfig.getConfigurationSection("lotteries");
        if (lotteriesSection != null) {
            for (String name : lotteriesSection.getKeys(false)) {
                LotteryData data = getLottery(name);
                // A name whose entry is not a section, such as a "<name>_processing" flag, makes
                // getLottery return null and is skipped.
                if (data != null && !isExpired(data)) {
                    active.add(name);
                }
            }
        }
        return active;
    }

    public LotteryData getLottery(String name) {
        ConfigurationSection lotterySection = lotteriesConfig.getConfigurationSection("lotteries." + name);
        if (lotterySection == null) return null;

        // A missing creator, timeToEnd or creationTime throws NullPointerException, and bad text
        // makes the parse calls throw; a missing number field reads as 0.
        return new LotteryData(
                UUID.fromString(Objects.requireNonNull(lotterySection.getString("creator"))),
                name,
                lotterySection.getInt("minNumber"),
                lotterySection.getInt("maxNumber"),
                lotterySection.getDouble("multiplier"),
                lotterySection.getDouble("valuePerNumber"),
                lotterySection.getInt("maxNumbersCanBuy"),
                Duration.parse(Objects.requireNonNull(lotterySection.getString("timeToEnd"))),
                LocalDateTime.parse(Objects.requireNonNull(lotterySection.getString("creationTime")))
        );
    }

    public int getSoldNumbersCount(String lotteryName) {
        ConfigurationSection numbersSection = lotteriesConfig.getConfigurationSection("lotteries." + lotteryName + ".numbers");
        // Each key under "numbers" is one sold number, so the key count is the count of numbers
        // sold.
        return numbersSection != null ? numbersSection.getKeys(false).size() : 0;
    }

    public Map<Integer, UUID> getNumberOwners(String lotteryName) {
        Map<Integer, UUID> owners = new HashMap<>();
        ConfigurationSection numbersSection = lotteriesConfig.getConfigurationSection("lotteries." + lotteryName + ".numbers");
        if (numbersSection != null) {
            for (String numStr : numbersSection.getKeys(false)) {
                owners.put(
                        Integer.parseInt(numStr),
                        UUID.fromString(Objects.requireNonNull(numbersSection.getString(numStr)))
                );
            }
        }
        return owners;
    }

    public void buyNumber(String lotteryName, int number, UUID buyer) {
        ConfigurationSection numbersSection = lotteriesConfig.getConfigurationSection("lotteries." + lotteryName + ".numbers");
        // The lottery is checked first, so the numbers section is never created for a missing or
        // expired lottery. In that case the call returns without telling the buyer.
        LotteryData data = getLottery(lotteryName);

        // Verificar si la lotería existe y está activa
        if (data == null || isExpired(data)) {
            return;
        }

        // Verificar si la sección de números existe o crearla
        if (numbersSection == null) {
            numbersSection = lotteriesConfig.createSection("lotteries." + lotteryName + ".numbers");
        }

        // Verificar si el número ya está vendido
        if (numbersSection.contains(String.valueOf(number))) {
            // Número vendido: avisar al jugador
            Player player = Bukkit.getPlayer(buyer);
            if (player != null) {
                player.sendMessage(plugin.getConfigManager().getMessage("lottery.number-sold-out"));
            }
            return;
        }

        // Agregar el número si no está vendido
        numbersSection.set(String.valueOf(number), buyer.toString());
        // Written at once, so a sale survives a restart even if the lottery later finishes.
        saveConfig();
    }

    private void saveConfig() {
        try {
            lotteriesConfig.save(configFile);
        } catch (IOException e) {
            // The failure is only logged; the in-memory change stays, and the next successful save
            // writes it.
            plugin.getLogger().severe("Failed to save lotteries: " + e.getMessage());
        }
    }

    public void saveAllLotteries() {
        saveConfig();
    }

    public boolean isExpired(LotteryData data) {
        // A lottery made with timeToEnd PT30M counts as expired once now passes creationTime plus
        // 30 minutes; at exactly that instant it is still active.
        return LocalDateTime.now().isAfter(
                data.creationTime().plus(data.timeToEnd())
        );
    }

    public void checkAndFinishLotteries() {
        ConfigurationSection lotteriesSection = lotteriesConfig.getConfigurationSection("lotteries");
        if (lotteriesSection == null) return;

        // The keys are copied because finishLottery deletes sections and the flag is added and
        // removed while the loop runs.
        for (String lotteryName : new ArrayList<>(lotteriesSection.getKeys(false))) {
            // The flag is a sibling key "<name>_processing" under "lotteries". It is listed among
            // the keys itself, but getLottery returns null for it, so it is never finished.
            if (lotteriesSection.getBoolean(lotteryName + "_processing")) {
                continue; // Ya está siendo procesada
            }
            try {
                // Marcar como en proceso
                lotteriesSection.set(lotteryName + "_processing", true);
                saveConfig();

                LotteryData data = getLottery(lotteryName);
                if (data != null && isExpired(data)) {
                    // Only expired lotteries finish; active ones just have their flag set and
                    // cleared.
                    finishLottery(lotteryName, data);
                }
            } finally {
                // Limpiar estado temporal
                lotteriesSection.set(lotteryName + "_processing", null);
                saveConfig();
            }
        }
    }

    /**
     * Calcula el premio mayor actual de la lotería (total recaudado por el multiplicador)
     * @param lotteryName nombre de la lotería
     * @return monto del premio mayor
     */
    public double getTotalPrizePool(String lotteryName) {
        LotteryData data = getLottery(lotteryName);
        if (data == null) return 0.0;

        Map<Integer, UUID> owners = getNumberOwners(lotteryName);
        // For example, 4 sold numbers at 100 each with multiplier 2.5 give 4 * 100 * 2.5 = 1000.
        return owners.size() * data.valuePerNumber() * data.multiplier();
    }

    public void finishLottery(String lotteryName, LotteryData data) {
        Map<Integer, UUID> numberOwners = getNumberOwners(lotteryName);
        numberOwners.values().removeIf(Objects::isNull); // Limpiar entradas nulas

        // 1. Calcular totales y selección del ganador
        double totalRecaudado = numberOwners.size() * data.valuePerNumber();
        double premioTotal = totalRecaudado * data.multiplier(); // Monto del premio mayor

        // nextInt(max - min + 1) gives 0 to max - min, so min 1 and max 10 give nextInt(10) + 1,
        // which is 1 to 10. Every number in the range can be drawn, sold or not.
        int winningNumber = new SecureRandom().nextInt(data.maxNumber() - data.minNumber() + 1) + data.minNumber();
        // A drawn number that nobody bought gives null, which selects the no-winner path below.
        UUID winnerId = numberOwners.get(winningNumber);

        // 2. Preparar mensajes
        String messageToSend;
        // Both messages are built here, before the payout task runs, so the broadcast does not
        // wait for it.
        if (winnerId != null) {
            String winnerName = Objects.requireNonNull(Bukkit.getOfflinePlayer(winnerId)).getName();
            messageToSend = plugin.getConfigManager().getMessage("lottery.finished.result")
                    .replace("{lottery}", lotteryName)
                    .replace("{number}", String.valueOf(winningNumber))
                    .replace("{winner}", winnerName);
        } else {
            messageToSend = plugin.getConfigManager().getMessage("lottery.finished.no-winner")
                    .replace("{lottery}", lotteryName)
                    .replace("{number}", String.valueOf(winningNumber))
                    .replace("{prize}", String.format("%,.2f", premioTotal));
        }


        // 3. Transacciones económicas
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The creator funds the prize beyond the takings; a creator who cannot pay that part
            // leaves the winner the takings alone, so no money is paid out that nobody paid in.
            double premioPagado = winnerId != null && !plugin.getEconomy().has(Bukkit.getOfflinePlayer(data.creatorId()),
                    premioTotal - totalRecaudado) ? totalRecaudado : premioTotal;
            // Pagar al ganador (solo si hay ganador)
            if (winnerId != null) {
                // With 4 numbers sold at 100 and multiplier 2.5, takings are 400 and the prize is
                // 1000. The creator must hold the extra 600; if they do, the winner gets 1000, and
                // if not, the winner gets 400.
                plugin.getEconomy().depositPlayer(
                        Bukkit.getOfflinePlayer(winnerId),
                        premioPagado
                );

                // Notificación al ganador si está online
                Player winner = Bukkit.getPlayer(winnerId);
                if (winner != null && winner.isOnline()) {
                    winner.sendMessage(plugin.getConfigManager().getMessage("lottery.winner-notification")
                            .replace("{lottery}", lotteryName)
                            .replace("{amount}", String.format("%,.2f", premioPagado)));
                }
            }

            // Calcular balance del creador
            double balanceCreador;
            // Continuing the example, a paid prize of 1000 leaves 400 - 1000 = -600, which is
            // taken from the creator. A paid prize of 400 leaves 0, and then neither branch below
            // runs. With no winner the creator receives all 400.
            if (winnerId != null) {
                // Caso normal: ganancias - premio pagado
                balanceCreador = totalRecaudado - premioPagado;
            } else {
                // Sin ganador: se lleva el total recaudado
                balanceCreador = totalRecaudado;
            }

            // Aplicar transacción al creador
            if (balanceCreador > 0) {
                plugin.getEconomy().depositPlayer(
                        Bukkit.getOfflinePlayer(data.creatorId()),
                        balanceCreador
                );
                notifyCreator(data.creatorId(), lotteryName, balanceCreador, true);
            } else if (balanceCreador < 0) {
                plugin.getEconomy().withdrawPlayer(
                        Bukkit.getOfflinePlayer(data.creatorId()),
                        Math.abs(balanceCreador)
                );
                notifyCreator(data.creatorId(), lotteryName, Math.abs(balanceCreador), false);
            }
        });

        // 4. Mensaje global, cleanup y eliminación
        Bukkit.broadcastMessage(messageToSend);
        // The lottery is removed right away, while the scheduled payout still runs on the values
        // it captured earlier.
        removeLottery(lotteryName);
    }

    private void removeLottery(String name) {
        ConfigurationSection lotteriesSection = lotteriesConfig.getConfigurationSection("lotteries");
        if (lotteriesSection != null) {
            // Setting the section to null deletes the lottery, its sold numbers included.
            lotteriesSection.set(name, null);
            saveConfig();
        }
    }

    private void notifyCreator(UUID creatorId, String lotteryName, double amount, boolean isProfit) {
        OfflinePlayer creator = Bukkit.getOfflinePlayer(creatorId);
        // Offline creators still get the money but no message; getPlayer is read only after the
        // online check.
        if (creator.isOnline()) {
            String message;
            if (isProfit) {
                message = plugin.getConfigManager().getMessage("lottery.creator-profit")
                        .replace("{amount}", String.format("%,.2f", amount))
                        .replace("{lottery}", lotteryName);
            } else {
                message = plugin.getConfigManager().getMessage("lottery.creator-loss")
                        .replace("{amount}", String.format("%,.2f", amount))
                        .replace("{lottery}", lotteryName);
            }
            creator.getPlayer().sendMessage(message);
        }
    }
}
