/*
 * Plugin listener that reads config.yml into flags, type sets and per-mob rule maps, then cancels
 * or edits server events to curb mob griefing, filter spawns by reason, dimension and height,
 * rewrite mob drops and XP, and adjust ender pearl and burning behavior. onEnable copies the
 * bundled config if none exists, loads every setting, registers this class as its own listener and
 * starts a repeating prune task on the global region scheduler. loadSettings is only called from
 * onEnable, so handlers read settings loaded once at startup. The one mutable state shared across
 * threads is the pearl fall-damage map. Pearl teleports write it, fall damage reads it, the task
 * prunes it, and quit and disable clear it, all under one lock. A persistent marker set on mobs at
 * item pickup links the pickup handler to the death handler.
 */
package main;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractCubeMob;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreeperPowerEvent;
import org.bukkit.event.entity.EntityBreakDoorEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.entity.SlimeSplitEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.raid.RaidTriggerEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;

public class MobGuard extends JavaPlugin implements Listener {
    /**
     * Length of the fall-damage window after a pearl teleport: 1200 ms, held as nanoseconds so it
     * can be added straight to System.nanoTime(). A teleport at nanoTime T protects fall damage
     * until T + 1,200,000,000.
     */
    private static final long PEARL_DAMAGE_SUPPRESSION_NANOS = TimeUnit.MILLISECONDS.toNanos(1200L);

    private boolean blockCreeperExplosions;
    private boolean blockCreeperExplosionPrime;
    private boolean blockChargedCreepers;

    private boolean blockGhastFireballs;
    private boolean blockGhastFireIgnite;

    private boolean blockWitherSkullExplosions;
    private boolean blockWitherBlockBreaking;
    private boolean blockWitherFireIgnite;

    private boolean blockDragonBlockBreaking;
    private boolean blockEndermanBlockMoving;
    private boolean blockEndermanTeleport;
    private boolean blockShulkerTeleport;
    private boolean blockRavagerGriefing;
    private boolean blockZombieDoorBreaking;

    private boolean blockBlazeFireIgnite;
    private boolean blockMagmaCubeSplit;
    private boolean blockSlimeSplit;

    private boolean blockMobProjectiles;
    /**
     * Shooter types whose launches are cancelled while projectile control is on. matchesTypeList
     * treats an empty set as matching every type, so an empty list blocks every non-player living
     * shooter.
     */
    private EnumSet<EntityType> mobProjectileBlockedShooters = EnumSet.noneOf(EntityType.class);

    private boolean blockHostileTargetPlayers;
    private boolean blockHostileTargetVillagers;

    private boolean blockMobItemPickup;
    /**
     * Types refused item pickup. As with every list read through matchesTypeList, an empty set
     * means all non-player types.
     */
    private EnumSet<EntityType> mobItemPickupBlockedTypes = EnumSet.noneOf(EntityType.class);
    private boolean blockMobPickedUpItemDrops;
    /**
     * Types whose pickups are allowed but tagged with pickedUpKey, so their equipment is later
     * removed from their death drops.
     */
    private EnumSet<EntityType> mobPickedUpItemDropBlockedTypes = EnumSet.noneOf(EntityType.class);

    private boolean blockMobPortals;
    private EnumSet<EntityType> mobPortalBlockedTypes = EnumSet.noneOf(EntityType.class);

    private boolean blockFarmlandTrample;
    private boolean blockMobPressurePlates;
    private boolean blockSilverfishInfesting;

    private boolean blockEnderPearlTeleport;
    private boolean blockEnderPearlDamage;
    private final Object pearlNoFallLock = new Object();
    /**
     * Maps a player's UUID to the System.nanoTime deadline until which their fall damage is
     * cancelled. A missing key reads as 0, because onEnable sets that as the default return value,
     * and 0 means no window. Every access after that setup happens inside
     * synchronized(pearlNoFallLock), because the teleport, damage, quit, disable and
     * scheduled-prune paths all touch it.
     */
    private final Object2LongOpenHashMap<UUID> pearlNoFallUntilNanos = new Object2LongOpenHashMap<>(64);

    private boolean blockRaidTrigger;
    private boolean blockBabyZombies;
    private boolean blockZombieReinforcements;

    private boolean preventMobBurning;
    private EnumSet<EntityType> preventMobBurningTypes = EnumSet.noneOf(EntityType.class);
    private boolean forceMobBurning;
    /**
     * Unlike the lists read through matchesTypeList, this set is tested directly in
     * onCreatureSpawn behind an explicit emptiness check, so an empty list forces burning on no
     * mob at all.
     */
    private EnumSet<EntityType> forceMobBurningTypes = EnumSet.noneOf(EntityType.class);
    /**
     * Fire ticks given to matching mobs at spawn. The default is 200, and negative values are
     * raised to 0 when applied.
     */
    private int forceMobBurningTicks;

    private boolean debug;

    private boolean spawnControlEnabled;
    private boolean spawnAllowCommandSpawns;
    private boolean spawnBlockNaturalSpawns;
    private boolean spawnBlockSpawnerSpawns;
    private boolean spawnBlockEggSpawns;
    private boolean spawnCleanNewChunks;
    private boolean spawnBlockAllOverworld;
    private boolean spawnBlockAllNether;
    private boolean spawnBlockAllEnd;
    private boolean dropControlEnabled;

    /**
     * Per-mob drop rules rebuilt by loadDropControlSettings. A mob type with no entry keeps its
     * vanilla drops and XP.
     */
    private final EnumMap<EntityType, MobDropRule> dropRules = new EnumMap<>(EntityType.class);

    /**
     * Steps applied in this order at death: clear the drops if replaceDefaultDrops is set, remove
     * the listed materials, append addDrops, then apply xpRule. A null xpRule leaves the event's
     * XP untouched.
     */
    private record MobDropRule(boolean replaceDefaultDrops, EnumSet<Material> removeDrops, DropEntry[] addDrops, XpRule xpRule) {
        private MobDropRule {
            // Copies the material set, turning null into an empty set, so the rule never shares a
            // set with whoever built it.
            removeDrops = copyEnumSet(removeDrops, Material.class);

            // Null or empty arrays collapse to the shared empty array, and other arrays are cloned
            // so later changes by the caller cannot reach the rule.
            addDrops = (addDrops == null || addDrops.length == 0) ? EMPTY_DROP_ENTRIES : addDrops.clone();
        }
    }

    /**
     * XP bounds are inclusive, and chance is a probability in 0..1 that parseXpRule has already
     * converted from a percentage.
     */
    private record XpRule(int min, int max, double chance) {
    }

    private static final DropEntry[] EMPTY_DROP_ENTRIES = new DropEntry[0];

    /**
     * One extra drop: a material, an inclusive amount range before looting, and a chance as a 0..1
     * probability.
     */
    private record DropEntry(Material material, int min, int max, double chance) {
    }

    /**
     * Dimension bucket that picks which of the three per-world spawn settings apply. getWorldKey
     * maps a world's environment onto it.
     */
    private enum WorldKey {WORLD, NETHER, END}

    private EnumSet<EntityType> spawnBlockedOverworldMobs = EnumSet.noneOf(EntityType.class);
    private EnumSet<EntityType> spawnBlockedNetherMobs = EnumSet.noneOf(EntityType.class);
    private EnumSet<EntityType> spawnBlockedEndMobs = EnumSet.noneOf(EntityType.class);

