// Bukkit stand-in (see README).
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private final String name;

    /**
     * Bukkit's JavaPlugin needs its own plugin class loader and throws otherwise; this stub only
     * reads the name from plugin.yml.
     */
    public JavaPlugin() {
        try (InputStream description = getResource("plugin.yml")) {
            name = (String) new Yaml().<Map<String, Object>>load(description).get("name");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    // Read afresh: the jar may have changed.
    public InputStream getResource(String filename) {
        URL url = getClass().getClassLoader().getResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
