// Stand-in for the Paper API: a click in an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends InventoryEvent {

    private final HumanEntity whoClicked;
    private final int rawSlot;
    private final boolean rightClick;

    public InventoryClickEvent(Inventory inventory, HumanEntity whoClicked, int rawSlot, boolean rightClick) {
        super(inventory);
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /**
     * The constructor sets this directly; Bukkit derives it from the event's ClickType.
     */
    public boolean isRightClick() {
        return rightClick;
    }
}
