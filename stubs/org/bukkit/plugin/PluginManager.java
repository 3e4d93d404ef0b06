// Stand-in for the Paper API: registers listeners and hands each event to their handlers.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are scanned; Bukkit also takes the class's own non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, info));
            }
        }
    }

    /** Runs the handlers of the event's type, LOWEST to MONITOR; cancelled events skip ignoreCancelled ones. */
    public <T extends Event> T callEvent(T event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Handler handler : handlers) {
                if (handler.info().priority() != priority
                        || handler.method().getParameterTypes()[0] != event.getClass()
                        || (handler.info().ignoreCancelled() && event.isCancelled())) {
                    continue;
                }
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // A failing handler ends the dispatch with this exception; Bukkit logs the
                    // error and runs the remaining handlers.
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(),
                            e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        return event;
    }
}
