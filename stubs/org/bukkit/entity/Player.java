// Stand-in for the Paper API: an online player. Sounds and inventories shown to them are kept and printed.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Player extends CommandSender implements HumanEntity, OfflinePlayer {

    private final UUID uuid;
    private final boolean playedBefore;
    private final List<Sound> sounds = new CopyOnWriteArrayList<>();
    private volatile boolean online = true;
    private volatile Inventory open;

    public Player(Server server, String name, UUID uuid, boolean playedBefore) {
        super(server, name);
        this.uuid = uuid;
        this.playedBefore = playedBefore;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public boolean isOnline() {
        return online;
    }

    /** Host side: the player has left. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void playSound(Sound sound) {
        sounds.add(sound);
        show("(sound " + sound.name().asString() + ")");
    }

    /** Host side: every sound played so far. */
    public List<Sound> sounds() {
        return sounds;
    }

    public void openInventory(Inventory inventory) {
        // Opening fires no inventory events and returns nothing, whereas Bukkit returns the
        // InventoryView it opened.
        open = inventory;
        show("(opens \"" + plain(inventory.getTitle()) + "\")");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                StringBuilder line = new StringBuilder("  slot " + slot + " " + item.getType() + ": "
                        + plain(item.getItemMeta().displayName()));
                for (Component lore : item.getItemMeta().lore()) {
                    line.append(" | ").append(plain(lore));
                }
                System.out.println(line);
            }
        }
    }

    public void closeInventory() {
        if (open != null) {
            open = null;
            show("(closes the inventory)");
        }
    }

    /** Host side: the inventory the player has open, or null. */
    public Inventory getOpenInventory() {
        // Bukkit instead returns an InventoryView, never null, that shows the player's own
        // inventory when nothing else is open.
        return open;
    }
}
