/*
 * Checks the handlers that each decide a single event on their own. Each test writes a config,
 * starts a fresh server through ServerTest, builds one event around a spawned entity, the shared
 * block or a world, and fires it. It then asserts whether the plug-in cancelled the event or, for
 * explosions, emptied its block list. Tests that compare two configs call stop before the second
 * start, so the second run gets a new server and new listeners. The private helpers wrap the
 * repeated event shapes so each assertion varies only the type, cause or shooter under test.
 */
package main;

import static org.bukkit.entity.EntityType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockIgniteEvent.IgniteCause;
import org.bukkit.event.entity.CreeperPowerEvent;
import org.bukkit.event.entity.CreeperPowerEvent.PowerCause;
import org.bukkit.event.entity.EntityBreakDoorEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.entity.SlimeSplitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.raid.RaidTriggerEvent;
import org.junit.jupiter.api.Test;

/** Jobs 2-8, 10-14, 16-19, 21 and 27: handlers that cancel or empty one event. */
class ProtectionTest extends ServerTest {
    /**
     * Always reuses the block at 0, 63, 0, one below where spawn places entities. Repeated calls
     * therefore retype the same block, and the returned Block shows the last type set.
     */
    private Block block(Material type) {
        Block block = server.overworld.getBlockAt(0, 63, 0);
        block.setType(type);
        return block;
    }

    /**
     * The arrow's shooter is a freshly spawned entity of the given type, so the two assertions in
     * the shooter tests differ only in who fired.
     */
    private boolean launchCancelled(EntityType shooter) {
        return cancelled(new ProjectileLaunchEvent(shot(ARROW, shooter)));
    }

    private boolean pickupCancelled(EntityType type) {
        return cancelled(new EntityPickupItemEvent(spawn(type)));
    }

    private boolean combustCancelled(EntityType type) {
        return cancelled(new EntityCombustEvent(spawn(type)));
    }

    /**
     * The ignited block is always stone at the shared spot, so only the cause and the igniter
     * change between assertions.
     */
    private boolean igniteCancelled(IgniteCause cause, Entity igniter) {
        return cancelled(new BlockIgniteEvent(block(Material.STONE), cause, igniter));
    }

    @Test
    void explosionsKeepTheirBlocksFromTheListedSources() throws Exception {
        // An empty config.yml leaves every key at the plug-in's default. With those defaults, each
        // of the four listed sources has its one block removed from the explosion.
        start("");
        for (EntityType type : List.of(CREEPER, WITHER_SKULL, WITHER, ENDER_DRAGON)) {
            assertEquals(0, blocksBroken(spawn(type)), type.name());
        }
        // A ghast's fireball loses its block (0 left). A blaze's small fireball and a skeleton
        // keep theirs (1 left), so protection is tied to particular sources rather than to every
        // explosion.
        assertEquals(0, blocksBroken(shot(FIREBALL, GHAST)));
        assertEquals(1, blocksBroken(shot(SMALL_FIREBALL, BLAZE)));
        assertEquals(1, blocksBroken(spawn(SKELETON)));
    }

    @Test
    void explosionKeysSetFalseLetBlocksBreak() throws Exception {
        // All five keys are false at once. Each source that was protected by default now leaves
        // its single block in the list.
        start("""
                settings: {block-creeper-explosions: false, block-ghast-fireballs: false,
                  block-wither-skull-explosions: false, block-wither-block-breaking: false,
                  block-ender-dragon-block-breaking: false}
                """);
        for (EntityType type : List.of(CREEPER, WITHER_SKULL, WITHER, ENDER_DRAGON)) {
            assertEquals(1, blocksBroken(spawn(type)), type.name());
        }
        assertEquals(1, blocksBroken(shot(FIREBALL, GHAST)));
    }

    @Test
    void droppedItemsTakeNoExplosionDamage() throws Exception {
        start("");
        // Only explosion damage to dropped item entities is cancelled. Fire damage to an item
        // passes, and so does explosion damage to a cow.
        assertTrue(cancelled(new EntityDamageEvent(spawn(ITEM), DamageCause.ENTITY_EXPLOSION)));
        assertTrue(cancelled(new EntityDamageEvent(spawn(ITEM), DamageCause.BLOCK_EXPLOSION)));
        assertFalse(cancelled(new EntityDamageEvent(spawn(ITEM), DamageCause.FIRE)));
        assertFalse(cancelled(new EntityDamageEvent(spawn(COW), DamageCause.ENTITY_EXPLOSION)));
    }

    @Test
    void creeperPrimingIsCancelledOnlyWhenSwitchedOn() throws Exception {
        // Priming is blocked only when this key is true, and then only for creepers: a fireball's
        // prime passes.
        start("settings: {block-creeper-explosion-prime: true}");
        assertTrue(cancelled(new ExplosionPrimeEvent(spawn(CREEPER))));
        assertFalse(cancelled(new ExplosionPrimeEvent(spawn(FIREBALL))));
        // The first server is shut down before the second start, so the default-config run below
        // is checked against new listeners.
        stop();
        start("");
        assertFalse(cancelled(new ExplosionPrimeEvent(spawn(CREEPER))));
    }

