/*
 * Drives the Antares plugin through the stub server. start rebuilds the plugins folder with
 * AutoReload.jar, whose plugin.yml comes from the build output, and a freshly compiled Probe.jar,
 * resets Antares' static state and loads both via Bukkit.reload. Each test then rebuilds Probe
 * with a new label and calls scan, judging the outcome by printed output, the probe system
 * property and the plugin count.
 */
package net.dalmeren.antares;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.URLClassLoader;
import java.nio.file.*;
import java.util.*;
import java.util.jar.*;
import javax.tools.ToolProvider;

import net.dalmeren.antares.api.PluginManager;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class AntaresTest {
    static final File CONFIG = new File("plugins/Auto Reload/config.yml");
    /**
     * Holds all standard output once start redirects it; scan resets it, so each scan returns only
     * what its own ticks printed.
     */
    static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    /**
     * A null config writes no file, which is the first-run case; deleting plugins first removes
     * jars and config left by earlier tests.
     */
    static void start(String config) throws Exception {
        FileUtils.deleteDirectory(new File("plugins"));
        if (config != null) {
            FileUtils.write(CONFIG, config, "UTF-8");
        }
        // AutoReload.jar holds only plugin.yml, so the stub loader finds its classes and other
        // resources on the parent class path.
        jar("AutoReload.jar", Files.readString(Path.of("../classes/plugin.yml")), null);
        probe("v1");
        // Antares is on the test class path: its statics outlive a reload.
        Antares.fileHashes.clear();
        Antares.config = new YamlConfiguration();
        // Redirected just before loading, so enable messages land in PRINTED.
        System.setOut(new PrintStream(PRINTED));
        Bukkit.reload();
    }

    // Probe.jar's class is on no class path.
    static void probe(String build) throws Exception {
        // Enabling sets the probe property to the build label and disabling clears it, so null
        // means no Probe is enabled.
        Path source = Files.writeString(Path.of("Probe.java"), "public class Probe extends org.bukkit.plugin.java.JavaPlugin {"
                + " public void onEnable() { System.setProperty(\"probe\", \"" + build + "\"); }"
                + " public void onDisable() { System.clearProperty(\"probe\"); } }");
        // Compiled against the test class path so JavaPlugin resolves; javac writes Probe.class
        // beside Probe.java in the working directory.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), source.toString());
        jar("Probe.jar", "name: Probe\nmain: Probe\n", Files.readAllBytes(Path.of("Probe.class")));
    }

    static void jar(String name, String description, byte[] probe) throws Exception {
        try (JarOutputStream out = new JarOutputStream(FileUtils.openOutputStream(new File("plugins/" + name)))) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            out.write(description.getBytes());
            if (probe != null) {
                out.putNextEntry(new JarEntry("Probe.class"));
                out.write(probe);
            }
        }
    }

    static String scan() {
        PRINTED.reset();
        // Any tickRate consecutive ticks meet each remainder modulo tickRate once, so a task
        // repeating every tickRate ticks that has started by the window's first tick runs exactly
        // once: period 40 starting at tick 50, window 71 to 110, runs at 90.
        for (int i = 0; i < Antares.tickRate; i++) {
            Bukkit.getScheduler().tick();
        }
        return PRINTED.toString();
    }

    @Test
    void enableUsesTheBundledConfigOnFirstRunAndWhenOutdatedOrUnreadable() throws Exception {
        // No file, an outdated configVersion 0 and YAML that fails to parse each expect the
        // bundled config copied over, with tickRate 40.
        for (String config : new String[] {null, "configVersion: 0\ntickRate: 5\n", "tickRate: [\n"}) {
            start(config);
            assertEquals(Files.readString(Path.of("../classes/config.yml")), Files.readString(CONFIG.toPath()));
            assertEquals(40, Antares.tickRate);
            assertTrue(Antares.smartReload);
        }
        // smartReload is absent here, and the stub's getBoolean gives false for a missing key.
        start("configVersion: 1\ntickRate: 20\nIgnoredFiles: [Probe.jar]\n");
        assertEquals(20, Antares.tickRate);
        assertFalse(Antares.smartReload);
        assertEquals(List.of("Probe.jar"), Antares.ignoredFiles);
    }

    @Test
    void scanRecordsNewJarsAndPassesOverIgnoredAndOtherFiles() throws Exception {
        start("configVersion: 1\ntickRate: 40\nsmartReload: true\nIgnoredFiles: [Probe.jar]\n");
        Files.writeString(Path.of("plugins/notes.txt"), "notes");
        assertEquals("", scan());
        assertEquals(Set.of("AutoReload.jar"), Antares.fileHashes.keySet());
        // Probe.jar is ignored, so rebuilding it triggers nothing and v1 stays enabled.
        probe("v2");
        assertEquals("", scan());
        assertEquals("v1", System.getProperty("probe"));
    }

    @Test
    void smartReloadReloadsOnlyTheChangedPlugin() throws Exception {
        start(null);
        scan();
        Antares antares = Antares.instance;
        probe("v2");
        assertTrue(scan().contains("[AutoReload] Probe changed!"));
        assertEquals("v2", System.getProperty("probe"));
        // A further scan with no new build reports nothing.
        assertFalse(scan().contains("changed"));
        probe("v3");
        scan();
        assertEquals("v3", System.getProperty("probe"));
        assertSame(antares, Antares.instance);
    }

    @Test
    void fullReloadReloadsEveryPlugin() throws Exception {
        start("configVersion: 1\ntickRate: 40\n");
        scan();
        Antares antares = Antares.instance;
        probe("v2");
        assertTrue(scan().contains("File:Probe.jar changed!"));
        assertEquals("v2", System.getProperty("probe"));
        // A full reload creates a new Antares while the plugin count stays at two, so old
        // instances are not kept alongside.
        assertNotSame(antares, Antares.instance);
        assertEquals(2, Bukkit.getPluginManager().getPlugins().length);
    }

    @Test
    void restartDispatchesTheRestartCommand() throws Exception {
        start("configVersion: 1\ntickRate: 40\nuseRestarts: true\n");
        scan();
        probe("v2");
        assertTrue(scan().contains("restart"));
        // The stub restart disables and drops every plugin, which clears Probe's property.
        assertNull(System.getProperty("probe"));
        assertEquals(0, Bukkit.getPluginManager().getPlugins().length);
    }

    @Test
    void reloadRunsTheChangedJarInPlaceOfTheOldOne() throws Exception {
        start(null);
        Plugin probe = Arrays.stream(Bukkit.getPluginManager().getPlugins()).filter(plugin -> plugin.getName().equals("Probe")).findAny().get();
        probe("v2");
        PluginManager.reload(probe);
        assertEquals("v2", System.getProperty("probe"));
        assertEquals(2, Bukkit.getPluginManager().getPlugins().length);
        // The old class loader was closed, so it finds nothing.
        assertNull(((URLClassLoader) probe.getClass().getClassLoader()).findResource("plugin.yml"));
    }

    @Test
    void saveConfigWritesTheGivenConfig() throws Exception {
        start(null);
        Antares.instance.saveConfig(new YamlConfiguration());
        assertEquals("{}\n", Files.readString(CONFIG.toPath()));
    }
}
