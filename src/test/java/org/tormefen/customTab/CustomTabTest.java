/*
 * These tests run the CustomTab plugin against an in-process Server with LuckPerms and Vault. Each
 * test writes a YAML config to plugins/CustomTab/config.yml, enables the plugin, then polls
 * player-list components until their MiniMessage text shows the expected prefixes, header, footer
 * or reply. The @After method disables the plugin and deletes the config, so no test sees
 * another's settings.
 */
package org.tormefen.customTab;

import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.function.Supplier;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.luckperms.api.LuckPerms;
import net.luckperms.plugin.LuckPermsPlugin;
import net.milkbowl.vault.chat.Chat;
import org.bukkit.*;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.junit.*;

public class CustomTabTest {

    private static final Path CONFIG = Path.of("plugins/CustomTab/config.yml");
    private final Server server = new Server();
    private final LuckPermsPlugin luckPerms = new LuckPermsPlugin();
    private final CustomTab plugin = new CustomTab();
    private final Player alice = new Player("Alice", false);

    /**
     * LuckPerms must be registered and the config written before enabling. Alice joins last
     * because callEvent only reaches listeners registered by then.
     */
    private void enable(String config) throws Exception {
        server.register(LuckPerms.class, luckPerms.api());
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, config);
        Bukkit.setServer(server);
        server.enablePlugin(plugin);
        server.join(alice);
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, since updates may land on other threads.
     * A null component reads as empty, and a failure reports the last text seen.
     */
    private static void await(Supplier<Component> shown, String text) throws InterruptedException {
        String seen = "";
        for (int i = 0; i < 100 && !seen.contains(text); i++) {
            Thread.sleep(50);
            seen = shown.get() == null ? "" : MiniMessage.miniMessage().serialize(shown.get());
        }
        assertTrue(seen, seen.contains(text));
    }

    @After
    public void disable() throws Exception {
        server.disablePlugin(plugin);
        Files.deleteIfExists(CONFIG);
    }

    @Test
    public void disablesWithoutLuckPerms() {
        Bukkit.setServer(server);
        server.enablePlugin(plugin);
        // No LuckPerms provider is registered, so the plugin is expected to switch itself off.
        assertFalse(plugin.isEnabled());
    }

    @Test
    public void showsPrefixesHighestFirstAndOnlineCount() throws Exception {
        luckPerms.setPrefix(alice.getUniqueId(), 1, "[VIP]");
        luckPerms.setPrefix(alice.getUniqueId(), 9, "[Admin]");
        Player bob = new Player("Bob", false);
        server.join(bob);
        enable("header: <online>/<max>\nrefresh-interval-seconds: 0\nluckperms: {prefix-separator: '+'}");
        // Priority 9 comes before priority 1, joined by the configured '+' separator.
        await(alice::playerListName, "[Admin]+[VIP]<white>Alice");
        // Bob and Alice are online, and the server's maximum is 20.
        await(bob::playerListHeader, "2/20");
        server.quit(alice);
        await(bob::playerListHeader, "1/20");
    }

    @Test
    public void fallsBackToVaultPrefix() throws Exception {
        Chat chat = new Chat();
        chat.setPlayerPrefix(alice, "[Vault]");
        server.register(Chat.class, chat);
        server.addPlugin(() -> "Vault");
        // No LuckPerms prefix is set for Alice, so [Vault] can only come from the Chat provider.
        enable("luckperms: {use-vault-fallback: true}");
        await(alice::playerListName, "[Vault]");
    }

    @Test
    public void reloadsOnlyWithPermission() throws Exception {
        enable("footer: before");
        Files.writeString(CONFIG, "footer: after");
        Command reload = plugin.getCommand("tabmanagerreload");
        reload.execute(alice, "tabmanagerreload", new String[0]);
        // Alice is not an op, so hasPermission denies her.
        await(alice::lastMessage, "permission");
        Player admin = new Player("Admin", true);
        reload.execute(admin, "tabmanagerreload", new String[0]);
        await(alice::playerListFooter, "after");
        await(admin::lastMessage, "reloaded!");
    }

    @Test
    public void refreshesUntilDisabled() throws Exception {
        enable("refresh-interval-seconds: 1");
        await(alice::playerListName, "Alice");
        luckPerms.setPrefix(alice.getUniqueId(), 1, "[New]");
        await(alice::playerListName, "[New]");
        disable();
        luckPerms.setPrefix(alice.getUniqueId(), 1, "[Old]");
        // Waits longer than the 1-second interval, so a refresh still running would have had time
        // to show [Old].
        Thread.sleep(1500);
        await(alice::playerListName, "[New]");
    }
}
