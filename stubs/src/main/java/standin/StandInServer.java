/* Stand-in of the server (stubs/): loads plug-ins from plugin.yml, holds three worlds, runs ticks. */
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs a scripted session: it loads plug-in jars, enables them, passes a creeper explosion and a
 * natural zombie spawn through the plug-in manager, then disables them.
 */
public class StandInServer implements Server {
    public final World overworld = new World("world", World.Environment.NORMAL, -64, 320);
    public final World nether = new World("world_nether", World.Environment.NETHER, 0, 256);
    public final World end = new World("world_the_end", World.Environment.THE_END, 0, 256);

    private final PluginManager pluginManager = new PluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final File pluginsFolder;

    /** Becomes the running server that Bukkit hands out. */
    public StandInServer(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        // The region and global schedulers are one object with one queue, whereas Folia runs
        // region tasks on the thread that owns the region.
        return scheduler;
    }

    /** Loads every jar in the plugins folder. */
    public void loadPlugins() throws Exception {
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Jars load in file-name order and plugin.yml depend entries are not read, unlike a real
        // server, which orders plug-ins by their dependencies.
        Arrays.sort(jars);
        for (File jar : jars) {
            loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
        }
    }

    /** Reads plugin.yml from the loader, makes its main class and gives it plugins/<name>/. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        URL description = loader.getResource("plugin.yml");
        if (description == null) throw new IllegalArgumentException("no plugin.yml");
        Map<?, ?> yml;
        try (InputStream in = description.openStream()) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugins() {
        plugins.forEach(JavaPlugin::onEnable);
    }

    public void shutdown() {
        plugins.forEach(JavaPlugin::onDisable);
    }

    public void tick() {
        scheduler.tick();
    }

    /** Makes an entity of the type at the location and adds it to that world. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> T spawn(EntityType type, Location at) {
        // No spawn event is fired here, unlike a real world spawn, which calls CreatureSpawnEvent,
        // so main builds and calls its events itself.
        Entity entity = StandInEntity.create(type, at);
        at.getWorld().getEntities().add(entity);
        return (T) entity;
    }

    /** Starts in the folder given (default: here), whose plugins/ holds the plug-in jars. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : ".", "plugins"));
        server.loadPlugins();
        server.enablePlugins();

        Location at = new Location(server.overworld, 0, 64, 0);
        Block ground = at.getBlock().getRelative(BlockFace.DOWN);
        EntityExplodeEvent explosion = new EntityExplodeEvent(server.spawn(EntityType.CREEPER, at), new ArrayList<>(List.of(ground, ground.getRelative(BlockFace.DOWN))));
        server.pluginManager.callEvent(explosion);
        System.out.println("Creeper explosion: " + explosion.blockList().size() + " of 2 blocks broken");

        CreatureSpawnEvent spawn = new CreatureSpawnEvent(server.spawn(EntityType.ZOMBIE, at), CreatureSpawnEvent.SpawnReason.NATURAL);
        server.pluginManager.callEvent(spawn);
        System.out.println("Natural zombie spawn: " + (spawn.isCancelled() ? "cancelled" : "allowed"));

        server.shutdown();
    }
}
