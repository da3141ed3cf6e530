// Stand-in for Paper's Server, its managers and scheduler; main runs the README's example.
package org.bukkit;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.luckperms.api.LuckPerms;
import net.luckperms.plugin.LuckPermsPlugin;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Server {

    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<Player> onlinePlayers = new CopyOnWriteArrayList<>();
    private volatile Thread serverThread;
    /**
     * isPrimaryThread is true only on this one thread, which runs runTask work, while Paper checks
     * its main server thread.
     */
    private final ScheduledExecutorService serverExecutor = Executors.newSingleThreadScheduledExecutor(task -> serverThread = daemon(task));
    private final ScheduledExecutorService asyncExecutor = Executors.newScheduledThreadPool(2, Server::daemon);

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    }

    public Server getServicesManager() { return this; }
    public Collection<? extends Player> getOnlinePlayers() { return onlinePlayers; }
    /**
     * Fixed at 20, while Paper takes it from server settings.
     */
    public int getMaxPlayers() { return 20; }
    public boolean isPrimaryThread() { return Thread.currentThread() == serverThread; }

    public <T> void register(Class<T> service, T provider) { services.put(service, new RegisteredServiceProvider<>(provider)); }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) { return (RegisteredServiceProvider<T>) services.get(service); }

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    public void enablePlugin(JavaPlugin plugin) { plugin.setEnabled(true); }
    /**
     * Only calls onDisable, while Paper also cancels the plugin's tasks and unregisters its
     * listeners, which keep running here.
     */
    public void disablePlugin(JavaPlugin plugin) { plugin.setEnabled(false); }
    public void registerEvents(Listener listener, Plugin plugin) { listeners.add(listener); }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return new BukkitTask(serverExecutor.submit(task)); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return new BukkitTask(asyncExecutor.submit(task)); }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return new BukkitTask(asyncExecutor.schedule(task, delay * 50, MILLISECONDS));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return new BukkitTask(asyncExecutor.scheduleAtFixedRate(task, delay * 50, period * 50, MILLISECONDS));
    }

    public void join(Player player) throws ReflectiveOperationException {
        onlinePlayers.add(player);
        callEvent(new PlayerJoinEvent(player));
    }

    public void quit(Player player) throws ReflectiveOperationException {
        onlinePlayers.remove(player);
        callEvent(new PlayerQuitEvent(player));
    }

    private void callEvent(Object event) throws ReflectiveOperationException {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Every public @EventHandler whose first parameter accepts the event is called
                // with priority ignored, whereas Bukkit orders handlers by priority.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    /**
     * Paper's Server has no main. Here each argument, such as Alice=[A],[B], becomes a player
     * whose prefixes get priorities -1 and -2, so earlier ones rank higher.
     */
    public static void main(String[] args) throws Exception {
        Server server = new Server();
        Bukkit.setServer(server);
        LuckPermsPlugin luckPerms = new LuckPermsPlugin();
        server.register(LuckPerms.class, luckPerms.api());
        String main = new FileConfiguration(() -> Server.class.getResourceAsStream("/plugin.yml")).getString("main", null);
        JavaPlugin plugin = (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
        server.enablePlugin(plugin);
        for (String arg : args) {
            String[] nameAndPrefixes = arg.split("[=,]");
            Player player = new Player(nameAndPrefixes[0], false);
            for (int i = 1; i < nameAndPrefixes.length; i++) {
                luckPerms.setPrefix(player.getUniqueId(), -i, nameAndPrefixes[i]);
            }
            server.join(player);
        }
        Thread.sleep(1000);
        for (Player player : server.onlinePlayers) {
            for (var text : List.of(player.playerListName(), player.playerListHeader(), player.playerListFooter())) {
                System.out.println(MiniMessage.miniMessage().serialize(text));
            }
        }
        server.disablePlugin(plugin);
    }
}