    /**
     * Built once at class load from every material whose enum name ends in _PRESSURE_PLATE, so all
     * plate variants, weighted ones included, are covered without naming them.
     */
    private static final EnumSet<Material> PRESSURE_PLATES = buildPressurePlateSet();
    /**
     * Checked first in shouldBlockSpawnReason, so for these reasons the allow-command-spawns
     * toggle alone decides the outcome.
     */
    private static final EnumSet<CreatureSpawnEvent.SpawnReason> COMMAND_SPAWN_REASONS = EnumSet.of(CreatureSpawnEvent.SpawnReason.COMMAND, CreatureSpawnEvent.SpawnReason.CUSTOM);
    private static final EnumSet<CreatureSpawnEvent.SpawnReason> SPAWNER_SPAWN_REASONS = EnumSet.of(CreatureSpawnEvent.SpawnReason.SPAWNER, CreatureSpawnEvent.SpawnReason.TRIAL_SPAWNER, CreatureSpawnEvent.SpawnReason.OMINOUS_ITEM_SPAWNER);
    private static final EnumSet<CreatureSpawnEvent.SpawnReason> EGG_SPAWN_REASONS = EnumSet.of(CreatureSpawnEvent.SpawnReason.EGG, CreatureSpawnEvent.SpawnReason.DISPENSE_EGG, CreatureSpawnEvent.SpawnReason.SPAWNER_EGG);
    /**
     * Reasons gated by block-natural-spawns. A reason found in none of the four sets never makes
     * shouldBlockSpawnReason return true.
     */
    private static final EnumSet<CreatureSpawnEvent.SpawnReason> WORLD_SPAWN_REASONS = EnumSet.of(CreatureSpawnEvent.SpawnReason.NATURAL, CreatureSpawnEvent.SpawnReason.JOCKEY, CreatureSpawnEvent.SpawnReason.MOUNT, CreatureSpawnEvent.SpawnReason.TRAP, CreatureSpawnEvent.SpawnReason.PATROL, CreatureSpawnEvent.SpawnReason.RAID, CreatureSpawnEvent.SpawnReason.REINFORCEMENTS, CreatureSpawnEvent.SpawnReason.NETHER_PORTAL, CreatureSpawnEvent.SpawnReason.VILLAGE_INVASION, CreatureSpawnEvent.SpawnReason.VILLAGE_DEFENSE, CreatureSpawnEvent.SpawnReason.SLIME_SPLIT, CreatureSpawnEvent.SpawnReason.SILVERFISH_BLOCK, CreatureSpawnEvent.SpawnReason.DROWNED, CreatureSpawnEvent.SpawnReason.FROZEN, CreatureSpawnEvent.SpawnReason.METAMORPHOSIS, CreatureSpawnEvent.SpawnReason.PIGLIN_ZOMBIFIED, CreatureSpawnEvent.SpawnReason.SPELL, CreatureSpawnEvent.SpawnReason.EXPLOSION, CreatureSpawnEvent.SpawnReason.POTION_EFFECT, CreatureSpawnEvent.SpawnReason.ENCHANTMENT, CreatureSpawnEvent.SpawnReason.REANIMATE, CreatureSpawnEvent.SpawnReason.REHYDRATION, CreatureSpawnEvent.SpawnReason.DEFAULT);

    /**
     * Persistent-data key that marks a mob which picked up an item. It is created in onEnable
     * before listeners are registered, because the pickup and death handlers pass it straight to
     * the data container.
     */
    private NamespacedKey pickedUpKey;

    /**
     * Inclusive Y range for a controlled mob. A bound missing from the config is stored as
     * Integer.MIN_VALUE or Integer.MAX_VALUE by parseControlledMobRanges.
     */
    private record HeightRange(int minY, int maxY) {
        boolean contains(World world, int y) {
            int min = this.minY, max = this.maxY;

            // Clamps the stored bounds to the world's span, from getMinHeight() up to
            // getMaxHeight() - 1. In a world with min -64 and max height 320, a stored range of
            // 40..Integer.MAX_VALUE becomes 40..319, so y=30 is outside and y=200 is inside. With
            // a null world the raw bounds are used.
            if (world != null) {
                int worldMin = world.getMinHeight();
                int worldMax = world.getMaxHeight() - 1;
                if (min < worldMin) min = worldMin;
                if (max > worldMax) max = worldMax;
            }
            return y >= min && y <= max;
        }
    }

    /**
     * Per-world height limits for controlled mobs. A listed type spawning outside its range is
     * cancelled, and types not listed are never affected by this check.
     */
    private final EnumMap<EntityType, HeightRange> spawnControlledOverworldMobs = new EnumMap<>(EntityType.class);
    private final EnumMap<EntityType, HeightRange> spawnControlledNetherMobs = new EnumMap<>(EntityType.class);
    private final EnumMap<EntityType, HeightRange> spawnControlledEndMobs = new EnumMap<>(EntityType.class);

    @Override
    public void onEnable() {
        // The file has to exist before loadSettings, because reloadConfig reads it from the data
        // folder.
        ensureConfigExists();
        // Absent keys have to read as 0 so onPlayerDamage can tell that a player has no window.
        // This is set before registration, so no handler can query the map earlier.
        this.pearlNoFallUntilNanos.defaultReturnValue(0L);
        this.pickedUpKey = new NamespacedKey(this, "picked_up_item_drop_block");
        loadSettings();

        // Registered only after settings and pickedUpKey are ready, so no handler runs against
        // unset fields.
        Bukkit.getPluginManager().registerEvents(this, this);

        // Prunes expired pearl entries every 200 ticks after an initial 200-tick delay. The task
        // touches only the map and no world region, which is why it runs on the global region
        // scheduler.
        getServer().getGlobalRegionScheduler().runAtFixedRate(this, task -> {
            if (task.isCancelled()) return;
            prunePearlMap();
        }, 200L, 200L);

        getLogger().info("MobGuard enabled");
    }

    @Override
    public void onDisable() {
        // Cleared under the same lock as every other map access.
        synchronized (this.pearlNoFallLock) {
            this.pearlNoFallUntilNanos.clear();
        }

        getLogger().info("MobGuard disabled");
    }

    /**
     * Creates the plugin data folder if needed, then copies the bundled config.yml there only when
     * no file exists. Passing false to saveResource means an existing file is never overwritten.
     */
    private void ensureConfigExists() {
        if (!getDataFolder().exists()) {
            //noinspection ResultOfMethodCallIgnored
            getDataFolder().mkdirs();
        }
        File cfg = new File(getDataFolder(), "config.yml");
        if (!cfg.exists()) {
            saveResource("config.yml", false);
        }
    }

    private static <E extends Enum<E>> EnumSet<E> copyEnumSet(EnumSet<E> source, Class<E> type) {
        // Null and empty sources both give a new empty set. Any other source gives a fresh copy,
        // so the result never aliases the source.
        if (source == null || source.isEmpty()) return EnumSet.noneOf(type);
        return EnumSet.copyOf(source);
    }

