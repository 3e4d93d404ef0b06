/*
 * Drives the chest-menu reward editor that /welcome edit opens for an op. Reward entries fill
 * slots from 0 and buttons sit at 45 and above. A left click on an entry or on the add button
 * closes the menu and prompts for a command in chat, and a right click removes the entry. The next
 * chat line is consumed rather than shown, and CANCEL aborts. Every click and drag in the menu
 * must be cancelled so that items cannot be taken.
 */
package xyz.torvetro.lunarwelcome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RewardEditorTest extends ServerTest {

    private Player alice;

    /**
     * Each test starts with Alice as op, online, and with the editor open on the welcomer list.
     */
    @BeforeEach
    void openEditor() throws Exception {
        start();
        server.op("Alice");
        alice = server.join("Alice");
        run(alice, "welcome edit");
    }

    /**
     * Reads the plain display name of the item in a slot of Alice's currently open menu; it fails
     * if no menu is open.
     */
    private String slot(int slot) {
        return Msg.plain(alice.getOpenInventory().getItem(slot).getItemMeta().displayName());
    }

    private void type(String line) throws Exception {
        // The prompt must cancel the chat line so others never see it; the tick then runs any
        // scheduled tasks before the asserts.
        assertTrue(server.chat(alice, line).isCancelled());
        server.tick();
    }

    @Test
    void opensWithEntriesAndEditsThroughClicksAndChat() throws Exception {
        assertEquals("Rewards » Welcomer", Msg.plain(alice.getOpenInventory().getTitle()));
        assertEquals("#1 » /give %player% diamond 1", slot(0));
        assertEquals("ADD REWARD", slot(45));

        assertTrue(server.click(alice, 45, false).isCancelled());
        assertNull(alice.getOpenInventory(), "the menu closes for the chat prompt");
        type("/say one two");
        // The new reward becomes entry #2, and the menu must be open again for slot to read it.
        assertEquals("#2 » /say one two", slot(1));

        // A left click on entry 1 edits it in place; the replacement keeps its position at the
        // front of the list.
        server.click(alice, 0, false);
        type("give %player% emerald 2");
        assertEquals(List.of("give %player% emerald 2", "say one two"), plugin.getRewards("welcomer"));

        // A right click removes the entry; the remaining reward is renumbered from #2 to #1.
        assertTrue(server.click(alice, 0, true).isCancelled());
        assertEquals(List.of("say one two"), plugin.getRewards("welcomer"));
        assertEquals("#1 » /say one two", slot(0));

        server.click(alice, 0, false);
        type("CANCEL");
        assertEquals(List.of("say one two"), plugin.getRewards("welcomer"));
        // The Cancelled reply is the last message Alice received, so the list check above covers
        // an untouched list.
        assertEquals("[Welcome] Cancelled.", text(alice).get(text(alice).size() - 1));
    }

    @Test
    void buttonsSwitchListsAndEveryClickOrDragIsCancelled() throws Exception {
        // 50 switches to new-player and 48 back to welcomer. 46 and the raw slot 60, which is
        // outside the slots the menu uses, must still be cancelled, and 53 closes the menu.
        assertTrue(server.click(alice, 50, false).isCancelled());
        assertEquals("Rewards » New player", Msg.plain(alice.getOpenInventory().getTitle()));
        assertEquals("#1 » /give %player% bread 16", slot(0));
        assertTrue(server.click(alice, 48, false).isCancelled());
        assertEquals("#1 » /give %player% diamond 1", slot(0));
        assertTrue(server.click(alice, 46, false).isCancelled());
        assertTrue(server.click(alice, 60, false).isCancelled());
        assertTrue(server.drag(alice).isCancelled());
        assertTrue(server.click(alice, 53, false).isCancelled());
        assertNull(alice.getOpenInventory());
    }

    @Test
    void quittingDropsThePendingPrompt() throws Exception {
        server.click(alice, 45, false);
        // Quitting must discard the prompt the add button opened, so after rejoining, a chat line
        // is ordinary chat again.
        server.quit(alice);
        alice = server.join("Alice");
        assertFalse(server.chat(alice, "hello").isCancelled());
        server.tick();
        assertEquals(List.of("give %player% diamond 1"), plugin.getRewards("welcomer"));
    }
}
