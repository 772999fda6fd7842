/*
 * Runs the plugin end to end on a StandInServer: each test types console lines as players or the
 * console, advances ticks, then checks printed lines, economy balances, the LotteryManager's state
 * and the YAML files in plugins/VitaLottery. Every test gets a new server in its own temporary
 * folder, with alice, an operator, and bob joined at a balance of 100. run feeds lines five ticks
 * apart, said drains the output gathered since its last call, and view prints a player's open
 * menu. save puts a lottery straight into the manager with a chosen creation time.
 */
package com.github.velroto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.velroto.managers.LotteryManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.InventoryType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Each job of the plugin, run as the console of the stand-in server runs it: plugin.yml, onEnable,
 * the command executor and the menus as the plugin itself joins them.
 */
class VitaLotteryTest {
    /**
     * The reply expected for a bare or unknown subcommand and for status without a name;
     * reloadRereadsTheFiles edits messages.yml and this reply changes, so the text comes from that
     * file.
     */
    private static final String USAGE = "Usage: /lottery <create|list|status <name>|reload>";

    @TempDir
    File folder;
    private StandInServer server;
    private VitaLottery plugin;
    private File data;
    /**
     * Total ticks passed through run; start's three lines already make it 15, and the draw test
     * subtracts it to stop one tick short of 1200.
     */
    private int ticks;

    @BeforeEach
    void start() throws Exception {
        // The flag is true here and false in disablesItselfWithoutAnEconomy, where the plugin is
        // expected to disable itself.
        server = new StandInServer(folder, true);
        plugin = (VitaLottery) server.load(getClass().getClassLoader());
        data = new File(folder, "plugins/VitaLottery");
        // join takes a player name and a starting balance; op lets alice use create and reload,
        // which commandGates shows bob is refused.
        run("join alice 100", "op alice", "join bob 100");
    }

    /** Console lines, five ticks apart as the console takes them. */
    private void run(String... lines) {
        for (String line : lines) {
            server.handle(line);
            server.tick(5);
            ticks += 5;
        }
    }

    /** The lines printed since the last call, input echoes left out. */
    private List<String> said() {
        // Echoes of typed input start with "> " and are dropped; a test that calls said() and
        // ignores the result is discarding older lines.
        List<String> lines = new ArrayList<>(server.output().stream().filter(line -> !line.startsWith("> ")).toList());
        server.output().clear();
        return lines;
    }

    private List<String> view(String player) {
        // Clears pending output first, so the result is only the listing: a "menu:" title line,
        // then one line per item as slot, material, then name and lore joined by |.
        said();
        run(player + " view");
        return said();
    }

    private UUID id(String player) {
        return server.player(player).getUniqueId();
    }

    private double balance(String player) {
        return server.economy().balance(id(player));
    }

    /**
     * The lowest number 1, the price of 10.0 per number and the one-hour duration are fixed, so
     * created alone decides whether the lottery is still running: created two hours ago, it has
     * already ended.
     */
    private void save(String name, String creator, int max, double multiplier, int limit, LocalDateTime created) {
        plugin.getLotteryManager().saveLottery(name, new LotteryManager.LotteryData(id(creator), name, 1, max,
                multiplier, 10.0, limit, Duration.ofHours(1), created));
    }

    @Test
    void startsWithTheEconomyAndSavesOnStop() {
        for (String file : List.of("config.yml", "messages.yml", "lotteries.yml")) {
            assertTrue(new File(data, file).isFile(), file);
        }
        run("bob /lottery");
        assertEquals(List.of("[bob] " + USAGE), said());

        // With lotteries.yml deleted, its return after stop shows that disabling writes the
        // lotteries out.
        assertTrue(new File(data, "lotteries.yml").delete());
        server.stop();
        assertTrue(new File(data, "lotteries.yml").isFile());
        assertEquals(List.of("[VitaLottery] INFO: VitaLottery disabled!"), said());
    }

    @Test
    void disablesItselfWithoutAnEconomy() throws Exception {
        StandInServer bare = new StandInServer(new File(folder, "bare"), false);
        assertFalse(bare.load(getClass().getClassLoader()).isEnabled());
        assertTrue(bare.output().contains("[VitaLottery] SEVERE: Vault not found!."));
    }

    @Test
    void commandGates() {
        said();
        // Console sender, missing permission for create and reload, then a bare and an unknown
        // subcommand, in the order of the expected replies.
        run("/lottery list", "bob /lottery create", "bob /lottery reload", "bob /lottery", "bob /lottery foo");
        assertEquals(List.of("[console] Only players can use this command.",
                "[bob] You do not have permission to do that.", "[bob] You do not have permission to do that.",
                "[bob] " + USAGE, "[bob] " + USAGE), said());
    }

