// Stand-in for the Paper API: something that happened, which a handler may cancel.
package org.bukkit.event;

public abstract class Event {

    /**
     * Every event can be cancelled here; in Bukkit only Cancellable ones can.
     */
    private volatile boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
