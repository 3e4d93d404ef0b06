/*
 * Shows one of two reward command lists in a 54-slot chest menu and lets a player edit it by
 * clicking and then typing in chat. The first 45 slots show one paper item per command, and the
 * bottom row holds the add, list-switch and close buttons. Clicks inside the menu are always
 * cancelled. A right click deletes an entry at once, while a left click or the add button closes
 * the menu and stores a Pending request under the player's UUID. The player's next chat message is
 * then taken from the async chat event, applied on the server thread, and the menu is reopened.
 */
package xyz.torvetro.lunarwelcome;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * In-game GUI for managing the reward lists.
 *
 * <p>Entries are edited by clicking them and typing the new command in chat.</p>
 */
public class RewardEditor implements Listener {

    /**
     * Keys for the plugin's reward lists; open uses the welcomer title only for WELCOMER and the
     * new-player title for any other name.
     */
    public static final String WELCOMER = "welcomer";
    public static final String NEW_PLAYER = "new-player";

    private static final List<String> LISTS = List.of(WELCOMER, NEW_PLAYER);

    /**
     * Slots 0 to 44 (five rows) hold entries; the sixth row starts at 45, so these are its first,
     * fourth, sixth and last slots.
     */
    private static final int SLOT_ADD = 45;
    private static final int SLOT_WELCOMER = 48;
    private static final int SLOT_NEW_PLAYER = 50;
    private static final int SLOT_CLOSE = 53;

    private final LunarWelcome plugin;

    /** Players waiting to type a command in chat after clicking an entry or "add". */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public RewardEditor(LunarWelcome plugin) {
        this.plugin = plugin;
    }

    // -- GUI --------------------------------------------------------------

    private record Pending(String list, int index) {
    }

    /**
     * Event handlers recognise this menu by checking the inventory holder with instanceof, and
     * they read which list it shows from list.
     */
    private static final class Holder implements InventoryHolder {
        private final String list;
        private Inventory inventory;

        Holder(String list) {
            this.list = list;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    public void open(Player player, String listName) {
        if (!player.isOnline()) {
            return;
        }
        Holder holder = new Holder(listName);
        String title = WELCOMER.equals(listName)
                ? "&8Rewards &7» &fWelcomer"
                : "&8Rewards &7» &fNew player";
        Inventory inv = Bukkit.createInventory(holder, 54,
                plugin.settings().parse(title));
        // The inventory can only be set here, because createInventory needs the holder before it
        // returns the inventory.
        holder.inventory = inv;

        // Menu items.
        List<String> rewards = plugin.getRewards(listName);
        // At most 45 entries are shown; commands past index 44 stay in the list but cannot be
        // clicked or edited here.
        for (int i = 0; i < rewards.size() && i < 45; i++) {
            inv.setItem(i, item(Material.PAPER,
                    "&f#" + (i + 1) + " &7» &a/" + shorten(rewards.get(i)),
                    "&8" + rewards.get(i),
                    "",
                    "&eLeft-click &7to change this command",
                    "&cRight-click &7to delete it"));
        }

        // Buttons.
        ItemStack pad = item(Material.GRAY_STAINED_GLASS_PANE, " ");
        // The whole bottom row is filled with panes first, and then the buttons overwrite four
        // slots, so 46, 47, 49, 51 and 52 stay as padding.
        for (int slot = 45; slot < 54; slot++) {
            inv.setItem(slot, pad);
        }
        inv.setItem(SLOT_ADD, item(Material.LIME_DYE,
                "&a&lADD REWARD",
                "&7Click, then type the command",
                "&7in chat (no slash needed).",
                "",
                "&8Example: &7give %player% diamond 1"));
        inv.setItem(SLOT_WELCOMER, item(Material.DIAMOND,
                "&b&lWELCOMER REWARDS" + (WELCOMER.equals(listName) ? " &a(open)" : ""),
                "&7Given to the player who types &f/w",
                "&8" + plugin.getRewards(WELCOMER).size() + " command(s)"));
        inv.setItem(SLOT_NEW_PLAYER, item(Material.CAKE,
                "&d&lNEW PLAYER REWARDS" + (NEW_PLAYER.equals(listName) ? " &a(open)" : ""),
                "&7Given to the new player who",
                "&7just got welcomed",
                "&8" + plugin.getRewards(NEW_PLAYER).size() + " command(s)"));
        inv.setItem(SLOT_CLOSE, item(Material.BARRIER, "&c&lCLOSE"));

        player.openInventory(inv);
    }

    /**
     * Keeps names at 40 characters or fewer; a 50-character command becomes its first 37
     * characters plus "...", which is 40.
     */
    private String shorten(String s) {
        return s.length() > 40 ? s.substring(0, 37) + "..." : s;
    }

    /**
     * Lore is only set when lines are given, so calls with just a name, like the pad and CLOSE
     * items, get a display name only.
     */
    private ItemStack item(Material material, String name, String... lore) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(line(name));
            if (lore.length > 0) {
                List<Component> text = new ArrayList<>(lore.length);
                for (String line : lore) {
                    text.add(line(line));
                }
                meta.lore(text);
            }
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Turns italics off, since item names and lore otherwise render italic in the client.
     */
    private Component line(String text) {
        return plugin.settings().parse(text).decoration(TextDecoration.ITALIC, false);
    }

    // -- events -----------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        // Every click is cancelled once the holder matches, including clicks in the player's own
        // inventory below, so no items can be taken or placed.
        if (!(event.getInventory().getHolder() instanceof Holder holder)) {
            return;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        String list = holder.list;
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= 54) {
            return;
        }

        if (slot < 45) {
            // Existing entry.
            List<String> rewards = plugin.getRewardsCopy(list);
            // Paper slots are filled only up to the list size, so a click on an empty entry slot
            // does nothing.
            if (slot >= rewards.size()) {
                return;
            }
            // The clicked slot is the list index, so removing it and reopening redraws the menu
            // with later entries moved up by one.
            if (event.isRightClick()) {
                String removed = rewards.remove(slot);
                plugin.setRewards(list, rewards);
                plugin.sendPrefixed(player, "&cRemoved: &7" + removed);
                // Refresh in place.
                open(player, list);
            } else {
                // Any click that is not a right click, including a shift-left click, starts an
                // edit of this entry.
                prompt(player, list, slot, rewards.get(slot));
            }
            return;
        }

        switch (slot) {
            // Index -1 tells apply to append instead of replace.
            case SLOT_ADD -> prompt(player, list, -1, null);
            case SLOT_WELCOMER -> open(player, WELCOMER);
            case SLOT_NEW_PLAYER -> open(player, NEW_PLAYER);
            case SLOT_CLOSE -> player.closeInventory();
            default -> { /* padding */ }
        }
    }

