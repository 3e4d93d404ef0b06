// Stand-in for the Paper API: runs tasks on later ticks of the main thread, or on another thread.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private long currentTick;

    /** Runs once, on the next tick. */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return schedule(task, 1, 0);
    }

    /** Runs after {@code delay} ticks, then every {@code period} ticks (20 a second). */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(task, Math.max(1, delay), Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        BukkitTask handle = new BukkitTask(task, currentTick, 0);
        new Thread(() -> {
            if (!handle.isCancelled()) {
                task.run();
            }
        }, "async-task").start();
        return handle;
    }

    private BukkitTask schedule(Runnable task, long delay, long period) {
        // The plug-in is unused; Paper rejects a disabled one.
        BukkitTask handle = new BukkitTask(task, currentTick + delay, period);
        tasks.add(handle);
        return handle;
    }

    /** Host side: one tick of the main thread runs every task that is due. */
    public void tick() {
        currentTick++;
        for (BukkitTask handle : tasks) {
            if (handle.isCancelled()) {
                tasks.remove(handle);
            } else if (handle.nextTick <= currentTick) {
                if (handle.period > 0) {
                    handle.nextTick += handle.period;
                } else {
                    tasks.remove(handle);
                }
                // A throwing task aborts the tick; Paper logs it and continues.
                handle.task.run();
            }
        }
    }
}
