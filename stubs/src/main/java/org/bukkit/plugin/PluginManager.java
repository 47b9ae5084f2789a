// Bukkit stand-in (see README).
package org.bukkit.plugin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private final List<Plugin> plugins = new ArrayList<>();

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    // Resources come from the plugin's own jar first.
    public Plugin loadPlugin(File file) throws InvalidPluginException {
        // Unlike Bukkit, dependencies listed in plugin.yml are not checked.
        try (JarFile jar = new JarFile(file)) {
            Map<String, Object> description = new Yaml().load(jar.getInputStream(jar.getEntry("plugin.yml")));
            URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader()) {
                @Override
                public URL getResource(String name) {
                    URL url = findResource(name);
                    return url == null ? super.getResource(name) : url;
                }
            };
            Plugin plugin = (Plugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
            plugins.add(plugin);
            return plugin;
        } catch (Exception e) {
            throw new InvalidPluginException(e);
        }
    }

    /**
     * Bukkit skips a plugin that is already enabled; this stub calls onEnable every time.
     */
    public void enablePlugin(Plugin plugin) {
        System.out.println("Enabling " + plugin.getName());
        plugin.onEnable();
    }

    public void disablePlugin(Plugin plugin) {
        System.out.println("Disabling " + plugin.getName());
        plugin.onDisable();
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    public void clearPlugins() {
        for (Plugin plugin : getPlugins()) {
            disablePlugin(plugin);
        }
        plugins.clear();
    }
}
