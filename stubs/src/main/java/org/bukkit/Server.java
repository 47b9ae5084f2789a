// Bukkit stand-in (see README).
package org.bukkit;

import org.bukkit.command.CommandSender;

public class Server {
    private boolean running = true;

    /**
     * Only restart is handled; Bukkit runs any registered command.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!commandLine.equals("restart")) {
            return false;
        }
        System.out.println("restart: no restart script, stopping");
        Bukkit.getPluginManager().clearPlugins();
        running = false;
        return true;
    }

    public static void main(String[] args) throws InterruptedException {
        Bukkit.reload();
        while (Bukkit.getServer().running) {
            Bukkit.getScheduler().tick();
            Thread.sleep(50);
        }
    }
}
