// Stand-in for Vault's Chat service.
package net.milkbowl.vault.chat;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

public class Chat {

    private final Map<String, String> prefixes = new ConcurrentHashMap<>();

    /**
     * Keyed by name only, whereas Vault's Chat passes the player's world to its provider.
     */
    public void setPlayerPrefix(Player player, String prefix) { prefixes.put(player.getName(), prefix); }
    public String getPlayerPrefix(Player player) { return prefixes.get(player.getName()); }
}