    private void loadSettings() {
        // Reloads config.yml first so every getter below reads the current file. Each getter's
        // second argument is the value used when the key is absent.
        reloadConfig();

        this.blockCreeperExplosions = getConfig().getBoolean("settings.block-creeper-explosions", true);
        this.blockCreeperExplosionPrime = getConfig().getBoolean("settings.block-creeper-explosion-prime", false);
        this.blockChargedCreepers = getConfig().getBoolean("settings.block-charged-creepers", true);
        this.blockGhastFireballs = getConfig().getBoolean("settings.block-ghast-fireballs", true);
        this.blockGhastFireIgnite = getConfig().getBoolean("settings.block-ghast-fire-ignite", true);
        this.blockWitherSkullExplosions = getConfig().getBoolean("settings.block-wither-skull-explosions", true);
        this.blockWitherBlockBreaking = getConfig().getBoolean("settings.block-wither-block-breaking", true);
        this.blockWitherFireIgnite = getConfig().getBoolean("settings.block-wither-fire-ignite", true);
        this.blockDragonBlockBreaking = getConfig().getBoolean("settings.block-ender-dragon-block-breaking", true);
        this.blockEndermanBlockMoving = getConfig().getBoolean("settings.block-enderman-block-moving", true);
        this.blockEndermanTeleport = getConfig().getBoolean("settings.block-enderman-teleport", true);
        this.blockShulkerTeleport = getConfig().getBoolean("settings.block-shulker-teleport", true);
        this.blockRavagerGriefing = getConfig().getBoolean("settings.block-ravager-griefing", true);
        this.blockZombieDoorBreaking = getConfig().getBoolean("settings.block-zombie-door-breaking", true);
        this.blockBlazeFireIgnite = getConfig().getBoolean("settings.block-blaze-fire-ignite", true);
        this.blockMagmaCubeSplit = getConfig().getBoolean("settings.block-magma-cube-split", true);
        this.blockSlimeSplit = getConfig().getBoolean("settings.block-slime-split", true);
        this.blockMobProjectiles = getConfig().getBoolean("projectile-control.enabled", false);
        this.mobProjectileBlockedShooters = parseEntityTypeList(getConfig().getStringList("projectile-control.blocked-shooters"));
        this.blockHostileTargetPlayers = getConfig().getBoolean("target-control.block-hostile-targeting-players", false);
        this.blockHostileTargetVillagers = getConfig().getBoolean("target-control.block-hostile-targeting-villagers", false);
        this.blockMobItemPickup = getConfig().getBoolean("item-pickup-control.enabled", false);
        this.mobItemPickupBlockedTypes = parseEntityTypeList(getConfig().getStringList("item-pickup-control.blocked-types"));
        this.blockMobPickedUpItemDrops = getConfig().getBoolean("item-pickup-control.block-picked-up-item-drops", false);
        this.mobPickedUpItemDropBlockedTypes = parseEntityTypeList(getConfig().getStringList("item-pickup-control.drop-blocked-types"));
        this.blockMobPortals = getConfig().getBoolean("portal-control.enabled", false);
        this.mobPortalBlockedTypes = parseEntityTypeList(getConfig().getStringList("portal-control.blocked-types"));
        this.blockFarmlandTrample = getConfig().getBoolean("block-control.block-farmland-trample", true);
        this.blockMobPressurePlates = getConfig().getBoolean("block-control.block-mob-pressure-plates", false);
        this.blockSilverfishInfesting = getConfig().getBoolean("block-control.block-silverfish-infesting", true);
        this.blockEnderPearlTeleport = getConfig().getBoolean("ender-pearl-control.block-ender-pearl-teleport", false);
        this.blockEnderPearlDamage = getConfig().getBoolean("ender-pearl-control.block-ender-pearl-damage", false);
        this.blockRaidTrigger = getConfig().getBoolean("raid-control.block-raid-trigger", false);
        this.blockBabyZombies = getConfig().getBoolean("zombie-control.block-baby-zombies", false);
        this.blockZombieReinforcements = getConfig().getBoolean("zombie-control.block-zombie-reinforcements", false);
        this.preventMobBurning = getConfig().getBoolean("combustion-control.prevent-burning", false);
        this.preventMobBurningTypes = parseEntityTypeList(getConfig().getStringList("combustion-control.prevent-burning-types"));
        this.forceMobBurning = getConfig().getBoolean("combustion-control.force-burning", false);
        this.forceMobBurningTypes = parseEntityTypeList(getConfig().getStringList("combustion-control.force-burning-types"));
        this.forceMobBurningTicks = getConfig().getInt("combustion-control.force-burning-ticks", 200);
        this.debug = getConfig().getBoolean("settings.debug", false);

        this.spawnControlEnabled = getConfig().getBoolean("spawn-control.enabled", true);
        this.spawnAllowCommandSpawns = getConfig().getBoolean("spawn-control.allow-command-spawns", true);
        this.spawnBlockNaturalSpawns = getConfig().getBoolean("spawn-control.block-natural-spawns", true);
        this.spawnBlockSpawnerSpawns = getConfig().getBoolean("spawn-control.block-spawner-spawns", true);
        this.spawnBlockEggSpawns = getConfig().getBoolean("spawn-control.block-egg-spawns", true);
        this.spawnCleanNewChunks = getConfig().getBoolean("spawn-control.clean-new-chunks", true);
        // The overworld keys are read from worlds.overworld first and worlds.world second. The
        // nether and end each have only one path.
        this.spawnBlockAllOverworld = getBooleanWithFallback("spawn-control.worlds.overworld.block-all-hostile-mobs", "spawn-control.worlds.world.block-all-hostile-mobs", false);
        this.spawnBlockAllNether = getConfig().getBoolean("spawn-control.worlds.nether.block-all-hostile-mobs", false);
        this.spawnBlockAllEnd = getConfig().getBoolean("spawn-control.worlds.end.block-all-hostile-mobs", false);
        this.spawnBlockedOverworldMobs = parseEntityTypeList(getStringListWithFallback("spawn-control.worlds.overworld.blocked-mobs", "spawn-control.worlds.world.blocked-mobs"));
        this.spawnBlockedNetherMobs = parseEntityTypeList(getConfig().getStringList("spawn-control.worlds.nether.blocked-mobs"));
        this.spawnBlockedEndMobs = parseEntityTypeList(getConfig().getStringList("spawn-control.worlds.end.blocked-mobs"));
        // These two run last because their logging reads the debug flag set just above.
        loadSpawnControlledMobSettings();
        loadDropControlSettings();
    }

    private boolean getBooleanWithFallback(String primaryPath, String fallbackPath, boolean def) {

        // Uses contains, so a primary key present with a non-boolean value gives def instead of
        // the fallback. Only a primary key that is wholly absent falls back.
        if (getConfig().contains(primaryPath)) {
            return getConfig().getBoolean(primaryPath, def);
        }
        return getConfig().getBoolean(fallbackPath, def);
    }

    private List<String> getStringListWithFallback(String primaryPath, String fallbackPath) {

        // Uses isList, so the fallback is read whenever the primary path is missing or is not a
        // list.
        if (getConfig().isList(primaryPath)) {
            return getConfig().getStringList(primaryPath);
        }
        return getConfig().getStringList(fallbackPath);
    }

    private boolean isBlockAllHostileEnabled(WorldKey worldKey) {
        // A null key counts as "block all hostile" being off.
        if (worldKey == null) return false;
        return switch (worldKey) {
            case WORLD -> spawnBlockAllOverworld;
            case NETHER -> spawnBlockAllNether;
            case END -> spawnBlockAllEnd;
        };
    }