    @Test
    void createsALotteryThroughTheMenu() throws Exception {
        run("alice /lottery create");
        // Before any answer the menu shows seven items, eight lines with the title; the multiplier
        // already shows config.yml's 2.0.
        List<String> menu = view("alice");
        assertEquals("[alice] menu: Create a lottery", menu.get(0));
        assertTrue(menu.contains("[alice]   3: GOLD_NUGGET Prize multiplier | Value: 2.0 | Click to set"));
        assertEquals(8, menu.size());

        // Each click on a field slot asks a question that the next chat line answers: 0 name, 1
        // lowest, 2 highest, 6 duration.
        run("alice click 0", "alice chat Mega", "alice click 1", "alice chat 1", "alice click 2", "alice chat 60",
                "alice click 6", "alice chat 2h30m");
        menu = view("alice");
        assertTrue(menu.contains("[alice]   6: CLOCK Duration | Value: 2h 30m | Click to set"));
        // The confirm item in slot 26 is the ninth line here, and its lore repeats the answers
        // given, such as the name and the 1 - 60 range.
        assertTrue(menu.get(8).startsWith("[alice]   26: LIME_DYE Confirm lottery | Name: Mega | Numbers: 1 - 60"));

        run("alice click 26");
        assertEquals(List.of("[alice] Lottery Mega created."), said());
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(data, "lotteries.yml"));
        assertEquals(id("alice").toString(), saved.getString("lotteries.Mega.creator"));
        assertEquals(60, saved.getInt("lotteries.Mega.maxNumber"));
        assertEquals(10.0, saved.getDouble("lotteries.Mega.valuePerNumber"));
        assertEquals("PT2H30M", saved.getString("lotteries.Mega.timeToEnd"));
        // A top inventory of type CRAFTING means only the player's own inventory is open, so
        // confirming closed the menu.
        assertEquals(InventoryType.CRAFTING, server.player("alice").getOpenInventory().getTopInventory().getType());
    }

    @Test
    void creationRefusesBadAnswersAndBringsTheMenuBack() {
        run("alice /lottery create", "alice click 27");
        assertEquals("[alice] menu: Create a lottery", view("alice").get(0));
        run("alice click 1", "alice chat 5");
        said();
        // The lowest number is already 5, so the answer 5 for the highest number fails the above-5
        // rule just as 5000 fails the at-most-1000 rule.
        run("alice click 1", "alice chat abc", "alice click 1", "alice chat 0", "alice click 2", "alice chat 5000",
                "alice click 2", "alice chat 5", "alice click 6", "alice chat 2x", "alice click 6",
                "alice chat 99999999999h", "alice click 0", "alice chat ab");
        // Prompt lines contain "Type " and are filtered out, so whatever the short name ab prints
        // must contain it too; the six kept lines match the other six bad answers in order.
        assertEquals(List.of("[alice] That is not a valid whole number.", "[alice] The minimum number must be at least 1.",
                "[alice] The maximum number must be above 5 and at most 1000.",
                "[alice] The maximum number must be above 5 and at most 1000.",
                "[alice] Write the duration like 2h30m, 2h or 45m.", "[alice] Write the duration like 2h30m, 2h or 45m."),
                said().stream().filter(line -> !line.contains("Type ")).toList());
        List<String> menu = view("alice");
        // Refused answers change nothing: lowest keeps the earlier 5, while name, highest and
        // duration stay unset.
        assertTrue(menu.containsAll(List.of("[alice]   0: PAPER Name | Value: Not set | Click to set",
                "[alice]   1: REDSTONE Lowest number | Value: 5 | At least 1 | Click to set",
                "[alice]   2: EMERALD Highest number | Value: Not set | At most 1000 | Click to set",
                "[alice]   6: CLOCK Duration | Value: Not set | Click to set")), menu.toString());

        run("alice click 0");
        // 600 ticks with the name question unanswered make it time out, and the create menu comes
        // back.
        server.tick(600);
        assertTrue(said().contains("[alice] You took too long to answer."));
        assertEquals("[alice] menu: Create a lottery", view("alice").get(0));

        save("Mega", "bob", 10, 2.0, 5, LocalDateTime.now());
        run("alice click 0", "alice chat Mega", "alice click 2", "alice chat 10", "alice click 6", "alice chat 1h");
        said();
        // Bob's running lottery already holds the name Mega, so alice's otherwise valid answers
        // are refused at confirm and bob stays its creator.
        run("alice click 26");
        assertEquals(List.of("[alice] A running lottery already has that name."), said());
        assertEquals(id("bob"), plugin.getLotteryManager().getLottery("Mega").creatorId());
    }

    @Test
    void listsTheRunningLotteries() {
        run("bob /lottery list");
        assertEquals(List.of("[bob] There are no running lotteries."), said());

        save("Mega", "alice", 50, 2.0, 5, LocalDateTime.now());
        // Created two hours ago with a one-hour duration, Old has ended and must not get a head in
        // the list.
        save("Old", "alice", 50, 2.0, 5, LocalDateTime.now().minusHours(2));
        run("bob /lottery list");
        List<String> heads = view("bob").stream().filter(line -> line.contains("PLAYER_HEAD")).toList();
        assertEquals(1, heads.size());
        assertTrue(heads.get(0).matches("\\[bob]   10: PLAYER_HEAD Mega \\| Creator: alice \\| Time left: 59m \\d+s"
                + " \\| Price: 10.00 \\| Bought: 0 / 50"), heads.get(0));
    }

    @Test
    void buysANumberAndPagesThroughTheNumbers() throws Exception {
        save("Mega", "alice", 50, 2.0, 5, LocalDateTime.now());
        run("bob /lottery list", "bob click 10");
        List<String> menu = view("bob");
        assertEquals("[bob] menu: Lottery Mega - Pág 1", menu.get(0));
        assertTrue(menu.containsAll(List.of("[bob]   0: LIME_TERRACOTTA Number 1 | Price: 10.00 | Click to buy",
                "[bob]   49: BARRIER Close", "[bob]   50: ARROW Next page")));
        // Worked count: page 1 holds numbers 1 to 45 in slots 0 to 44; with close at 49, next at
        // 50 and the title, that makes 48 lines.
        assertEquals(48, menu.size());

        run("bob click 0");
        assertEquals(List.of("[bob] You bought number 1 for 10.00."), said());
        assertEquals(90.0, balance("bob"));
        assertEquals(Map.of(1, id("bob")), plugin.getLotteryManager().getNumberOwners("Mega"));
        assertTrue(view("bob").contains("[bob]   0: RED_TERRACOTTA Number 1 | Price: 10.00 | Owner: bob"));

        run("bob click 50");
        menu = view("bob");
        assertTrue(menu.containsAll(List.of("[bob]   0: LIME_TERRACOTTA Number 46 | Price: 10.00 | Click to buy",
                "[bob]   48: ARROW Previous page")));
        // Page 2 holds numbers 46 to 50 in slots 0 to 4; with previous at 48, close and the title,
        // that makes 8 lines.
        assertEquals(8, menu.size());

        run("bob click 49");
        assertEquals(InventoryType.CRAFTING, server.player("bob").getOpenInventory().getTopInventory().getType());

        File config = new File(data, "config.yml");
        // Changes the materials for unsold numbers and both page buttons in config.yml; the clicks
        // after the reload show that the button slots stay the same.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("LIME_TERRACOTTA", "EMERALD")
                .replace("next-page: ARROW", "next-page: GOLD_INGOT").replace("prev-page: ARROW", "prev-page: BOOK"));
        run("alice /lottery reload", "bob /lottery list", "bob click 10", "bob click 50", "bob click 0", "bob click 48");
        assertEquals(Map.of(1, id("bob"), 46, id("bob")), plugin.getLotteryManager().getNumberOwners("Mega"));
        assertTrue(view("bob").contains("[bob]   1: EMERALD Number 2 | Price: 10.00 | Click to buy"));
    }

    @Test
    void refusesPurchasesWithoutTakingMoney() {
        save("Mega", "alice", 50, 2.0, 1, LocalDateTime.now());
        run("join carol 5");
        for (String player : List.of("alice", "bob", "carol")) {
            run(player + " /lottery list", player + " click 10");
        }
        run("bob click 0");
        said();
        // Carol first tries the number bob just bought and is told it is sold rather than that she
        // lacks money, so the sold check comes first.
        run("carol click 0", "carol click 1", "bob click 1", "alice click 1");
        assertEquals(List.of("[carol] That number is already sold.", "[carol] You need 10.00 to buy a number.",
                "[bob] You cannot buy more than 1 numbers in this lottery.",
                "[alice] You cannot buy numbers in your own lottery."), said());
        assertEquals(List.of(90.0, 5.0, 100.0), List.of(balance("bob"), balance("carol"), balance("alice")));
        assertEquals(Map.of(1, id("bob")), plugin.getLotteryManager().getNumberOwners("Mega"));
    }

    @Test
    void printsTheStatus() {
        save("Mega", "alice", 50, 2.0, 5, LocalDateTime.now().minusMinutes(30));
        plugin.getLotteryManager().buyNumber("Mega", 7, id("bob"));
        said();
        run("bob /lottery status Mega", "bob /lottery status Nope", "bob /lottery status");
        // Worked numbers: one sold number at 10 collects 10.00, and with the 2.0 multiplier the
        // prize is 20.00; 30 of the 60 minutes have passed, so a little more real time leaves 29m.
        assertEquals(List.of("[bob] --- Lottery Mega ---", "[bob] Sold: 1 / 50", "[bob] Collected: 10.00",
                "[bob] Prize: 20.00", "[bob] Time left: 29m", "[bob] There is no lottery with that name.",
                "[bob] " + USAGE), said());
    }

    @Test
    void reloadRereadsTheFiles() throws Exception {
        save("Mega", "alice", 50, 2.0, 5, LocalDateTime.now());
        File messages = new File(data, "messages.yml");
        Files.writeString(messages.toPath(), Files.readString(messages.toPath()).replace("&eUsage:", "&eUse:"));
        File config = new File(data, "config.yml");
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("multiplier: 2.0", "multiplier: 3.0"));
        Files.writeString(new File(data, "lotteries.yml").toPath(), "lotteries: {}\n");
        run("bob /lottery");
        said();

        run("alice /lottery reload", "bob /lottery");
        assertEquals(List.of("[alice] Configuration reloaded.", "[bob] Use: /lottery <create|list|status <name>|reload>"),
                said());
        // Reload also re-reads lotteries.yml, emptied above, so Mega is gone.
        assertNull(plugin.getLotteryManager().getLottery("Mega"));
        run("alice /lottery create");
        assertTrue(view("alice").contains("[alice]   3: GOLD_NUGGET Prize multiplier | Value: 3.0 | Click to set"));
    }

    @Test
    void drawsFinishedLotteriesEvery1200TicksAndSettles() throws Exception {
        run("join carol 100", "join dave 100", "join erin 5");
        LocalDateTime past = LocalDateTime.now().minusHours(2);
        save("Loss", "alice", 2, 2.0, 5, past);
        save("Short", "erin", 2, 2.0, 5, past);
        save("Profit", "carol", 2, 0.5, 5, past);
        save("Empty", "dave", 2, 2.0, 5, past);
        File file = new File(data, "lotteries.yml");
        YamlConfiguration lotteries = YamlConfiguration.loadConfiguration(file);
        // Every number of Loss, Short and Profit is bob's; Empty's one sold number lies outside its range.
        for (String number : List.of("Loss.numbers.1", "Loss.numbers.2", "Short.numbers.1", "Short.numbers.2",
                "Profit.numbers.1", "Profit.numbers.2", "Empty.numbers.5")) {
            lotteries.set("lotteries." + number, id("bob").toString());
        }
        lotteries.save(file);
        // Loads the hand-edited lotteries.yml so the owners written above take effect.
        plugin.reloadConfigurations();
        said();

        // ticks is 30 here, start's three lines plus this test's three, so 1169 more bring the
        // server to tick 1199; nothing is drawn yet, so Loss still has 2 owners and Empty 1.
        server.tick(1199 - ticks);
        assertEquals(3, plugin.getLotteryManager().getNumberOwners("Loss").size()
                + plugin.getLotteryManager().getNumberOwners("Empty").size());
        // Two more ticks pass tick 1200, when the finished lotteries are drawn.
        server.tick(2);
        List<String> lines = said();
        assertTrue(lines.stream().anyMatch(line -> line.matches("\\[broadcast] Lottery Loss drew number [12]: bob wins!")));
        assertTrue(lines.stream().anyMatch(line -> line.matches(
                "\\[broadcast] Lottery Empty drew number [12]: nobody had it, the prize of 20.00 stays unclaimed.")));
        // Worked numbers: each fully sold lottery of 2 numbers collects 20; Loss's prize is 20 ×
        // 2.0 = 40 for bob, leaving alice 20 worse off; Profit's prize is 20 × 0.5 = 10, leaving
        // carol 10; Short pays bob only 20 and erin keeps her 5; Empty collects 10, which goes to
        // dave, and its prize of 20 is unclaimed.
        assertTrue(lines.containsAll(List.of("[bob] You won 40.00 in the lottery Loss!",
                "[alice] Your lottery Loss cost you 20.00.", "[carol] Your lottery Profit earned you 10.00.",
                "[dave] Your lottery Empty earned you 10.00.", "[bob] You won 20.00 in the lottery Short!")),
                lines.toString());
        // Bob ends at 100 + 40 + 20 + 10 = 170; no money was taken for his numbers, because they
        // were written straight into the file.
        assertEquals(List.of(170.0, 80.0, 110.0, 110.0, 5.0),
                List.of(balance("bob"), balance("alice"), balance("carol"), balance("dave"), balance("erin")));
        assertEquals(List.of(), List.copyOf(YamlConfiguration.loadConfiguration(file)
                .getConfigurationSection("lotteries").getKeys(false)));
    }
}
