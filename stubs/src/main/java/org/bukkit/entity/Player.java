// Stand-in for Paper's Player: an op has every permission, others none.
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;
    private final boolean op;
    private final UUID uniqueId = UUID.randomUUID();
    private volatile Component listName, listHeader, listFooter, lastMessage;

    public Player(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public boolean isOnline() { return Bukkit.getOnlinePlayers().contains(this); }
    /**
     * Fixed at 0, unlike Paper's measured latency.
     */
    public int getPing() { return 0; }
    public boolean hasPermission(String permission) { return op; }
    /**
     * Keeps only the latest message for tests to read back, while Paper sends it to the client.
     */
    public void sendMessage(Component message) { lastMessage = message; }
    public Component lastMessage() { return lastMessage; }
    public void playerListName(Component name) { listName = name; }
    public Component playerListName() { return listName; }
    public Component playerListHeader() { return listHeader; }
    public Component playerListFooter() { return listFooter; }

    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        listHeader = header;
        listFooter = footer;
    }
}