    @Test
    void lightningDoesNotChargeCreepers() throws Exception {
        start("");
        // Only the LIGHTNING cause is refused. A creeper charged with the SET_ON cause keeps its
        // charge under defaults.
        assertTrue(cancelled(new CreeperPowerEvent(spawn(CREEPER), PowerCause.LIGHTNING)));
        assertFalse(cancelled(new CreeperPowerEvent(spawn(CREEPER), PowerCause.SET_ON)));
    }

    @Test
    void mobsDoNotChangeBlocks() throws Exception {
        start("");
        // A cow trampling farmland into dirt is cancelled while a player doing the same is not, so
        // players are exempt from this check.
        assertTrue(cancelled(new EntityChangeBlockEvent(spawn(COW), block(Material.FARMLAND), Material.DIRT)));
        assertFalse(cancelled(new EntityChangeBlockEvent(spawn(PLAYER), block(Material.FARMLAND), Material.DIRT)));
        // Each listed mob turning stone into air is cancelled. The same change by a cow passes, so
        // the stone case depends on the mob type.
        for (EntityType type : List.of(SILVERFISH, ENDERMAN, WITHER, ENDER_DRAGON, RAVAGER)) {
            assertTrue(cancelled(new EntityChangeBlockEvent(spawn(type), block(Material.STONE), Material.AIR)), type.name());
        }
        assertFalse(cancelled(new EntityChangeBlockEvent(spawn(COW), block(Material.STONE), Material.AIR)));
    }

    @Test
    void onlyZombieTypesAreStoppedFromBreakingDoors() throws Exception {
        start("");
        // Each of the four zombie kinds is stopped from breaking an oak door, while a vindicator
        // on the same door is not.
        for (EntityType type : List.of(ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER)) {
            assertTrue(cancelled(new EntityBreakDoorEvent(spawn(type), block(Material.OAK_DOOR))), type.name());
        }
        assertFalse(cancelled(new EntityBreakDoorEvent(spawn(VINDICATOR), block(Material.OAK_DOOR))));
    }

    @Test
    void fireFromBlazesGhastsAndWithersIsStopped() throws Exception {
        start("");
        // Fire started with the FIREBALL cause by ghast and blaze fireballs is stopped. So is fire
        // started with the EXPLOSION cause by a blaze, a wither skull or a wither. A skeleton's
        // small fireball and SPREAD fire next to a blaze pass, so both the cause and the igniter
        // must match.
        assertTrue(igniteCancelled(IgniteCause.FIREBALL, shot(FIREBALL, GHAST)));
        assertTrue(igniteCancelled(IgniteCause.FIREBALL, shot(SMALL_FIREBALL, BLAZE)));
        assertTrue(igniteCancelled(IgniteCause.EXPLOSION, spawn(BLAZE)));
        assertTrue(igniteCancelled(IgniteCause.EXPLOSION, spawn(WITHER_SKULL)));
        assertTrue(igniteCancelled(IgniteCause.EXPLOSION, spawn(WITHER)));
        assertFalse(igniteCancelled(IgniteCause.FIREBALL, shot(SMALL_FIREBALL, SKELETON)));
        assertFalse(igniteCancelled(IgniteCause.SPREAD, spawn(BLAZE)));
    }

    @Test
    void slimeAndMagmaCubeSplitsFollowTheirKeys() throws Exception {
        // Only the magma-cube key is set to false. The slime split is still cancelled, so the two
        // split checks are set independently and slimes are blocked by default.
        start("settings: {block-magma-cube-split: false}");
        assertTrue(cancelled(new SlimeSplitEvent(spawn(SLIME))));
        assertFalse(cancelled(new SlimeSplitEvent(spawn(MAGMA_CUBE))));
    }

    @Test
    void endermenAndShulkersDoNotTeleport() throws Exception {
        start("");
        // The target point is arbitrary. The cow's teleport to the same point passes, so the
        // decision rests on the entity type alone.
        Location to = new Location(server.overworld, 10, 64, 10);
        for (EntityType type : List.of(ENDERMAN, SHULKER)) {
            Entity e = spawn(type);
            assertTrue(cancelled(new EntityTeleportEvent(e, e.getLocation(), to)), type.name());
        }
        Entity cow = spawn(COW);
        assertFalse(cancelled(new EntityTeleportEvent(cow, cow.getLocation(), to)));
    }

    @Test
    void listedMobsCannotShoot() throws Exception {
        // With skeleton in the list, only skeleton arrows are cancelled. A blaze's arrow passes,
        // and so does an arrow spawned with no shooter at all.
        start("projectile-control: {enabled: true, blocked-shooters: [skeleton]}");
        assertTrue(launchCancelled(SKELETON));
        assertFalse(launchCancelled(BLAZE));
        assertFalse(cancelled(new ProjectileLaunchEvent(spawn(ARROW))));
    }

    @Test
    void anEmptyShooterListBlocksEveryMobButNotPlayers() throws Exception {
        // An empty blocked-shooters list blocks every non-player shooter rather than none: the
        // blaze is cancelled and the player is not.
        start("projectile-control: {enabled: true, blocked-shooters: []}");
        assertTrue(launchCancelled(BLAZE));
        assertFalse(launchCancelled(PLAYER));
    }

