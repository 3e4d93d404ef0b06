// Stand-in for the Paper API: whoever runs a command. What it receives is kept and printed.
package org.bukkit.command;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;

public class CommandSender implements Audience {

    private final Server server;
    private final String name;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<Component> received = new CopyOnWriteArrayList<>();

    public CommandSender(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.hasDefaultPermission(this, permission);
    }

    /** Host side: grants or takes away one permission, as a permissions plug-in would. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public void sendMessage(Component message) {
        received.add(message);
        show(plain(message));
    }

    /** Host side: every message received so far. */
    public List<Component> received() {
        return received;
    }

    protected static String plain(Component text) {
        return text == null ? "" : PlainTextComponentSerializer.plainText().serialize(text);
    }

    protected void show(String text) {
        System.out.println("[" + name + "] " + text);
    }
}
