// Bukkit stand-in (see README).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable runnable, long delay, long period) {
        tasks.add(new Task(plugin, runnable, currentTick + Math.max(delay, 1), Math.max(period, 1)));
        // The id is the list size, so ids repeat after cancellations, unlike Bukkit's unique ids.
        return tasks.size();
    }

    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    // Tasks may change the list while they run.
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (tasks.contains(task) && currentTick >= task.start && (currentTick - task.start) % task.period == 0) {
                task.runnable.run();
            }
        }
    }

    private record Task(Plugin plugin, Runnable runnable, long start, long period) {
    }
}
