// Stand-in for the Paper server API, not the real one: only what JalbeDex calls (see README).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on the main thread, one tick every 50 ms, or asynchronously on a new thread. */
public final class BukkitScheduler {

    private record Task(Runnable task, long due, long period) { }

    private final List<Task> tasks = new ArrayList<>();
    private volatile long currentTick;

    public void runTask(JavaPlugin plugin, Runnable task) {
        add(new Task(task, currentTick + 1, 0));
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        add(new Task(task, currentTick + Math.max(1, delay), period));
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        new Thread(task, "Async task").start();
    }

    private void add(Task task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Called by the main thread every 50 ms: runs the tasks that are due, in the order given. */
    public void tick() {
        long now = ++currentTick;
        List<Task> due;
        synchronized (tasks) {
            due = tasks.stream().filter(task -> task.due() <= now).toList();
            tasks.removeAll(due);
        }
        for (Task task : due) {
            try {
                task.task().run();
            } catch (RuntimeException e) {
                LogManager.getLogger("Server").error("Task failed", e);
            }
            if (task.period() > 0) add(new Task(task.task(), now + task.period(), task.period()));
        }
    }
}
