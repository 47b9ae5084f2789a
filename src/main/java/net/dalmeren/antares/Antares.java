/*
 * Watches the server's plugins folder for changed jar files and reloads them, polling on a
 * repeating synchronous Bukkit task that hashes each jar with MD5. onEnable loads or creates the
 * YAML config, copies its values into static fields, then starts the task. The config must be
 * loaded before the setters read it, and the tick rate must be set before the task is scheduled.
 * fileHashes maps jar names to their last seen hash and is shared by every run of the task. On a
 * change, smart reload reloads only the plugin loaded from that jar through PluginManager;
 * otherwise the whole server is reloaded or restarted depending on useRestart.
 */
package net.dalmeren.antares;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

import net.dalmeren.antares.api.PluginManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class Antares extends JavaPlugin {
    public final String ID = "[AutoReload] ";
    public static Antares instance;
    /**
     * Keyed by bare file name. A jar's first sighting only records its hash, so changes are
     * detected from its second check on.
     */
    public static TreeMap fileHashes = new TreeMap();
    public static YamlConfiguration config = new YamlConfiguration();

    @Override
    public void onEnable() {
        // Set first because startScheduler registers the repeating task against this instance.
        instance = this;
        loadConfig();
        setTickRate();
        setConfigValues();
        setIgnoreList();
        startScheduler();


    }

    /**
     * These defaults are overwritten in onEnable; with getInt and getBoolean, a key missing from
     * the config reads as 0 or false.
     */
    public static int tickRate = 40;
    public static boolean smartReload = true;
    public static boolean useRestart = false;
    public static List<String> ignoredFiles;


    public void setConfigValues() {
        smartReload = config.getBoolean("smartReload");
        useRestart = config.getBoolean("useRestarts");
    }

    public void setIgnoreList() {
        // Entries are compared with File.getName, so they must be bare names such as
        // "Example.jar", not paths.
        ignoredFiles = config.getStringList("IgnoredFiles");
    }

    public void setTickRate() {
        tickRate = config.getInt("tickRate");
    }

    public void startScheduler() {
        // Relative path, resolved against the server's working directory.
        File folder = new File("plugins/");

        // Both the first delay and the period are tickRate ticks; at 20 ticks per second the
        // default 40 polls every two seconds.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(instance, new Runnable() {
            @Override
            public void run() {

                if (folder.exists() && folder.isDirectory()) {
                    for (final File file : folder.listFiles()) {
                        // The extension check is case-sensitive, so a file ending in ".JAR" is
                        // never watched.
                        if (FilenameUtils.getExtension(file.getPath()).equals("jar")) {
                            if (!Antares.ignoredFiles.contains(file.getName())) {
                                if (fileHashes.containsKey(file.getName())) {
                                    try {
                                        FileInputStream fis = new FileInputStream(file);
                                        String md5 = DigestUtils.md5Hex(fis);
                                        fis.close();

                                        // A stored hash that differs from the freshly computed one
                                        // means the jar was replaced or rewritten since the last
                                        // run.
                                        if (!(fileHashes.get(file.getName()).equals(md5))) {
                                            if (smartReload) {
                                                for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                                                    try {
                                                        // Resolves the jar each loaded plugin's class came
                                                        // from, so the changed file is matched to its plugin
                                                        // by absolute path.
                                                        File pluginFile = new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
                                                        if (Objects.equals(pluginFile.getAbsolutePath(), file.getAbsolutePath())) {

                                                            System.out.println(Antares.this.ID + plugin.getName() + " changed!");
                                                            PluginManager.reload(plugin);
                                                            // The new hash is stored only after a matching
                                                            // plugin was reloaded.
                                                            fileHashes.put(file.getName(),md5);



                                                        }
                                                    } catch (URISyntaxException e) {
                                                        e.printStackTrace();
                                                        reloadOrRestart();

                                                    }
                                                }

                                            } else {
                                                System.out.println("File:" + file.getName() + " changed!");
                                                // Emptying the map makes every jar count as new on
                                                // the next run, so the full reload does not set off
                                                // another reload.
                                                fileHashes.clear();
                                                reloadOrRestart();
                                            }


                                        }
                                    } catch (IOException e) {

                                        e.printStackTrace();
                                    }

                                } else {
                                    //fileHashes.containsKey(file.getName()) is false
                                    try {
                                        // First sighting: record a baseline hash without reloading
                                        // anything.
                                        FileInputStream fis = new FileInputStream(file);
                                        String md5 = DigestUtils.md5Hex(fis);
                                        fis.close();

                                        fileHashes.put(file.getName(), md5);
                                    } catch (IOException e) {

                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }

                }

            }
        }, tickRate, tickRate);

    }


    public void loadConfig() {
        // Fixed path under the plugins folder, independent of the plugin's own data folder.
        File configFile = new File("plugins/Auto Reload/config.yml");
        File configPath = new File("plugins/Auto Reload/");
        if (!configPath.exists()) {
            configPath.mkdirs();

        }
        if (configFile.exists()) {
            try {
                config.load(configFile);

            } catch (IOException | InvalidConfigurationException e) {
                e.printStackTrace();

            }
        } else {
            // A freshly copied default is loaded, so the first run uses the bundled settings.
            try {
                // copy the bundled default config into the plugin folder
                configFile.createNewFile();
                // Bundled default from inside the plugin jar.
                InputStream inputStream = this.getResource("config.yml");
                OutputStream outputStream = new FileOutputStream(configFile);
                IOUtils.copy(inputStream, outputStream);
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                config.load(configFile);
            } catch (IOException | InvalidConfigurationException e) {
                e.printStackTrace();
            }
        }
        // A missing or lower configVersion, including a failed load where it reads as 0, makes the
        // bundled config overwrite the file on disk, and the values are then read from the copy.
        if (config.getInt("configVersion") < 1) {
            try {
                InputStream inputStream = this.getResource("config.yml");
                OutputStream outputStream = new FileOutputStream(configFile);
                IOUtils.copy(inputStream, outputStream);
                outputStream.flush();
                inputStream.close();
                outputStream.close();
                config.load(configFile);
            } catch (IOException | InvalidConfigurationException e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * Writes the given configuration to the same fixed path that loadConfig reads.
     */
    public void saveConfig(final YamlConfiguration config) {
        File configFile = new File("plugins/Auto Reload/config.yml");
        try {
            config.save(configFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void reloadOrRestart() {
        if (useRestart) {
            // Sends the restart command as the console sender instead of reloading in place.
            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), "restart");
        } else {
            Bukkit.reload();

        }
    }

}