    /**
     * Drags are cancelled too, because they can place items without firing the click handler.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Holder) {
            event.setCancelled(true);
        }
    }

    // -- chat input -------------------------------------------------------

    private void prompt(Player player, String list, int index, String current) {
        // The menu is closed so the player can type; put replaces any earlier request from the
        // same player.
        player.closeInventory();
        pending.put(player.getUniqueId(), new Pending(list, index));
        plugin.sendPrefixed(player, index < 0
                ? "&eType the reward command in chat &7(no slash needed)&e."
                : "&eType the new command for &f#" + (index + 1) + "&e.");
        if (current != null) {
            plugin.sendPrefixed(player, "&7Current: &f" + current);
        }
        plugin.sendPrefixed(player, "&7Placeholders: &f%player% %newplayer% %welcomer%");
        plugin.sendPrefixed(player, "&7Type &ccancel &7to go back.");
    }

    /**
     * LOWEST priority runs this before other listeners, so cancelling the message hides it from
     * later ones that ignore cancelled events.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // Every chat message passes through here on an async thread; the empty check skips the map
        // lookup when no one is editing.
        if (pending.isEmpty()) {
            return;
        }
        Player player = event.getPlayer();
        // remove consumes the request, so only the first message after a prompt is used.
        Pending request = pending.remove(player.getUniqueId());
        if (request == null) {
            return;
        }
        event.setCancelled(true);
        String raw = Msg.plain(event.message()).trim();
        // Work with menus and reward lists is moved off the async chat thread onto the server
        // thread.
        Bukkit.getScheduler().runTask(plugin, () -> apply(player, request, raw));
    }

    /**
     * "cancel" in any case reopens the menu unchanged. A leading slash is dropped, so "/give Steve
     * diamond 1" is stored as "give Steve diamond 1". If the stored index is no longer valid, for
     * example editing #3 after the list shrank to 2, the command is appended instead.
     */
    private void apply(Player player, Pending request, String raw) {
        String list = request.list();
        if (raw.equalsIgnoreCase("cancel")) {
            plugin.sendPrefixed(player, "&7Cancelled.");
            open(player, list);
            return;
        }
        String command = raw.startsWith("/") ? raw.substring(1) : raw;
        List<String> rewards = plugin.getRewardsCopy(list);
        if (request.index() >= 0 && request.index() < rewards.size()) {
            rewards.set(request.index(), command);
            plugin.sendPrefixed(player, "&aUpdated #" + (request.index() + 1) + ": &f" + command);
        } else {
            rewards.add(command);
            plugin.sendPrefixed(player, "&aAdded: &f" + command);
        }
        plugin.setRewards(list, rewards);
        open(player, list);
    }

    /**
     * Drops any pending chat request for this UUID, so the player's next message is not taken as a
     * command.
     */
    public void clear(UUID uuid) {
        if (!pending.isEmpty()) {
            pending.remove(uuid);
        }
    }

    /** The list names exposed to the GUI buttons. */
    public static List<String> lists() {
        // List.of returned a list that cannot be changed, so callers cannot alter the names.
        return LISTS;
    }
}
