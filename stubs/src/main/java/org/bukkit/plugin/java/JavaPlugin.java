// Stand-in for Paper's JavaPlugin; its data folder is plugins/NAME.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.Logger;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private final FileConfiguration description = new FileConfiguration(() -> getClass().getResourceAsStream("/plugin.yml"));
    private final Map<String, Command> commands = new HashMap<>();
    private final File configFile = new File("plugins/" + getName(), "config.yml");
    private FileConfiguration config;
    private boolean enabled;

    public String getName() { return description.getString("name", null); }
    public Logger getLogger() { return Logger.getLogger(getName()); }
    public Server getServer() { return Bukkit.getServer(); }
    public boolean isEnabled() { return enabled; }
    /**
     * Null until reloadConfig runs, while Bukkit's getConfig loads the file on first use.
     */
    public FileConfiguration getConfig() { return config; }
    public void reloadConfig() { config = new FileConfiguration(() -> new FileInputStream(configFile)); }
    public void onEnable() {}
    public void onDisable() {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public Command getCommand(String name) {
        return description.get("commands." + name) == null ? null : commands.computeIfAbsent(name, Command::new);
    }

    /**
     * Runs the hook on every call, while Bukkit acts only when the state changes. A second disable
     * here therefore calls onDisable again.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public void saveDefaultConfig() {
        configFile.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            if (!configFile.exists()) Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
