// Stand-in for the Paper API: the item types this plug-in shows.
package org.bukkit;

public enum Material {
    BARRIER, CAKE, DIAMOND, GRAY_STAINED_GLASS_PANE, LIME_DYE, PAPER
}
