// Stand-in.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private Path config;

    // The stand-in server calls this before onEnable.
    public final void init(final Server server, final File dataFolder, final Logger logger,
        final Map<String, PluginCommand> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.config = dataFolder.toPath().resolve("config.yml");
        this.logger = logger;
        this.commands = commands;
    }

    public void onEnable() { }
    public void onDisable() { }
    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public PluginCommand getCommand(final String name) { return commands.get(name); }

    public void saveDefaultConfig() {
        try (InputStream defaults = getClass().getResourceAsStream("/config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            if (!Files.exists(config)) {
                Files.copy(defaults, config);
            }
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Rereads the file on every call, adds no defaults from the jar, and throws when the file is
     * missing; Bukkit caches the loaded config and gives an empty one for a missing file.
     */
    public FileConfiguration getConfig() {
        try {
            return new FileConfiguration(new Yaml().load(Files.readString(config)));
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
