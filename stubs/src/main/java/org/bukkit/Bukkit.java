// Stand-in for Paper's Bukkit.
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;

public final class Bukkit {

    private static Server server;

    public static void setServer(Server server) { Bukkit.server = server; }
    public static Server getServer() { return server; }
    /**
     * These return the Server itself, while Bukkit returns separate manager and scheduler objects.
     */
    public static Server getServicesManager() { return server; }
    public static Server getPluginManager() { return server; }
    public static Server getScheduler() { return server; }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
}
