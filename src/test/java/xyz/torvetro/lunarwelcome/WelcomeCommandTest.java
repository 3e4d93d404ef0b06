/*
 * Tests /w <player>. A successful welcome is broadcast, or with broadcast-welcome off is told only
 * to the two players. It thanks the welcomer, plays a sound to both, and runs the welcomer list
 * and then the new-player list as console commands with the placeholders filled in. Each refusal
 * has its own message. Tab completion offers only online players whose window is still open and
 * whom the sender has not yet welcomed.
 */
package xyz.torvetro.lunarwelcome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class WelcomeCommandTest extends ServerTest {

    private static final String BROADCAST = "Alice welcomed Bob to PlayServer.example!";

    @Test
    void welcomeBroadcastsThanksAndRunsBothRewardLists() throws Exception {
        // Rewards are edited before start so the plug-in loads this command. The expected output
        // shows that in the welcomer list %player% and %welcomer% are both Alice, %newplayer% is
        // Bob and %server% is the server name, while in the new-player list %player% is Bob.
        edit("rewards.yml", "welcomer", List.of("/say %player% %newplayer% %welcomer% %server%"));
        start();
        Player alice = server.join("Alice");
        Player bob = server.join("Bob");
        Player carol = server.join("Carol");
        // Alice is left uncleared because run clears her messages itself.
        clear(bob, carol, server.getConsoleSender());

        assertEquals(List.of(BROADCAST, "Thanks for welcoming Bob! Your reward is on its way."), run(alice, "w Bob"));
        assertEquals(List.of(BROADCAST, "Alice welcomed you to PlayServer.example!"), text(bob));
        assertEquals(List.of(BROADCAST), text(carol));
        assertEquals(BROADCAST, text(server.getConsoleSender()).get(0));
        assertEquals("minecraft:entity.experience_orb.pickup", alice.sounds().get(alice.sounds().size() - 1).name().asString());
        assertEquals("minecraft:entity.experience_orb.pickup", bob.sounds().get(bob.sounds().size() - 1).name().asString());
        // Commands that no plug-in owns are recorded in run order without the slash, so the
        // welcomer reward comes before the new-player one.
        assertEquals(List.of("say Alice Bob Alice PlayServer.example", "give Bob bread 16"), server.consoleCommands());
    }

    @Test
    void withoutBroadcastOnlyTheTwoSeeTheWelcome() throws Exception {
        start("broadcast-welcome", false);
        Player alice = server.join("Alice");
        Player bob = server.join("Bob");
        Player carol = server.join("Carol");
        clear(bob, carol, server.getConsoleSender());

        assertEquals(BROADCAST, run(alice, "w Bob").get(0));
        assertEquals(BROADCAST, text(bob).get(0));
        assertEquals(List.of(), text(carol));
        // The default welcomer reward still runs even though the broadcast is off.
        assertEquals(List.of("give Alice diamond 1", "give Bob bread 16"), server.consoleCommands());
        assertEquals(List.of(), text(server.getConsoleSender()));
    }

    @Test
    void refusalsEachGiveTheirMessage() throws Exception {
        // A 2-second window keeps the expiry check short, and a 60-second cooldown makes the
        // cooldown refusal certain.
        start("welcome-window-seconds", 2, "welcome-cooldown-seconds", 60);
        Player alice = server.join("Alice");
        server.join("Bob");
        Player carol = server.join("Carol");
        Player dave = server.join("Dave");
        // Clearing here means the final count covers only rewards from this test's welcome.
        server.consoleCommands().clear();

        assertEquals(List.of("You can't welcome yourself."), run(alice, "w Alice"));
        assertEquals(List.of("Usage: /w <player>"), run(alice, "w"));
        // Both no argument and two arguments give the usage line.
        assertEquals(List.of("Usage: /w <player>"), run(alice, "w Bob Carol"));
        assertEquals(List.of("That player is not online."), run(alice, "w Nobody"));
        assertEquals(List.of("Only players can welcome someone."), run(server.getConsoleSender(), "w Bob"));
        dave.setPermission("lunarwelcome.welcome", false);
        assertEquals(List.of("You don't have permission to do that."), run(dave, "w Bob"));

        run(alice, "w Bob");
        // Alice is also on cooldown here, so the already-welcomed check must come before the
        // cooldown check.
        assertEquals(List.of("You have already welcomed Bob."), run(alice, "w Bob"));
        assertEquals(List.of("You can welcome again in 60s."), run(alice, "w Carol"));

        server.quit(carol);
        server.join("Carol");
        // Rejoining makes Carol a returning player. The not-a-new-player refusal wins over Alice's
        // running cooldown.
        assertEquals(List.of("Carol is not a new player."), run(alice, "w Carol"));
        Thread.sleep(2100);
        // After 2.1 s, Dave's 2-second window has run out; this check too comes before the
        // cooldown.
        assertEquals(List.of("The time to welcome Dave has run out."), run(alice, "w Dave"));
        // The one welcome yields 2 commands: one welcomer reward and one new-player reward.
        assertEquals(2, server.consoleCommands().size(), "only the one welcome was rewarded");
    }

    @Test
    void tabOffersOpenWindowsButNotSelfOrAlreadyWelcomed() throws Exception {
        start();
        Player alice = server.join("Alice");
        server.join("Bob");
        server.join("Carol");
        server.join("Cecil");
        // Cecil quits and rejoins so that he joins as a returning player without an open window,
        // and he is left out of the suggestions.
        server.quit(server.getPlayerExact("Cecil"));
        server.join("Cecil");
        run(alice, "w Bob");

        assertEquals(List.of("Carol"), server.tabComplete(alice, "w "));
        // Bob is the only name starting with b, and he is left out once Alice has welcomed him.
        assertEquals(List.of(), server.tabComplete(alice, "w b"));
    }
}
