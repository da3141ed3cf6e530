/*
 * Shows a tab-list header and footer with live online and maximum player counts, and gives each
 * player a list name built from their LuckPerms prefixes, with an optional Vault prefix fallback,
 * all rendered through MiniMessage. The plugin needs LuckPerms, loads the config, then registers
 * join/quit listeners, the reload command and a repeating refresh timer. Each update builds its
 * text off the main thread and hands the actual sends back to the main thread through runTask. The
 * template and interval fields are rewritten by the reload command and read by those asynchronous
 * updates.
 */
package org.tormefen.customTab;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.milkbowl.vault.chat.Chat;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public final class CustomTab extends JavaPlugin implements Listener {

    /**
     * Stays null if enabling stops before the hook; updatePlayerTabAppearance returns early in
     * that case.
     */
    private LuckPerms luckPermsApi;
    /**
     * Remains null when Vault or its Chat service is absent, which also forces useVaultFallback to
     * false in loadConfigValues.
     */
    private Chat vaultChat = null;
    private MiniMessage miniMessage;
    private BukkitTask updateTask;

    /**
     * Header and footer templates accept the <online> and <max> tags; the display format accepts
     * <luckperms_prefix>, <player_name> and <ping>.
     */
    private String headerFormatRaw = "";
    private String footerFormatRaw = "";
    private String playerDisplayFormatRaw = "<luckperms_prefix><white><player_name>";
    private String prefixSeparatorRaw = " ";
    private boolean useVaultFallback = false;
    /**
     * Interval in server ticks at 20 per second; -1 means auto-refresh is off.
     */
    private long refreshIntervalTicks = 100L;

    @Override
    public void onEnable() {
        this.miniMessage = MiniMessage.miniMessage();

        // Without a LuckPerms provider the plugin disables itself and returns before loading
        // config, registering listeners or starting the timer.
        RegisteredServiceProvider<LuckPerms> lpProvider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        if (lpProvider == null) {
            getLogger().severe("LuckPerms API not found! This plugin requires LuckPerms. Disabling.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        this.luckPermsApi = lpProvider.getProvider();
        getLogger().info("Successfully hooked into LuckPerms API.");

        if (Bukkit.getPluginManager().getPlugin("Vault") != null) {
            RegisteredServiceProvider<Chat> vaultProvider = getServer().getServicesManager().getRegistration(Chat.class);
            if (vaultProvider != null) {
                this.vaultChat = vaultProvider.getProvider();
                getLogger().info("Successfully hooked into Vault Chat API (optional).");
            } else {
                getLogger().warning("Vault plugin found, but Vault Chat service could not be loaded.");
            }
        } else {
            getLogger().info("Vault plugin not found, Vault fallback feature will be disabled.");
        }

        // Writes the bundled config.yml only when none exists, so loadConfigValues always has a
        // file to read.
        saveDefaultConfig();
        loadConfigValues();

        Bukkit.getPluginManager().registerEvents(this, this);
        // Throws if plugin.yml does not declare the command, which fails the enable.
        Objects.requireNonNull(getCommand("tabmanagerreload"), "Command 'tabmanagerreload' is not defined in plugin.yml!").setExecutor(this);

        // startUpdateTask cancels any running timer first, so only one refresh timer is left
        // running.
        startUpdateTask();

        getLogger().info("Performing initial tab list update...");
        // Covers players who were already online when the plugin was enabled.
        Bukkit.getOnlinePlayers().forEach(this::schedulePlayerUpdate);
        updateHeaderFooterForAll();

        getLogger().info("CustomTab has been enabled!");
    }

    @Override
    public void onDisable() {
        if (updateTask != null && !updateTask.isCancelled()) {
            updateTask.cancel();
        }
        getLogger().info("CustomTab has been disabled.");
    }

    private void loadConfigValues() {
        // Re-reads the file from disk, so the reload command picks up edits.
        reloadConfig();
        FileConfiguration config = getConfig();

        headerFormatRaw = config.getString("header", "<gold>My Server\n<gray>Online: <green><online><gray>/<red><max>");
        footerFormatRaw = config.getString("footer", "<aqua>Welcome!");
        playerDisplayFormatRaw = config.getString("player-display-format", "<luckperms_prefix><white><player_name>");
        prefixSeparatorRaw = config.getString("luckperms.prefix-separator", " ");
        // The fallback needs both the config flag and a hooked Vault Chat service.
        useVaultFallback = config.getBoolean("luckperms.use-vault-fallback", false) && vaultChat != null;
        long refreshSeconds = config.getLong("refresh-interval-seconds", 5);
        // For example, 5 seconds gives 100 ticks; 0 or a negative value gives -1 and turns the
        // timer off.
        refreshIntervalTicks = (refreshSeconds > 0) ? refreshSeconds * 20L : -1L;

        // The old timer is cancelled so a changed interval takes effect on the restarted one.
        if (updateTask != null && !updateTask.isCancelled()) {
            updateTask.cancel();
        }
        if (refreshIntervalTicks > 0 && isEnabled()) {
            startUpdateTask();
        } else if (updateTask != null) {
            getLogger().info("Tab list auto-refresh disabled.");
        }
    }

    private void startUpdateTask() {
        if (refreshIntervalTicks <= 0) return;

        // Only one refresh task may run at a time
        if (updateTask != null && !updateTask.isCancelled()) {
            updateTask.cancel();
        }

        // Runs asynchronously, first after 20 ticks and then every refreshIntervalTicks, queuing a
        // name update per player plus one header/footer refresh.
        updateTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Stops the timer itself if it fires after the plugin is disabled.
                if (!CustomTab.this.isEnabled()) {
                    this.cancel();
                    return;
                }
                Bukkit.getOnlinePlayers().forEach(CustomTab.this::schedulePlayerUpdate);
                CustomTab.this.updateHeaderFooterForAll();
            }
        }.runTaskTimerAsynchronously(this, 20L, refreshIntervalTicks);

        getLogger().info("Tab list refresh task started (Interval: " + (refreshIntervalTicks / 20.0) + "s).");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        schedulePlayerUpdate(player);
        // The header refresh is delayed two ticks and sends to every online player, including the
        // one who just joined.
        Bukkit.getScheduler().runTaskLaterAsynchronously(this, this::updateHeaderFooterForAll, 2L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Deferred one tick so the count is read after the quit has been processed, not while the
        // leaving player is still listed.
        Bukkit.getScheduler().runTaskLaterAsynchronously(this, this::updateHeaderFooterForAll, 1L);
    }

    private void schedulePlayerUpdate(Player player) {
        if (player == null || !player.isOnline()) return;
        // Each player's LuckPerms lookup runs off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> updatePlayerTabAppearance(player));
    }

    /**
     * Counts are read and the templates deserialized once on the calling thread, then the same
     * components go to every player. For example, with 3 online and a maximum of 20,
     * "<online>/<max>" renders as "3/20".
     */
    public void updateHeaderFooterForAll() {
        int online = Bukkit.getOnlinePlayers().size();
        int max = Bukkit.getMaxPlayers();

        TagResolver placeholders = TagResolver.builder()
                .resolver(Placeholder.parsed("online", String.valueOf(online)))
                .resolver(Placeholder.parsed("max", String.valueOf(max)))
                .build();

        Component finalHeader = miniMessage.deserialize(headerFormatRaw, placeholders);
        Component finalFooter = miniMessage.deserialize(footerFormatRaw, placeholders);

        Bukkit.getScheduler().runTask(this, () -> {
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                // A player may leave between scheduling and execution.
                if (onlinePlayer.isOnline()) {
                    onlinePlayer.sendPlayerListHeaderAndFooter(finalHeader, finalFooter);
                }
            }
        });
    }

    private void updatePlayerTabAppearance(Player player) {
        if (player == null || !player.isOnline() || luckPermsApi == null) return;

        // The returned future completes once the user is loaded, from cache or from storage.
        CompletableFuture<User> userFuture = luckPermsApi.getUserManager().loadUser(player.getUniqueId());

        userFuture.thenAcceptAsync(user -> {
            // The player is checked again because the load may finish after they leave.
            if (user == null || !player.isOnline()) return;

            CachedMetaData metaData = user.getCachedData().getMetaData();
            String luckPermsPrefix = getFormattedPrefix(metaData, player);

            // The prefix is deserialized on its own and inserted as a component, so its colour
            // tags stay inside the placeholder. The name and ping are inserted as parsed markup.
            TagResolver placeholders = TagResolver.builder()
                    .resolver(Placeholder.component("luckperms_prefix", miniMessage.deserialize(luckPermsPrefix)))
                    .resolver(Placeholder.parsed("player_name", player.getName()))
                    .resolver(Placeholder.parsed("ping", String.valueOf(player.getPing())))
                    .build();

            Component finalListName = miniMessage.deserialize(playerDisplayFormatRaw, placeholders);
            setPlayerListName(player, finalListName);

        }).exceptionally(e -> {
            getLogger().severe("Error updating tab for " + player.getName() + ": " + e.getMessage());
            Component defaultName = miniMessage.deserialize("<red>[Error]</red> <white>" + player.getName());
            setPlayerListName(player, defaultName);
            return null;
        });
    }

    private void setPlayerListName(Player player, Component listName) {
        if (!player.isOnline()) return;
        // Player list names are changed only on the main thread; callers from other threads are
        // rescheduled there with a fresh online check.
        if (Bukkit.isPrimaryThread()) {
            player.playerListName(listName);
        } else {
            Bukkit.getScheduler().runTask(this, () -> {
                if (player.isOnline()) {
                    player.playerListName(listName);
                }
            });
        }
    }

    private String getFormattedPrefix(CachedMetaData metaData, Player player) {
        // Highest priority prefix first
        List<String> prefixes = metaData.getPrefixes().entrySet().stream()
                .sorted(Map.Entry.<Integer, String>comparingByKey().reversed())
                .map(Map.Entry::getValue)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        String combinedPrefix = String.join(prefixSeparatorRaw, prefixes);

        // Vault is asked only when LuckPerms produced no prefix at all. Its prefix is returned as
        // is, and the warning is logged on every update that uses it.
        if (useVaultFallback && combinedPrefix.isEmpty() && vaultChat != null) {
            String vaultPrefix = vaultChat.getPlayerPrefix(player);

            if (vaultPrefix != null && !vaultPrefix.isEmpty()) {
                getLogger().warning("Using Vault prefix for " + player.getName() + " as LuckPerms prefix was empty. Formatting might be inconsistent.");
                return vaultPrefix;
            }
        }

        return combinedPrefix;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // After a permission check, a reload re-reads the config, refreshes the header and footer,
        // and queues a name update for each online player. Returning false for any other command
        // lets Bukkit show its usage message.
        if (command.getName().equalsIgnoreCase("tabmanagerreload")) {
            if (!sender.hasPermission("customtab.reload")) {
                sender.sendMessage(miniMessage.deserialize("<red>You do not have permission."));
                return true;
            }
            loadConfigValues();
            updateHeaderFooterForAll();
            Bukkit.getOnlinePlayers().forEach(this::schedulePlayerUpdate);
            sender.sendMessage(miniMessage.deserialize("<green>CustomTab configuration reloaded!"));
            return true;
        }
        return false;
    }
}