    private static EnumSet<Material> buildPressurePlateSet() {
        EnumSet<Material> set = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) {
            // Matches by enum-name suffix. The null check only guards the scan.
            if (m != null && m.name().endsWith("_PRESSURE_PLATE")) {
                set.add(m);
            }
        }
        return set;
    }

    /**
     * Puts a config string into enum-constant form. It trims the string, drops everything up to
     * and including the first colon, turns hyphens into underscores and uppercases with
     * Locale.ROOT so the result does not depend on the server locale. For example, "
     * minecraft:zombie-villager" becomes "ZOMBIE_VILLAGER". Null gives an empty string, which
     * every caller skips.
     */
    private static String normalizeEnumKey(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        int colon = s.indexOf(':');
        if (colon >= 0) s = s.substring(colon + 1);
        s = s.replace('-', '_');
        return s.toUpperCase(Locale.ROOT);
    }

    /**
     * Turns names into a material set. Unknown names are logged and skipped instead of failing the
     * load, and a null list gives an empty set.
     */
    private EnumSet<Material> parseMaterialList(List<String> list) {
        EnumSet<Material> set = EnumSet.noneOf(Material.class);
        if (list == null) return set;

        for (String raw : list) {
            String name = normalizeEnumKey(raw);
            if (name.isEmpty()) continue;
            try {
                Material mat = Material.valueOf(name);
                set.add(mat);
            } catch (IllegalArgumentException ex) {
                getLogger().warning("Unknown Material in config: " + raw);
            }
        }
        return set;
    }

    /**
     * Rebuilds dropRules from drop-control.mobs. Each child key names a mob type and holds
     * replace-default-drops, remove-drops, add-drops and xp. The map is cleared first so entries
     * deleted from the config do not linger. Unknown types are logged and skipped, and a mob value
     * that is not a section is skipped without a warning.
     */
    private void loadDropControlSettings() {
        this.dropControlEnabled = getConfig().getBoolean("drop-control.enabled", false);
        this.dropRules.clear();

        ConfigurationSection mobsSec = getConfig().getConfigurationSection("drop-control.mobs");
        if (mobsSec == null) return;

        for (String mobKey : mobsSec.getKeys(false)) {
            String mobName = normalizeEnumKey(mobKey);
            if (mobName.isEmpty()) continue;

            EntityType mobType;
            try {
                mobType = EntityType.valueOf(mobName);
            } catch (IllegalArgumentException ex) {
                getLogger().warning("Unknown EntityType in drop-control.mobs: " + mobKey);
                continue;
            }

            ConfigurationSection mobSec = mobsSec.getConfigurationSection(mobKey);
            if (mobSec == null) continue;

            boolean replace = mobSec.getBoolean("replace-default-drops", false);
            EnumSet<Material> remove = parseMaterialList(mobSec.getStringList("remove-drops"));

            List<DropEntry> add = new ArrayList<>();
            ConfigurationSection addSec = mobSec.getConfigurationSection("add-drops");
            if (addSec != null) {
                // Each add-drops child key is a material name, and its value has to be a section
                // holding min, max and chance.
                for (String matKey : addSec.getKeys(false)) {
                    String matName = normalizeEnumKey(matKey);
                    if (matName.isEmpty()) continue;

                    Material mat;
                    try {
                        mat = Material.valueOf(matName);
                    } catch (IllegalArgumentException ex) {
                        getLogger().warning("Unknown Material in add-drops for " + mobType + ": " + matKey);
                        continue;
                    }

                    ConfigurationSection dSec = addSec.getConfigurationSection(matKey);
                    if (dSec == null) {
                        getLogger().warning("add-drops entry for " + mobType + "." + matKey + " must be a section with min/max");
                        continue;
                    }

                    // min defaults to 1 and max defaults to min. Negative values become 0, then a
                    // reversed pair is swapped: min 5, max 2 becomes 2..5, and min -3, max 4
                    // becomes 0..4.
                    int min = dSec.getInt("min", 1);
                    int max = dSec.getInt("max", min);
                    if (min < 0) min = 0;
                    if (max < 0) max = 0;
                    if (max < min) {
                        int t = min;
                        min = max;
                        max = t;
                    }

                    // chance is a percentage, default 100, clamped to 0..100 before it is
                    // converted to a probability.
                    double rawPercent = dSec.getDouble("chance", 100.0);
                    if (rawPercent < 0.0) rawPercent = 0.0;
                    if (rawPercent > 100.0) rawPercent = 100.0;

                    double chanceProb = percentChanceToProbability(rawPercent);
                    add.add(new DropEntry(mat, min, max, chanceProb));
                }
            }

            // A rule is stored even when every part is empty. With replace off, no removals, no
            // adds and no xp section, it changes nothing at death.
            this.dropRules.put(mobType, new MobDropRule(replace, remove, add.toArray(EMPTY_DROP_ENTRIES), parseXpRule(mobSec, mobType)));
        }

        if (debug) {
            logDebug(() -> "Loaded drop-control rules: " + dropRules.size());
        }
    }

    /**
     * Maps a percentage to a probability. NaN, infinities and values at or below 0 give 0.0,
     * values at or above 100 give 1.0, and anything between is divided by 100, so 25 becomes 0.25.
     */
    private double percentChanceToProbability(double rawPercent) {
        if (Double.isNaN(rawPercent) || Double.isInfinite(rawPercent)) return 0.0;
        if (rawPercent <= 0.0) return 0.0;
        if (rawPercent >= 100.0) return 1.0;
        return rawPercent / 100.0;
    }

    private XpRule parseXpRule(ConfigurationSection mobSec, EntityType mobType) {
        // A missing xp key, or one that is not a section, gives null, which leaves vanilla XP
        // unchanged.
        if (!mobSec.isConfigurationSection("xp")) return null;

        ConfigurationSection xpSec = mobSec.getConfigurationSection("xp");
        // min defaults to 0 and max to min, with the same clamp and swap as add-drops: min 10, max
        // 3 becomes 3..10, and min -4 alone becomes 0..0.
        int min = xpSec.getInt("min", 0);
        int max = xpSec.getInt("max", min);
        if (min < 0) min = 0;
        if (max < 0) max = 0;
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }

        double rawPercent = xpSec.getDouble("chance", 100.0);
        if (rawPercent < 0.0) rawPercent = 0.0;
        if (rawPercent > 100.0) rawPercent = 100.0;
        double chance = percentChanceToProbability(rawPercent);
        // Effectively-final copies so the debug lambda can capture the adjusted values.
        final int finalMin = min;
        final int finalMax = max;
        final double finalPercent = rawPercent;
        if (debug) {
            logDebug(() -> "Loaded xp rule for " + mobType + ": min=" + finalMin + " max=" + finalMax + " chance=" + finalPercent + "%");
        }
        return new XpRule(min, max, chance);
    }

    /**
     * Rewrites a death event's drops from the mob type's rule. Clearing comes before removal, so
     * with replace on, the removal pass sees an empty list. Added drops come after removal, so
     * remove-drops never filters them. The XP rule is applied on both the early return and the
     * full path.
     */
    private void applyDropControl(EntityDeathEvent e, LivingEntity le) {
        if (!dropControlEnabled) return;
        if (e == null || le == null) return;

        MobDropRule rule = dropRules.get(le.getType());
        if (rule == null) return;

        List<ItemStack> drops = e.getDrops();
        if (drops == null) return;

        if (rule.replaceDefaultDrops()) {
            drops.clear();
        }

        EnumSet<Material> removeDrops = rule.removeDrops();
        if (!removeDrops.isEmpty() && !drops.isEmpty()) {
            // Walks backwards so removing index i does not shift entries still to be visited.
            for (int i = drops.size() - 1; i >= 0; i--) {
                ItemStack it = drops.get(i);
                if (it == null) continue;
                Material t = it.getType();
                if (t == Material.AIR) continue;
                if (removeDrops.contains(t)) {
                    drops.remove(i);
                }
            }
        }

        DropEntry[] addDrops = rule.addDrops();
        if (addDrops.length == 0) {
            applyXpRule(e, le, rule.xpRule());
            return;
        }

        // Looting is read once and shared by every entry.
        int looting = getLootingLevel(le);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();

        for (DropEntry de : addDrops) {
            Material material = de.material();
            if (material == null || material == Material.AIR) continue;

            double chance = de.chance();
            // At probability 1.0 no roll is made. Otherwise the entry is skipped when the roll in
            // [0,1) exceeds the probability: at 0.25, a roll of 0.4 skips and a roll of 0.1 keeps.
            if (chance < 1.0 && rnd.nextDouble() > chance) continue;

            int min = de.min();
            int max = de.max();

            int amount;
            if (max <= min) {
                amount = min;
            } else {
                // nextInt's upper bound is exclusive, hence max + 1: a range of 2..4 yields 2, 3
                // or 4.
                amount = rnd.nextInt(min, max + 1);
            }

            // Adds 0..looting extra items, but only when the base amount is positive, so a rolled
            // 0 stays 0. Base 3 with Looting III gives 3 to 6.
            if (looting > 0 && amount > 0) {

                amount += rnd.nextInt(looting + 1);
            }

            if (amount <= 0) continue;

            // Splits the amount into stacks no larger than the material's max stack size, taken as
            // at least 1. 150 of a 64-stack item adds stacks of 64, 64 and 22.
            int maxStack = Math.max(1, material.getMaxStackSize());
            int left = amount;
            while (left > 0) {
                int give = Math.min(left, maxStack);
                drops.add(new ItemStack(material, give));
                left -= give;
            }
        }

        applyXpRule(e, le, rule.xpRule());
    }

    /**
     * A failed chance roll sets the XP to 0 instead of keeping vanilla XP. A passing roll replaces
     * it with a value in min..max, drawn with the same exclusive-bound adjustment as drop amounts.
     */
    private void applyXpRule(EntityDeathEvent e, LivingEntity le, XpRule rule) {
        if (rule == null) return;

        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        double chance = rule.chance();
        if (chance < 1.0 && rnd.nextDouble() > chance) {
            e.setDroppedExp(0);
            if (debug) {
                logDebug(() -> "XP chance roll failed for " + le.getType() + " at " + le.getLocation() + " - set to 0");
            }
            return;
        }

        int min = rule.min();
        int max = rule.max();
        int xp = (max <= min) ? min : rnd.nextInt(min, max + 1);

        // parseXpRule already keeps min non-negative; this clamp keeps setDroppedExp from
        // receiving a negative value.
        if (xp < 0) xp = 0;
        e.setDroppedExp(xp);

        final int finalXp = xp;
        if (debug) {
            logDebug(() -> "Applied xp rule for " + le.getType() + " at " + le.getLocation() + ": " + finalXp + " xp");
        }
    }

    /**
     * Returns the Looting level of the player killer's main-hand item. It returns 0 when there is
     * no player killer, the hand is empty, or the item lacks the enchantment.
     */
    private int getLootingLevel(LivingEntity dead) {
        if (dead == null) return 0;
        Player killer = dead.getKiller();
        if (killer == null) return 0;

        ItemStack weapon = killer.getInventory().getItemInMainHand();
        if (weapon == null) return 0;
        if (weapon.getType() == Material.AIR) return 0;

        return Math.max(0, weapon.getEnchantmentLevel(Enchantment.LOOTING));
    }

    /**
     * Turns names into an entity-type set, following the same rules as parseMaterialList:
     * normalized names, unknown ones logged and skipped, and null giving an empty set.
     */
    private EnumSet<EntityType> parseEntityTypeList(List<String> list) {
        EnumSet<EntityType> set = EnumSet.noneOf(EntityType.class);
        if (list == null) return set;

        for (String raw : list) {
            String name = normalizeEnumKey(raw);
            if (name.isEmpty()) continue;
            try {
                EntityType type = EntityType.valueOf(name);
                set.add(type);
            } catch (IllegalArgumentException ex) {
                getLogger().warning("Unknown EntityType in config: " + raw);
            }
        }
        return set;
    }

    /**
     * Takes a Supplier so the message string is only built when debug is on. Callers also test
     * debug before building the lambda.
     */
    private void logDebug(Supplier<String> msgSupplier) {
        if (!debug) return;
        if (msgSupplier == null) return;
        getLogger().info("[Debug] " + msgSupplier.get());
    }

    /**
     * Any environment other than NETHER or THE_END, and a null world, maps to WORLD, so such
     * worlds use the overworld settings.
     */
    private WorldKey getWorldKey(World world) {
        if (world == null) return WorldKey.WORLD;
        World.Environment env = world.getEnvironment();
        if (env == World.Environment.NETHER) return WorldKey.NETHER;
        if (env == World.Environment.THE_END) return WorldKey.END;
        return WorldKey.WORLD;
    }

    /**
     * The order of these checks matters. Command and custom spawns return before anything else, and
     * are subject to spawn control only when not allowed. Spawner and egg reasons are blocked on
     * their own toggles, whatever the natural-spawn toggle says. A null reason is always blocked.
     * Reasons in none of the sets are never subject to spawn control.
     */
    private boolean shouldBlockSpawnReason(CreatureSpawnEvent.SpawnReason reason) {
        if (reason == null) return true;
        if (COMMAND_SPAWN_REASONS.contains(reason)) return !spawnAllowCommandSpawns;
        if (spawnBlockSpawnerSpawns && SPAWNER_SPAWN_REASONS.contains(reason)) return true;
        if (spawnBlockEggSpawns && EGG_SPAWN_REASONS.contains(reason)) return true;
        if (!spawnBlockNaturalSpawns) return false;
        return WORLD_SPAWN_REASONS.contains(reason);
    }

    /**
     * True when the type is in the dimension's blocked-mobs list. A null key or type gives false.
     */
    private boolean isMobBlockedInWorld(WorldKey worldKey, EntityType mobType) {
        if (worldKey == null || mobType == null) return false;
        return switch (worldKey) {
            case WORLD -> spawnBlockedOverworldMobs.contains(mobType);
            case NETHER -> spawnBlockedNetherMobs.contains(mobType);
            case END -> spawnBlockedEndMobs.contains(mobType);
        };
    }

    /**
     * Cancelling the prime stops a creeper from exploding at all. block-creeper-explosions, by
     * contrast, lets the explosion happen and only empties its block list in onEntityExplode.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExplosionPrime(ExplosionPrimeEvent e) {
        if (!this.blockCreeperExplosionPrime) return;

        Entity ent = e.getEntity();
        if (ent == null) return;

        if (ent.getType() == EntityType.CREEPER) {
            e.setCancelled(true);
            if (debug)
                logDebug(() -> "Blocked creeper explosion prime at " + ent.getLocation());
        }
    }

    /**
     * Only charging by lightning is cancelled; charging from any other cause passes.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreeperPower(CreeperPowerEvent e) {
        if (!this.blockChargedCreepers) return;
        if (e.getEntity() == null) return;

        if (e.getCause() == CreeperPowerEvent.PowerCause.LIGHTNING) {
            e.setCancelled(true);
            if (debug)
                logDebug(() -> "Blocked charged creeper at " + e.getEntity().getLocation());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent e) {
        if (!this.blockMobProjectiles) return;

        Projectile proj = e.getEntity();
        if (proj == null) return;

        ProjectileSource shooter = proj.getShooter();
        // Shooters that are not living entities, and players, are never affected. With an empty
        // shooter list, every other living shooter is blocked.
        if (!(shooter instanceof LivingEntity le)) return;

        if (le instanceof Player) return;

        EntityType shooterType = le.getType();
        if (!matchesTypeList(this.mobProjectileBlockedShooters, shooterType)) return;

        e.setCancelled(true);
        if (debug) {
            logDebug(() -> "Blocked mob projectile launch: shooter=" + shooterType + " proj=" + proj.getType() + " at " + proj.getLocation());
        }
    }

    /**
     * Only attackers that implement Enemy are considered. The player branch returns after
     * cancelling, so each event is handled by at most one branch.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityTargetLivingEntity(EntityTargetLivingEntityEvent e) {
        if (!this.blockHostileTargetPlayers && !this.blockHostileTargetVillagers) return;

        Entity attacker = e.getEntity();
        if (!(attacker instanceof Enemy)) return;

        LivingEntity target = e.getTarget();
        if (target == null) return;

        if (this.blockHostileTargetPlayers && target instanceof Player) {
            e.setCancelled(true);
            if (debug) {
                logDebug(() -> "Blocked hostile targeting player: attacker=" + attacker.getType() + " at " + attacker.getLocation());
            }
            return;
        }

        if (this.blockHostileTargetVillagers && target instanceof AbstractVillager) {
            e.setCancelled(true);
            if (debug) {
                logDebug(() -> "Blocked hostile targeting villager: attacker=" + attacker.getType() + " at " + attacker.getLocation());
            }
        }
    }

    /**
     * Rejection wins: a type blocked from pickup never reaches the tagging step. Otherwise a
     * matching mob that picks up an item gets a byte marker in its persistent data, which stays
     * until onEntityDeath consumes it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityPickupItem(EntityPickupItemEvent e) {

        LivingEntity le = e.getEntity();
        if (le == null) return;

        if (le instanceof Player) return;

        EntityType type = le.getType();

        if (this.blockMobItemPickup && matchesTypeList(this.mobItemPickupBlockedTypes, type)) {
            e.setCancelled(true);
            if (debug) {
                logDebug(() -> "Blocked mob item pickup: " + type + " at " + le.getLocation());
            }
            return;
        }

        if (this.blockMobPickedUpItemDrops && matchesTypeList(this.mobPickedUpItemDropBlockedTypes, type)) {

            le.getPersistentDataContainer().set(pickedUpKey, PersistentDataType.BYTE, (byte) 1);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDeath(EntityDeathEvent e) {

        LivingEntity le = e.getEntity();
        if (le == null) return;

        // The marker is acted on only if the toggle is on at death. Drops similar to the mob's
        // current equipment are then removed and the marker is cleared. Drop control runs
        // afterwards on what remains, so items it adds are never removed here.
        if (this.blockMobPickedUpItemDrops && le.getPersistentDataContainer().has(pickedUpKey, PersistentDataType.BYTE)) {

            removeEquipmentFromDrops(e.getDrops(), le);

            le.getPersistentDataContainer().remove(pickedUpKey);

            if (debug) {
                logDebug(() -> "Removed picked-up equipment drops for " + le.getType() + " at " + le.getLocation());
            }
        }

        // Called for every death. applyDropControl returns early unless drop control is on and the
        // mob type has a rule.
        applyDropControl(e, le);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityPortal(EntityPortalEvent e) {
        // Players are excluded, and an empty type list blocks portal use by every other entity.
        if (!this.blockMobPortals) return;

        Entity ent = e.getEntity();
        if (ent == null) return;

        if (ent instanceof Player) return;

        EntityType type = ent.getType();
        if (!matchesTypeList(this.mobPortalBlockedTypes, type)) return;

        e.setCancelled(true);
        if (debug) {
            logDebug(() -> "Blocked mob portal use: " + type + " at " + ent.getLocation());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityInteract(EntityInteractEvent e) {
        // Any non-player entity on any pressure-plate material is stopped; no type list applies
        // here.
        if (!this.blockMobPressurePlates) return;

        Entity ent = e.getEntity();
        if (ent == null) return;

        if (ent instanceof Player) return;

        Block b = e.getBlock();
        if (b == null) return;
        if (PRESSURE_PLATES.contains(b.getType())) {
            e.setCancelled(true);
            if (debug) {
                logDebug(() -> "Blocked mob pressure plate: " + ent.getType() + " on " + b.getType() + " at " + b.getLocation());
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRaidTrigger(RaidTriggerEvent e) {
        // When on, every raid trigger in every world is cancelled.
        if (!this.blockRaidTrigger) return;
        e.setCancelled(true);
        if (debug) {
            logDebug(() -> "Blocked raid trigger at " + e.getWorld().getName());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent e) {

        // Only ender-pearl teleports. Blocking the teleport takes precedence and returns, so a
        // cancelled teleport never opens a damage window.
        if (e.getCause() != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) return;

        Player p = e.getPlayer();
        if (p == null) return;

        if (this.blockEnderPearlTeleport) {
            e.setCancelled(true);
            if (debug) {
                logDebug(() -> "Blocked ender pearl teleport for " + p.getName() + " from " + e.getFrom() + " to " + e.getTo());
            }
            return;
        }

        if (this.blockEnderPearlDamage) {
            // Each pearl teleport overwrites the player's deadline, so chained throws are
            // protected from the latest teleport on.
            long until = System.nanoTime() + PEARL_DAMAGE_SUPPRESSION_NANOS;
            synchronized (pearlNoFallLock) {
                this.pearlNoFallUntilNanos.put(p.getUniqueId(), until);
            }
        }
    }

    /**
     * Handles fall damage to players only. The entry is kept while its deadline is ahead, so every
     * fall within the window is cancelled, not just the first. Once the window has passed, the
     * stale entry is removed and the damage goes through.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageEvent e) {
        if (!this.blockEnderPearlDamage) return;

        if (!(e.getEntity() instanceof Player p)) return;

        if (e.getCause() != EntityDamageEvent.DamageCause.FALL) return;

        UUID playerId = p.getUniqueId();
        long until;

        synchronized (pearlNoFallLock) {
            until = pearlNoFallUntilNanos.getLong(playerId);
        }

        // 0 is the map's default for a missing key, meaning no pearl window for this player.
        if (until == 0L) return;

        long now = System.nanoTime();
        if (until < now) {

            // Removes the entry only if it still holds the deadline read above, so a newer
            // deadline written by a teleport between the two locked sections is kept.
            synchronized (pearlNoFallLock) {
                if (pearlNoFallUntilNanos.getLong(playerId) == until) {
                    pearlNoFallUntilNanos.removeLong(playerId);
                }
            }
            return;
        }

        e.setCancelled(true);
        if (debug) {
            logDebug(() -> "Blocked ender pearl damage for " + p.getName() + " at " + p.getLocation());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;

        // Drops the player's entry so the map does not keep players who have left.
        synchronized (pearlNoFallLock) {
            pearlNoFallUntilNanos.removeLong(p.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityCombust(EntityCombustEvent e) {
        // Only prevention is handled here; forced burning is applied at spawn in onCreatureSpawn.
        // An empty list protects every non-player entity.
        if (!this.preventMobBurning) return;

        Entity ent = e.getEntity();
        if (ent == null) return;

        if (ent instanceof Player) return;

        EntityType type = ent.getType();
        if (!matchesTypeList(this.preventMobBurningTypes, type)) return;

        e.setCancelled(true);
        if (debug) {
            logDebug(() -> "Blocked combustion for " + type + " at " + ent.getLocation());
        }
    }

    /**
     * Only the block list is cleared, so the explosion still happens and can hurt entities but
     * breaks no blocks. Each toggle matches a different entity type, and the !stopBlocks guards
     * only skip later checks once one has matched.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent e) {
        Entity ent = e.getEntity();
        if (ent == null) return;

        EntityType type = ent.getType();
        boolean stopBlocks = false;

        if (blockCreeperExplosions && type == EntityType.CREEPER) {
            stopBlocks = true;
            if (this.debug)
                logDebug(() -> "Blocked creeper block damage at " + blockCoords(ent.getLocation()));
        }

        // Large and small fireballs count only when a ghast shot them, so a blaze's small fireball
        // is left alone here.
        if (!stopBlocks && blockGhastFireballs && (type == EntityType.FIREBALL || type == EntityType.SMALL_FIREBALL)) {

            if (ent instanceof Fireball fb) {
                ProjectileSource shooter = fb.getShooter();
                if (shooter instanceof Ghast) {
                    stopBlocks = true;
                    if (this.debug) {
                        logDebug(() -> "Blocked ghast fireball block damage at " + blockCoords(ent.getLocation()));
                    }
                }
            }
        }

        if (!stopBlocks && blockWitherSkullExplosions && type == EntityType.WITHER_SKULL) {
            stopBlocks = true;
            if (this.debug)
                logDebug(() -> "Blocked wither skull block damage at " + blockCoords(ent.getLocation()));
        }

        if (!stopBlocks && blockWitherBlockBreaking && type == EntityType.WITHER) {
            stopBlocks = true;
            if (this.debug)
                logDebug(() -> "Blocked wither explosion-style block damage at " + blockCoords(ent.getLocation()));
        }

        if (!stopBlocks && blockDragonBlockBreaking && type == EntityType.ENDER_DRAGON) {
            stopBlocks = true;
            if (this.debug)
                logDebug(() -> "Blocked ender dragon block damage at " + blockCoords(ent.getLocation()));
        }

        if (stopBlocks) e.blockList().clear();
    }

    /**
     * Has no config toggle: whenever the plugin is enabled, every explosion damage to a dropped
     * item entity is cancelled, whether an entity or a block caused the explosion.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemExplosionDamage(EntityDamageEvent e) {

        if (!(e.getEntity() instanceof Item)) return;

        EntityDamageEvent.DamageCause cause = e.getCause();

        if (cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION || cause == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) {
            e.setCancelled(true);
        }
    }

    /**
     * Checks run in order, and the first match cancels and returns. The farmland check applies to
     * any non-player entity but only when farmland is turning into dirt. The others cancel every
     * block change reported for their entity type.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent e) {
        Entity ent = e.getEntity();
        if (ent == null) return;

        EntityType type = ent.getType();
        Block block = e.getBlock();

        if (this.blockFarmlandTrample && block.getType() == Material.FARMLAND && e.getTo() == Material.DIRT && !(ent instanceof Player)) {

            e.setCancelled(true);
            if (this.debug)
                logDebug(() -> "Blocked farmland trample by " + type + " at " + block.getLocation());
            return;
        }

        if (this.blockSilverfishInfesting && type == EntityType.SILVERFISH) {
            e.setCancelled(true);
            if (this.debug)
                logDebug(() -> "Blocked silverfish block change at " + block.getLocation());
            return;
        }

        if (this.blockEndermanBlockMoving && type == EntityType.ENDERMAN) {
            e.setCancelled(true);
            if (this.debug)
                logDebug(() -> "Blocked enderman block change at " + block.getLocation());
            return;
        }

        if (this.blockWitherBlockBreaking && type == EntityType.WITHER) {
            e.setCancelled(true);
            if (this.debug)
                logDebug(() -> "Blocked wither block change at " + block.getLocation());
            return;
        }

        if (this.blockDragonBlockBreaking && type == EntityType.ENDER_DRAGON) {
            e.setCancelled(true);
            if (this.debug)
                logDebug(() -> "Blocked ender dragon block change at " + block.getLocation());
            return;
        }

        if (this.blockRavagerGriefing && type == EntityType.RAVAGER) {
            e.setCancelled(true);
            if (this.debug)
                logDebug(() -> "Blocked ravager block change at " + block.getLocation());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityBreakDoor(EntityBreakDoorEvent e) {

        if (!this.blockZombieDoorBreaking) return;

        LivingEntity entity = e.getEntity();
        if (entity == null) return;

        EntityType type = entity.getType();

        // Only these four zombie types are stopped; door breaking by any other entity type is
        // unaffected.
        if (type == EntityType.ZOMBIE || type == EntityType.HUSK || type == EntityType.DROWNED || type == EntityType.ZOMBIE_VILLAGER) {
            e.setCancelled(true);
            if (this.debug)
                logDebug(() -> "Blocked zombie-type door breaking at " + e.getBlock().getLocation());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockIgnite(BlockIgniteEvent e) {

        // Returns at once when all three ignite toggles are off.
        if (!blockBlazeFireIgnite && !blockGhastFireIgnite && !blockWitherFireIgnite) return;

        BlockIgniteEvent.IgniteCause cause = e.getCause();
        // Only EXPLOSION and FIREBALL ignitions are examined. A fireball not shot by a ghast or
        // blaze falls through the first block. A wither skull is a Fireball in the Bukkit API, so
        // it reaches the wither check by its entity type.
        if (cause != BlockIgniteEvent.IgniteCause.EXPLOSION && cause != BlockIgniteEvent.IgniteCause.FIREBALL) return;

        Entity igniter = e.getIgnitingEntity();
        Block block = e.getBlock();

        if (igniter instanceof Fireball fb) {
            ProjectileSource shooter = fb.getShooter();

            if (blockGhastFireIgnite && shooter instanceof Ghast) {
                e.setCancelled(true);
                if (this.debug)
                    logDebug(() -> "Blocked ghast fire ignition at " + block.getLocation());
                return;
            }

            if (blockBlazeFireIgnite && shooter instanceof Blaze) {
                e.setCancelled(true);
                if (this.debug)
                    logDebug(() -> "Blocked blaze fire ignition at " + block.getLocation());
                return;
            }
        }

        // Covers ignitions where the blaze itself is reported as the igniting entity, not its
        // fireball.
        if (blockBlazeFireIgnite && igniter instanceof Blaze) {
            e.setCancelled(true);
            if (this.debug)
                logDebug(() -> "Blocked blaze fire ignition (direct blaze) at " + block.getLocation());
            return;
        }

        if (blockWitherFireIgnite && igniter != null) {
            EntityType type = igniter.getType();
            if (type == EntityType.WITHER_SKULL || type == EntityType.WITHER) {
                e.setCancelled(true);
                if (this.debug)
                    logDebug(() -> "Blocked wither fire ignition at " + block.getLocation());
            }
        }
    }

    /**
     * Removes fire near where a blaze or ghast fireball landed, for whichever toggle matches the
     * shooter, one and two ticks after the hit. This runs whether or not onBlockIgnite already
     * cancelled the ignition.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent e) {
        Projectile proj = e.getEntity();
        if (proj == null) return;

        EntityType pType = proj.getType();
        if (pType != EntityType.SMALL_FIREBALL && pType != EntityType.FIREBALL) return;

        ProjectileSource shooter = proj.getShooter();
        if (shooter == null) return;

        boolean cleanup = false;
        if (blockBlazeFireIgnite && shooter instanceof Blaze) cleanup = true;
        if (blockGhastFireIgnite && shooter instanceof Ghast) cleanup = true;
        if (!cleanup) return;

        Block hitBlock = e.getHitBlock();
        BlockFace hitFace = e.getHitBlockFace();

        // When a block was hit, the centers are the hit block and its neighbor on the struck face.
        // Otherwise, for example when an entity was hit, only the projectile's own block is used.
        Block center1 = hitBlock != null ? hitBlock : proj.getLocation().getBlock();
        Block center2 = null;

        if (hitBlock != null && hitFace != null) {
            center2 = hitBlock.getRelative(hitFace);
        }

        scheduleFireCleanup(center1, center2);
        if (this.debug)
            logDebug(() -> "Scheduled fire cleanup for projectile hit at " + proj.getLocation());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSlimeSplit(SlimeSplitEvent e) {
        AbstractCubeMob entity = e.getEntity();
        if (entity == null) return;

        EntityType type = entity.getType();

        if (blockSlimeSplit && type == EntityType.SLIME) {
            e.setCancelled(true);
            if (this.debug)
                logDebug(() -> "Blocked slime split at " + entity.getLocation());
            return;
        }

        if (blockMagmaCubeSplit && type == EntityType.MAGMA_CUBE) {
            e.setCancelled(true);
            if (this.debug)
                logDebug(() -> "Blocked magma cube split at " + entity.getLocation());
        }
    }

    /**
     * Order matters. The reinforcement and baby-zombie checks and forced burning run whatever the
     * spawn-control settings are. After them, the spawn-reason gate decides whether the height
     * range, block-all-hostile and blocked-list checks run at all.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent e) {
        CreatureSpawnEvent.SpawnReason reason = e.getSpawnReason();
        EntityType mobType = e.getEntityType();
        LivingEntity spawned = e.getEntity();
        Location loc = e.getLocation();

        if (this.blockZombieReinforcements && reason == CreatureSpawnEvent.SpawnReason.REINFORCEMENTS) {
            e.setCancelled(true);
            if (debug) {
                logDebug(() -> "Blocked reinforcement spawn: " + mobType + " at " + loc);
            }
            return;
        }

        // Matches anything implementing Bukkit's Zombie interface, so baby husks, drowned and
        // zombie villagers are caught too.
        if (this.blockBabyZombies && spawned instanceof Zombie z) {
            if (!z.isAdult()) {
                e.setCancelled(true);
                if (debug) {
                    logDebug(() -> "Blocked baby zombie-type spawn: " + mobType + " at " + loc);
                }
                return;
            }
        }

        // Fire is set before spawn control runs, so a spawn cancelled further down has already
        // been given fire ticks. The default of 200 ticks is 10 seconds at 20 ticks per second.
        if (this.forceMobBurning && !this.forceMobBurningTypes.isEmpty() && this.forceMobBurningTypes.contains(mobType)) {

            spawned.setFireTicks(Math.max(0, this.forceMobBurningTicks));
        }

        if (!spawnControlEnabled) return;
        if (!shouldBlockSpawnReason(reason)) return;

        World world = loc.getWorld();
        WorldKey worldKey = getWorldKey(world);
        int y = loc.getBlockY();

        // A controlled mob inside its range is not exempt from the next two checks. With an
        // overworld zombie range of -64..0 and block-all-hostile on, a zombie at y=-10 passes here
        // but is cancelled by the next check.
        if (isControlledMobOutOfRange(world, worldKey, mobType, y)) {
            e.setCancelled(true);
            if (debug) {
                HeightRange r = getControlledRange(worldKey, mobType);
                logDebug(() -> "Blocked controlled-mob spawn (out of range) in " + worldKey + ": " + mobType + " y=" + y + " allowed=" + (r == null ? "null" : (r.minY() + ".." + r.maxY())) + " reason=" + reason);
            }
            return;
        }

        if (isBlockAllHostileEnabled(worldKey) && spawned instanceof Enemy) {
            e.setCancelled(true);
            if (debug) {
                logDebug(() -> "Blocked hostile spawn in " + worldKey + ": " + mobType + " reason=" + reason);
            }
            return;
        }

        if (!isMobBlockedInWorld(worldKey, mobType)) return;

        e.setCancelled(true);
        if (debug) {
            logDebug(() -> "Blocked spawn in " + worldKey + ": " + mobType + " reason=" + reason);
        }
    }

    /**
     * For newly generated chunks only, removes entities that break the same per-world rules used
     * for spawns: block-all-hostile, then the blocked list, then the height range. No spawn reason
     * applies here, so only the two toggles and the new-chunk flag gate it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChunkLoad(ChunkLoadEvent e) {
        if (!spawnControlEnabled) return;
        if (!spawnCleanNewChunks) return;
        if (!e.isNewChunk()) return;

        World world = e.getWorld();
        WorldKey worldKey = getWorldKey(world);

        for (Entity ent : e.getChunk().getEntities()) {
            if (ent == null) continue;
            EntityType type = ent.getType();

            boolean remove = false;

            if (isBlockAllHostileEnabled(worldKey) && ent instanceof Enemy) {
                remove = true;
            }

            if (!remove && isMobBlockedInWorld(worldKey, type)) {
                remove = true;
            }

            if (!remove) {

                int y = ent.getLocation().getBlockY();
                if (isControlledMobOutOfRange(world, worldKey, type, y)) {
                    remove = true;
                }
            }

            if (!remove) continue;

            ent.remove();
            if (debug) {
                logDebug(() -> "Removed blocked mob from NEW chunk in " + worldKey + ": " + type);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityTeleport(EntityTeleportEvent e) {
        Entity ent = e.getEntity();
        if (ent == null) return;

        EntityType type = ent.getType();

        // Enderman and shulker teleports are each cancelled by their own toggle; other entity
        // teleports pass.
        if (blockEndermanTeleport && type == EntityType.ENDERMAN) {
            e.setCancelled(true);
            if (this.debug)
                logDebug(() -> "Blocked enderman teleport from " + e.getFrom() + " to " + e.getTo());
            return;
        }

        if (blockShulkerTeleport && type == EntityType.SHULKER) {
            e.setCancelled(true);
            if (this.debug)
                logDebug(() -> "Blocked shulker teleport from " + e.getFrom() + " to " + e.getTo());
        }
    }

    /**
     * A null type never matches. A null or empty set matches every type, which is what turns an
     * empty configured list into "all types".
     */
    private boolean matchesTypeList(EnumSet<EntityType> set, EntityType type) {
        if (type == null) return false;
        if (set == null || set.isEmpty()) return true;
        return set.contains(type);
    }

    /**
     * Removes each drop that isSimilar (amount ignored) to the main-hand item, the off-hand item
     * or any armor piece, not only items that were picked up. The reverse walk keeps removals from
     * skipping entries, and the continue and break statements remove each drop at most once.
     */
    private void removeEquipmentFromDrops(List<ItemStack> drops, LivingEntity le) {
        if (drops == null || le == null) return;

        EntityEquipment eq = le.getEquipment();
        if (eq == null) return;

        ItemStack main = eq.getItemInMainHand();
        ItemStack off = eq.getItemInOffHand();
        ItemStack[] armor = eq.getArmorContents();

        boolean hasMain = main != null && main.getType() != Material.AIR;
        boolean hasOff = off != null && off.getType() != Material.AIR;

        for (int i = drops.size() - 1; i >= 0; i--) {
            ItemStack d = drops.get(i);
            if (d == null || d.getType() == Material.AIR) continue;

            if (hasMain && d.isSimilar(main)) {
                drops.remove(i);
                continue;
            }
            if (hasOff && d.isSimilar(off)) {
                drops.remove(i);
                continue;
            }

            if (armor != null) {
                for (ItemStack a : armor) {
                    if (a == null || a.getType() == Material.AIR) continue;
                    if (d.isSimilar(a)) {
                        drops.remove(i);
                        break;
                    }
                }
            }
        }
    }

    private boolean isFire(Block b) {
        // True only for FIRE and SOUL_FIRE; a null block gives false.
        if (b == null) return false;
        Material m = b.getType();
        return m == Material.FIRE || m == Material.SOUL_FIRE;
    }

    /**
     * Formats block coordinates as "x, y, z" for debug logs, or "unknown" for a null location.
     */
    private static String blockCoords(Location loc) {
        if (loc == null) return "unknown";
        return loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
    }

    /**
     * Scans a (2r+1)³ cube around center, so radius 2 covers 5×5×5 = 125 blocks. Every fire or
     * soul fire block in it becomes air, whatever lit it.
     */
    private void removeFireInCube(Block center, int radius) {
        if (center == null) return;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block b = center.getRelative(dx, dy, dz);
                    if (isFire(b)) {
                        b.setType(Material.AIR);
                    }
                }
            }
        }
    }

    /**
     * Runs the same cleanup one tick and two ticks later on the region scheduler for the first
     * non-null center's location, so fire that appears after the first pass is cleared by the
     * second.
     */
    private void scheduleFireCleanup(Block center1, Block center2) {
        if (center1 == null && center2 == null) return;

        Location loc = (center1 != null) ? center1.getLocation() : center2.getLocation();

        Consumer<ScheduledTask> cleanup = task -> {
            if (task.isCancelled()) return;
            removeFireAround(center1, center2);
        };

        getServer().getRegionScheduler().runDelayed(this, loc, cleanup, 1L);

        getServer().getRegionScheduler().runDelayed(this, loc, cleanup, 2L);
    }

    private void removeFireAround(Block center1, Block center2) {
        if (center1 != null) removeFireInCube(center1, 2);
        if (center2 != null) removeFireInCube(center2, 2);
    }

    /**
     * Removes every entry whose deadline is before now, using the iterator's remove to delete
     * during fastIterator traversal.
     */
    private void prunePearlMap() {
        long now = System.nanoTime();

        synchronized (this.pearlNoFallLock) {
            if (this.pearlNoFallUntilNanos.isEmpty()) return;

            ObjectIterator<Object2LongMap.Entry<UUID>> it = this.pearlNoFallUntilNanos.object2LongEntrySet().fastIterator();
            while (it.hasNext()) {
                Object2LongMap.Entry<UUID> e = it.next();
                if (e.getLongValue() < now) it.remove();
            }
        }
    }
    /**
     * Reads the primary section when it is a section, otherwise the fallback path, which may give
     * null.
     */
    private ConfigurationSection getSectionWithFallback(String primaryPath, String fallbackPath) {
        if (getConfig().isConfigurationSection(primaryPath)) {
            return getConfig().getConfigurationSection(primaryPath);
        }
        return getConfig().getConfigurationSection(fallbackPath);
    }

    /**
     * Parses a controlled-mobs section into height ranges. Each key names a mob type whose value
     * must be a section with minimum-y-height, maximum-y-height or both. A missing bound becomes
     * the int extreme, so maximum-y-height 0 alone gives Integer.MIN_VALUE..0, which
     * HeightRange.contains later clamps to the world floor.
     */
    private EnumMap<EntityType, HeightRange> parseControlledMobRanges(ConfigurationSection sec) {
        EnumMap<EntityType, HeightRange> out = new EnumMap<>(EntityType.class);
        if (sec == null) return out;

        for (String mobKey : sec.getKeys(false)) {
            String mobName = normalizeEnumKey(mobKey);
            if (mobName.isEmpty()) continue;

            EntityType type;
            try {
                type = EntityType.valueOf(mobName);
            } catch (IllegalArgumentException ex) {
                getLogger().warning("Unknown EntityType in controlled-mobs: " + mobKey);
                continue;
            }

            ConfigurationSection mobSec = sec.getConfigurationSection(mobKey);
            if (mobSec == null) {
                getLogger().warning("controlled-mobs entry for " + type + " must be a section");
                continue;
            }

            boolean hasMin = mobSec.contains("minimum-y-height");
            boolean hasMax = mobSec.contains("maximum-y-height");

            if (!hasMin && !hasMax) {
                getLogger().warning("controlled-mobs entry for " + type + " needs minimum-y-height and/or maximum-y-height");
                continue;
            }

            int min = mobSec.getInt("minimum-y-height", Integer.MIN_VALUE);
            int max = mobSec.getInt("maximum-y-height", Integer.MAX_VALUE);

            // A reversed pair is swapped: minimum 100, maximum 20 gives 20..100.
            if (max < min) {
                int t = min;
                min = max;
                max = t;
            }

            out.put(type, new HeightRange(min, max));
        }
        return out;
    }

    /**
     * Clears the three maps before filling them so settings removed from the config do not stay.
     * Only the overworld reads its section through the worlds.world fallback.
     */
    private void loadSpawnControlledMobSettings() {
        this.spawnControlledOverworldMobs.clear();
        this.spawnControlledNetherMobs.clear();
        this.spawnControlledEndMobs.clear();

        ConfigurationSection ow = getSectionWithFallback("spawn-control.worlds.overworld.controlled-mobs", "spawn-control.worlds.world.controlled-mobs");
        this.spawnControlledOverworldMobs.putAll(parseControlledMobRanges(ow));

        ConfigurationSection ne = getConfig().getConfigurationSection("spawn-control.worlds.nether.controlled-mobs");
        this.spawnControlledNetherMobs.putAll(parseControlledMobRanges(ne));

        ConfigurationSection en = getConfig().getConfigurationSection("spawn-control.worlds.end.controlled-mobs");
        this.spawnControlledEndMobs.putAll(parseControlledMobRanges(en));

        if (debug) {
            logDebug(() -> "Loaded spawn controlled-mobs: overworld=" + spawnControlledOverworldMobs.size() + " nether=" + spawnControlledNetherMobs.size() + " end=" + spawnControlledEndMobs.size());
        }
    }

    private HeightRange getControlledRange(WorldKey worldKey, EntityType mobType) {
        if (worldKey == null || mobType == null) return null;
        return switch (worldKey) {
            case WORLD -> spawnControlledOverworldMobs.get(mobType);
            case NETHER -> spawnControlledNetherMobs.get(mobType);
            case END -> spawnControlledEndMobs.get(mobType);
        };
    }

    /**
     * Types with no configured range give false here and are never blocked by this check.
     */
    private boolean isControlledMobOutOfRange(World world, WorldKey worldKey, EntityType mobType, int y) {
        HeightRange r = getControlledRange(worldKey, mobType);
        if (r == null) return false;
        return !r.contains(world, y);
    }
}
