// Stand-in for the LuckPerms plugin, serving its real API.
package net.luckperms.plugin;

import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.*;
import net.luckperms.api.model.user.*;

public class LuckPermsPlugin {

    private final Map<Object, SortedMap<Integer, String>> prefixes = new ConcurrentHashMap<>();

    public void setPrefix(UUID player, int priority, String prefix) {
        prefixes.computeIfAbsent(player, key -> new ConcurrentSkipListMap<>(Comparator.reverseOrder())).put(priority, prefix);
    }

    public LuckPerms api() {
        return (LuckPerms) proxy(player -> CompletableFuture.completedFuture(proxy(none -> prefixes.getOrDefault(player[0], new TreeMap<>()),
                User.class, CachedDataManager.class, CachedMetaData.class)), LuckPerms.class, UserManager.class);
    }

    private static Object proxy(Function<Object[], Object> answer, Class<?>... types) {
        return Proxy.newProxyInstance(LuckPerms.class.getClassLoader(), types, (self, called, args) -> switch (called.getName()) {
            case "getUserManager", "getCachedData", "getMetaData" -> self;
            case "loadUser", "getPrefixes" -> answer.apply(args);
            // Any other API method throws UnsupportedOperationException here, where LuckPerms
            // implements it.
            default -> throw new UnsupportedOperationException(called.getName());
        });
    }
}
