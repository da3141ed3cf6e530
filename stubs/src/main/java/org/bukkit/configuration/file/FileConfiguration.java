// Stand-in for Bukkit's FileConfiguration.
package org.bukkit.configuration.file;

import java.io.InputStream;
import java.util.*;
import java.util.concurrent.Callable;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final Object root;

    public FileConfiguration(Callable<InputStream> source) {
        try (InputStream in = source.call()) {
            root = new Yaml().load(in);
        } catch (Exception e) {
            // A missing or unreadable file throws here, whereas Bukkit's loadConfiguration logs
            // the error and yields an empty configuration.
            throw new IllegalStateException(e);
        }
    }

    public Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return node;
    }

    public String getString(String path, String def) { return Objects.toString(get(path), def); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number value ? value.longValue() : def; }
}