    @Test
    void hostilesDoNotTargetPlayersOrVillagers() throws Exception {
        // Only a hostile mob targeting a player or a villager is cancelled. A cow targeting a
        // player and a zombie targeting a cow both pass.
        start("target-control: {block-hostile-targeting-players: true, block-hostile-targeting-villagers: true}");
        assertTrue(cancelled(new EntityTargetLivingEntityEvent(spawn(ZOMBIE), spawn(PLAYER))));
        assertTrue(cancelled(new EntityTargetLivingEntityEvent(spawn(ZOMBIE), spawn(VILLAGER))));
        assertFalse(cancelled(new EntityTargetLivingEntityEvent(spawn(COW), spawn(PLAYER))));
        assertFalse(cancelled(new EntityTargetLivingEntityEvent(spawn(ZOMBIE), spawn(COW))));
    }

    @Test
    void listedMobsCannotPickUpItems() throws Exception {
        // The list entry has a leading space, a minecraft: prefix and a hyphen, yet it still
        // matches ZOMBIE_VILLAGER. Type names in the list are therefore matched through those
        // differences.
        start("item-pickup-control: {enabled: true, blocked-types: [' minecraft:zombie-villager']}");
        assertTrue(pickupCancelled(ZOMBIE_VILLAGER));
        assertFalse(pickupCancelled(SKELETON));
        assertFalse(pickupCancelled(PLAYER));
    }

    @Test
    void listedMobsCannotUsePortals() throws Exception {
        // Only the listed zombie is kept from the portal. An unlisted cow and a player both pass.
        start("portal-control: {enabled: true, blocked-types: [zombie]}");
        assertTrue(cancelled(new EntityPortalEvent(spawn(ZOMBIE))));
        assertFalse(cancelled(new EntityPortalEvent(spawn(COW))));
        assertFalse(cancelled(new EntityPortalEvent(spawn(PLAYER))));
    }

    @Test
    void mobsDoNotPressPressurePlates() throws Exception {
        // Cancelling needs both a pressure-plate block and a non-player entity. A zombie on stone
        // passes, and so does a player on an oak plate.
        start("block-control: {block-mob-pressure-plates: true}");
        assertTrue(cancelled(new EntityInteractEvent(spawn(ZOMBIE), block(Material.HEAVY_WEIGHTED_PRESSURE_PLATE))));
        assertFalse(cancelled(new EntityInteractEvent(spawn(ZOMBIE), block(Material.STONE))));
        assertFalse(cancelled(new EntityInteractEvent(spawn(PLAYER), block(Material.OAK_PRESSURE_PLATE))));
    }

    @Test
    void raidsDoNotStartWhenSwitchedOn() throws Exception {
        // Raid blocking is opt-in: the same trigger passes after a restart with defaults.
        start("raid-control: {block-raid-trigger: true}");
        assertTrue(cancelled(new RaidTriggerEvent(server.overworld)));
        stop();
        start("");
        assertFalse(cancelled(new RaidTriggerEvent(server.overworld)));
    }

    @Test
    void enderPearlTeleportsAreCancelled() throws Exception {
        // Only teleports with the ENDER_PEARL cause are cancelled; a COMMAND teleport with the
        // same endpoints passes.
        start("ender-pearl-control: {block-ender-pearl-teleport: true}");
        Player player = spawn(PLAYER);
        Location to = new Location(server.overworld, 10, 64, 10);
        assertTrue(cancelled(new PlayerTeleportEvent(player, player.getLocation(), to, TeleportCause.ENDER_PEARL)));
        assertFalse(cancelled(new PlayerTeleportEvent(player, player.getLocation(), to, TeleportCause.COMMAND)));
    }

    @Test
    void listedMobsDoNotBurn() throws Exception {
        // With a type list, only the zombie is kept from burning. After a restart with
        // prevent-burning and no list, the skeleton is protected too, while the player still
        // burns.
        start("combustion-control: {prevent-burning: true, prevent-burning-types: [zombie]}");
        assertTrue(combustCancelled(ZOMBIE));
        assertFalse(combustCancelled(SKELETON));
        stop();
        start("combustion-control: {prevent-burning: true}");
        assertTrue(combustCancelled(SKELETON));
        assertFalse(combustCancelled(PLAYER));
    }

    @Test
    void debugLogsBlockedActionsOnlyWhenOn() throws Exception {
        // With debug on, blocking a creeper explosion writes a line starting with "[Debug] Blocked
        // creeper block damage".
        start("settings: {debug: true}");
        blocksBroken(spawn(CREEPER));
        assertTrue(logs.stream().anyMatch(line -> line.startsWith("[Debug] Blocked creeper block damage")), logs.toString());
        stop();
        // Clearing is needed because ServerTest never empties logs; the first run's debug line
        // would otherwise make the noneMatch check below fail.
        logs.clear();
        start("");
        blocksBroken(spawn(CREEPER));
        assertTrue(logs.stream().noneMatch(line -> line.startsWith("[Debug] ")), logs.toString());
    }
}
