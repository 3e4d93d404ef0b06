/*
 * Tests what a player's join does. On a first join, the plug-in sends every online player and the
 * console a two-line announcement carrying the join number, plays a sound and opens a welcome
 * window for the newcomer. A returning join does none of this. The plug-in decides what counts as
 * a first join from its own saved list rather than from the server's record.
 */
package xyz.torvetro.lunarwelcome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class JoinListenerTest extends ServerTest {

    @Test
    void firstJoinOpensWindowAndBroadcastsReturningJoinDoesNot() throws Exception {
        start();
        Player alice = server.join("Alice");
        // Drops the messages from Alice's own first join so that only Bob's announcement is
        // compared; sounds are not cleared.
        clear(alice, server.getConsoleSender());
        Player bob = server.join("Bob");

        List<String> broadcast = List.of("Bob joined PlayServer.example for the first time! (#2)",
                "Type /w <name> to welcome them and get a reward.");
        assertEquals(broadcast, text(alice));
        assertEquals(broadcast, text(bob));
        assertEquals(broadcast, text(server.getConsoleSender()));
        // The first child of the first message is expected to be the name part, coloured aqua.
        assertEquals(NamedTextColor.AQUA, bob.received().get(0).children().get(0).color());
        // Index 1 skips the sound left over from Alice's own join, because clear removes only
        // messages.
        assertEquals("minecraft:entity.player.levelup", alice.sounds().get(1).name().asString());
        assertTrue(plugin.getManager().isWindowOpen(bob.getUniqueId()));

        clear(alice);
        server.quit(bob);
        assertFalse(plugin.getManager().isWindowOpen(bob.getUniqueId()), "quitting drops the window");
        server.join("Bob");
        assertEquals(List.of(), text(alice));
        assertFalse(plugin.getManager().isWindowOpen(bob.getUniqueId()));
    }

    @Test
    void ownSeenListDecidesAndSurvivesRestart() throws Exception {
        start();
        server.join("Alice");
        server.stop();

        // played-before.txt in the data folder still lists Alice, so the server reports that she
        // has played before. The count saved from the first run (1) makes her join #2.
        start("use-vanilla-first-join", false);
        Player alice = server.join("Alice");
        assertEquals("Alice joined PlayServer.example for the first time! (#2)", text(alice).get(0),
                "the server has seen Alice, the plug-in has not");

        // restart calls start() with no changes, which keeps the edited config.yml; now the
        // plug-in's own list holds Alice, so there is no announcement and the count stays at 2.
        restart();
        assertEquals(List.of(), text(server.join("Alice")));
        assertEquals(2, plugin.getManager().getJoinCount());
    }
}
