// Bukkit stand-in (see README).
package org.bukkit;

import java.io.File;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final Server server = new Server();
    private static final PluginManager pluginManager = new PluginManager();
    private static final BukkitScheduler scheduler = new BukkitScheduler();

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static ConsoleCommandSender getConsoleSender() {
        return new ConsoleCommandSender() {
        };
    }

    /**
     * Only plugins are reloaded: every jar is disabled, dropped and loaded again in listing order,
     * without Bukkit's dependency ordering.
     */
    public static void reload() {
        pluginManager.clearPlugins();
        for (File file : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            try {
                pluginManager.loadPlugin(file).onLoad();
            } catch (InvalidPluginException e) {
                System.out.println("Could not load " + file + ": " + e.getCause());
            }
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.enablePlugin(plugin);
        }
    }
}
