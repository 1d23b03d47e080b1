/*
 * Base for the plug-in tests. start writes an optional config.yml into a per-test temporary
 * plugins folder, builds a StandInServer over it, loads the plug-in through the test class loader,
 * attaches a log handler and enables the plug-in. Tests then spawn entities and pass events to
 * fire, which runs the registered listeners and hands back the same event for inspection. stop
 * runs after each test and may also be called mid-test before a second start.
 */
package main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Loads MobGuard through the stand-in server from its plugin.yml and fires events at it. */
abstract class ServerTest {
    @TempDir
    Path dir;
    StandInServer server;
    JavaPlugin plugin;
    /**
     * Holds only the raw message text of each record, with no level or formatting, so tests
     * compare plain strings.
     */
    final List<String> logs = new ArrayList<>();
    private final Handler capture = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logs.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /**
     * Same folder the plug-in writes its default config.yml into, as StartTest checks.
     */
    Path dataFolder() {
        return dir.resolve("plugins/MobGuard");
    }

    /** Writes config.yml first unless it is null, then loads and enables the plug-in. */
    void start(String config) throws Exception {
        // A null config writes nothing, which leaves the plug-in to create its own config on
        // enable.
        if (config != null) {
            Files.createDirectories(dataFolder());
            Files.writeString(dataFolder().resolve("config.yml"), config);
        }
        server = new StandInServer(dir.resolve("plugins").toFile());
        plugin = server.loadPlugin(getClass().getClassLoader());
        // The handler is attached before enabling, so messages logged during enable are captured.
        plugin.getLogger().addHandler(capture);
        server.enablePlugins();
    }

    @AfterEach
    void stop() {
        // Tests that already shut down and set server to null are skipped here, avoiding a second
        // shutdown.
        if (server == null) return;
        server.shutdown();
        // The handler is removed only after shutdown, so the disable message is still recorded.
        plugin.getLogger().removeHandler(capture);
    }

    <T extends Event> T fire(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    boolean cancelled(Event event) {
        return fire(event).isCancelled();
    }

    <T extends Entity> T spawn(EntityType type) {
        return spawn(type, server.overworld, 64);
    }

    <T extends Entity> T spawn(EntityType type, World world, int y) {
        return server.spawn(type, new Location(world, 0, y, 0));
    }

    /** Explodes the source over one block and says how many blocks the explosion still breaks. */
    int blocksBroken(Entity source) {
        // The single-block list is a mutable ArrayList so handlers can remove from it. A result of
        // 0 means the plug-in emptied it; 1 means it left the block alone.
        return fire(new EntityExplodeEvent(source, new ArrayList<>(List.of(server.overworld.getBlockAt(0, 63, 0))))).blockList().size();
    }

    Projectile shot(EntityType projectile, EntityType shooter) {
        // The shooter is set after both entities spawn at the default spot, so handlers reading
        // getShooter see it.
        Projectile p = spawn(projectile);
        p.setShooter(spawn(shooter));
        return p;
    }
}
