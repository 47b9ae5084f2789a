/*
 * Reloads one plugin from its jar: it finds the jar through the plugin class's code source,
 * disables the plugin, drops it from the manager's plugins list, closes its class loader, then
 * loads, initialises and enables a new instance from that file. An exception is printed and skips
 * the remaining steps.
 */
package net.dalmeren.antares.api;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class PluginManager {

    public static void reload(Plugin plugin) {
        org.bukkit.plugin.PluginManager manager = Bukkit.getPluginManager();
        try {
            File file = new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            manager.disablePlugin(plugin);
            // Bukkit's API has no call that drops a plugin from the manager's list.
            Field plugins = manager.getClass().getDeclaredField("plugins");
            plugins.setAccessible(true);
            ((List<?>) plugins.get(manager)).remove(plugin);
            ((URLClassLoader) plugin.getClass().getClassLoader()).close();
            Plugin loaded = manager.loadPlugin(file);
            // onLoad is called by hand here, before enabling the new instance.
            loaded.onLoad();
            manager.enablePlugin(loaded);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
