// Bukkit stand-in (see README).
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    void onLoad();

    void onEnable();

    void onDisable();
}
