/*
 * Tests the /welcome admin command on a fresh temporary folder per test, starting from the shipped
 * rewards.yml (one welcomer and one new-player reward, per the status test). list, add and remove
 * read and rewrite rewards.yml; reset lets everyone welcome a player again; test reopens a
 * player's welcome window; status reports the counts. The command needs permission, and it offers
 * help and tab completion. Outcomes are checked through the plain text each sender receives, and
 * for edits also by reading the file back from disk.
 */
package xyz.torvetro.lunarwelcome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class AdminCommandTest extends ServerTest {

    /**
     * Loads rewards.yml from disk on every call, so the asserts see what the command saved, not
     * only what the plug-in holds in memory.
     */
    private List<String> saved(String list) {
        return YamlConfiguration.loadConfiguration(data("rewards.yml")).getStringList(list);
    }

    @Test
    void listAddRemoveWriteRewardsYml() throws Exception {
        start();
        CommandSender console = server.getConsoleSender();
        assertEquals(List.of("[Welcome] Rewards (welcomer) - 1", "  #1 give %player% diamond 1"),
                run(console, "welcome list"));

        // The short name new must select new-player, and the leading slash is dropped. The double
        // space must also survive: Server.dispatch splits on single spaces with limit -1, which
        // gives hello, an empty word and there as separate arguments.
        assertEquals(List.of("[Welcome] Added to new-player: say hello  there"),
                run(console, "welcome add new /say hello  there"));
        // The added command is appended after the shipped bread reward, so the file order is
        // oldest first.
        assertEquals(List.of("give %player% bread 16", "say hello  there"), saved("new-player"));
        // w selects welcomer, and the index counts from 1, so 1 removes the only shipped welcomer
        // reward.
        assertEquals(List.of("[Welcome] Removed: give %player% diamond 1"), run(console, "welcome remove w 1"));
        assertEquals(List.of(), saved("welcomer"));
        // An emptied list still prints its header with count 0, followed by an (empty) line.
        assertEquals(List.of("[Welcome] Rewards (welcomer) - 0", "  (empty)"), run(console, "welcome list"));

        // Each refusal below must leave rewards.yml as it was, which the last assert checks.
        assertEquals(List.of("[Welcome] Unknown list. Use welcomer or new-player."), run(console, "welcome add nope x"));
        assertEquals(List.of("[Welcome] 'x' is not a number."), run(console, "welcome remove new x"));
        assertEquals(List.of("[Welcome] There is no reward #3 in new-player."), run(console, "welcome remove new 3"));
        // Index 0 is refused with the same message as the out-of-range 3, because numbering starts
        // at 1.
        assertEquals(List.of("[Welcome] There is no reward #0 in new-player."), run(console, "welcome remove new 0"));
        assertEquals(List.of("give %player% bread 16", "say hello  there"), saved("new-player"));
    }

    @Test
    void resetLetsEveryoneWelcomeAgain() throws Exception {
        start();
        Player alice = server.join("Alice");
        server.join("Bob");
        // Alice welcomes Bob first, so a second /w Bob would be refused as already welcomed unless
        // the reset clears that record.
        run(alice, "w Bob");

        assertEquals(List.of("[Welcome] Cleared the welcome list of Bob - everyone can welcome them again."),
                run(server.getConsoleSender(), "welcome reset Bob"));
        // get(0) is the broadcast line; any later lines go to Alice alone.
        assertEquals("Alice welcomed Bob to PlayServer.example!", run(alice, "w Bob").get(0));
    }

    @Test
    void testOpensWindowWithoutCountingAJoin() throws Exception {
        start();
        Player alice = server.join("Alice");
        Player bob = server.join("Bob");
        // Quitting and rejoining makes Bob a returning player, so his join opens no window and
        // does not add to the join count of 2.
        server.quit(bob);
        bob = server.join("Bob");
        // Clears Alice's earlier messages so that text(alice) starts with the announcement that
        // the test command causes.
        clear(alice);

        assertEquals(List.of("[Welcome] Test welcome window opened for Bob."),
                run(server.getConsoleSender(), "welcome test Bob"));
        // The reopened window is announced with the current count (#2) and does not add to it,
        // which the status line below confirms.
        assertEquals("Bob joined PlayServer.example for the first time! (#2)", text(alice).get(0));
        assertEquals("Alice welcomed Bob to PlayServer.example!", run(alice, "w Bob").get(0));
        assertEquals("  Total joins: 2", run(server.getConsoleSender(), "welcome status").get(1));
        assertEquals(List.of("[Welcome] Usage: /welcome test <player>"), run(server.getConsoleSender(), "welcome test"));
    }

    @Test
    void statusReportsWhatIsHeld() throws Exception {
        start();
        server.join("Alice");
        server.join("Bob");
        assertEquals(List.of("[Welcome] LunarWelcome status", "  Total joins: 2", "  Players being tracked right now: 2",
                "  Reward commands: 1 welcomer, 1 new-player", "  Text format: & colour codes"),
                run(server.getConsoleSender(), "welcome status"));
    }

    @Test
    void needsPermissionHelpsAndCompletes() throws Exception {
        start();
        Player alice = server.join("Alice");
        assertEquals(List.of("You don't have permission to do that."), run(alice, "welcome status"));
        assertEquals(List.of(), server.tabComplete(alice, "welcome "));

        CommandSender console = server.getConsoleSender();
        List<String> help = run(console, "welcome");
        // The bare command prints a 9-line help, and an unknown subcommand must print exactly the
        // same help.
        assertEquals(9, help.size());
        assertEquals(help, run(console, "welcome nonsense"));
        // Only subcommands starting with re are offered, in the order remove, reset, reload.
        assertEquals(List.of("remove", "reset", "reload"), server.tabComplete(console, "welcome re"));
        assertEquals(List.of("welcomer", "new-player"), server.tabComplete(console, "welcome add "));
        // The lowercase a must still match the online player Alice.
        assertEquals(List.of("Alice"), server.tabComplete(console, "welcome reset a"));
        // The text argument of add gets no suggestions.
        assertEquals(List.of(), server.tabComplete(console, "welcome add welcomer "));
    }
}
