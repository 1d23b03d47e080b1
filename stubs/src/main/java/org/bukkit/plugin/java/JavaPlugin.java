/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/** Base of a plug-in's main class. The host calls init before onEnable. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private ConfigurationSection config;

    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public ConfigurationSection getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder; a missing file gives empty settings. */
    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            config = file.exists() ? ConfigurationSection.load(new FileInputStream(file)) : new ConfigurationSection(null);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Copies a file bundled with the plug-in into the data folder, keeping one already there unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("No bundled resource " + resourcePath + " in " + name);
            if (out.exists() && !replace) {
                logger.warning("Not saving " + resourcePath + ": it already exists");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
