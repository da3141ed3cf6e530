// Stand-in for Bukkit's BukkitTask.
package org.bukkit.scheduler;

public record BukkitTask(java.util.concurrent.Future<?> future) {

    public void cancel() { future.cancel(false); }
    public boolean isCancelled() { return future.isCancelled(); }
}
