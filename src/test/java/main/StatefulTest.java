/*
 * Checks handlers that keep state between events or act on later ticks: fire cleared after
 * fireball hits, gear remembered after a pickup, a fall-damage window after pearl teleports,
 * burning on spawn, per-world spawn rules applied to spawns and new chunks, and rewritten drops
 * and XP. Scheduled work is advanced with server.tick, and the pearl window with a real sleep.
 * Random drop rules are sampled over 100 deaths and checked by range and by both ends appearing.
 */
package main;

import static org.bukkit.entity.EntityType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Jobs 9, 15, 20, 22-26: handlers that keep state or act later. */
class StatefulTest extends ServerTest {
    /**
     * The entity is spawned first and then announced with the given reason; a null reason is
     * passed through as is.
     */
    private boolean spawnCancelled(EntityType type, World world, int y, SpawnReason reason) {
        return cancelled(new CreatureSpawnEvent(spawn(type, world, y), reason));
    }

    private boolean naturalSpawnCancelled(EntityType type, World world, int y) {
        return spawnCancelled(type, world, y, SpawnReason.NATURAL);
    }

    /**
     * Drops go in a mutable list so handlers can remove and add stacks. The base XP of 7 reads
     * back unchanged when no rule touches it.
     */
    private EntityDeathEvent die(LivingEntity mob, ItemStack... drops) {
        return fire(new EntityDeathEvent(mob, new ArrayList<>(List.of(drops)), 7));
    }

    /**
     * Returns one amount per matching stack in drop order, so an addition split into stacks shows
     * as several entries.
     */
    private List<Integer> amountsOf(Material type, EntityDeathEvent death) {
        return death.getDrops().stream().filter(d -> d.getType() == type).map(ItemStack::getAmount).toList();
    }

    private boolean fallCancelled(Player player) {
        return cancelled(new EntityDamageEvent(player, DamageCause.FALL));
    }

    @Test
    void fireballHitsHaveTheirFireClearedOneAndTwoTicksLater() throws Exception {
        start("");
        Block hit = server.overworld.getBlockAt(0, 64, 0);
        Block nearHit = hit.getRelative(2, -2, 2);
        Block nearFace = hit.getRelative(0, 3, 0);
        Block far = hit.getRelative(5, 0, 0);
        for (Block b : List.of(nearHit, far)) b.setType(Material.FIRE);
        nearFace.setType(Material.SOUL_FIRE);
        // A blaze's small fireball hits at 0, 64, 0. Nothing changes until the first tick. Then
        // fire two blocks away diagonally and soul fire three blocks up become air, while fire
        // five blocks away stays.
        fire(new ProjectileHitEvent(shot(SMALL_FIREBALL, BLAZE), hit, BlockFace.UP));
        assertEquals(Material.FIRE, nearHit.getType());
        server.tick();
        assertEquals(List.of(Material.AIR, Material.AIR, Material.FIRE), List.of(nearHit.getType(), nearFace.getType(), far.getType()));
        // Fire relit near the hit is cleared again on the second tick, so cleanup runs at both one
        // and two ticks after the hit.
        nearHit.setType(Material.FIRE);
        server.tick();
        assertEquals(Material.AIR, nearHit.getType());

        nearHit.setType(Material.FIRE);
        // A large fireball shot by a skeleton starts no cleanup: the relit fire survives both
        // ticks.
        fire(new ProjectileHitEvent(shot(FIREBALL, SKELETON), hit, BlockFace.UP));
        server.tick();
        server.tick();
        assertEquals(Material.FIRE, nearHit.getType());
    }

    @Test
    void gearAMobPickedUpIsNotDropped() throws Exception {
        start("item-pickup-control: {block-picked-up-item-drops: true}");
        Zombie zombie = spawn(ZOMBIE);
        zombie.getEquipment().setItemInMainHand(new ItemStack(Material.IRON_SWORD, 1));
        zombie.getEquipment().setArmorContents(new ItemStack[] {new ItemStack(Material.IRON_HELMET, 1), null, null, null});
        // The pickup event marks the zombie. At death, its worn sword and helmet are removed from
        // the drops while both rotten flesh survive, leaving one stack. The marker key is gone
        // from its data container afterwards.
        fire(new EntityPickupItemEvent(zombie));
        EntityDeathEvent death = die(zombie, new ItemStack(Material.IRON_SWORD, 1), new ItemStack(Material.ROTTEN_FLESH, 2), new ItemStack(Material.IRON_HELMET, 1));
        assertEquals(List.of(2), amountsOf(Material.ROTTEN_FLESH, death));
        assertEquals(1, death.getDrops().size());
        assertFalse(zombie.getPersistentDataContainer().has(new NamespacedKey(plugin, "picked_up_item_drop_block"), PersistentDataType.BYTE));

        // A zombie that never picked anything up keeps its sword drop, so the filter applies only
        // to marked mobs.
        Zombie other = spawn(ZOMBIE);
        other.getEquipment().setItemInMainHand(new ItemStack(Material.IRON_SWORD, 1));
        assertEquals(1, die(other, new ItemStack(Material.IRON_SWORD, 1)).getDrops().size());
    }

    @Test
    void fallDamageIsCancelledOnlyInThePearlWindow() throws Exception {
        start("ender-pearl-control: {block-ender-pearl-damage: true}");
        Player player = spawn(PLAYER);
        // Fall damage passes before any pearl, is cancelled right after a pearl teleport, and
        // passes again after 1.3 seconds of real time. The window is therefore timed and shorter
        // than that. Fire damage inside the window is never cancelled.
        assertFalse(fallCancelled(player));
        fire(new PlayerTeleportEvent(player, player.getLocation(), player.getLocation(), TeleportCause.ENDER_PEARL));
        assertTrue(fallCancelled(player));
        assertFalse(cancelled(new EntityDamageEvent(player, DamageCause.FIRE)));
        Thread.sleep(1300);
        assertFalse(fallCancelled(player));

        fire(new PlayerTeleportEvent(player, player.getLocation(), player.getLocation(), TeleportCause.ENDER_PEARL));
        // Quitting drops the player's window, so a fall straight after the quit is not cancelled
        // even though the pearl was just thrown.
        fire(new PlayerQuitEvent(player));
        assertFalse(fallCancelled(player));
    }

    @Test
    void listedMobsSpawnBurning() throws Exception {
        // Only the listed zombie gets its fire ticks set to 100 on a natural spawn; the skeleton
        // stays at 0.
        start("combustion-control: {force-burning: true, force-burning-types: [zombie], force-burning-ticks: 100}");
        Zombie zombie = spawn(ZOMBIE);
        LivingEntity skeleton = spawn(SKELETON);
        fire(new CreatureSpawnEvent(zombie, SpawnReason.NATURAL));
        fire(new CreatureSpawnEvent(skeleton, SpawnReason.NATURAL));
        assertEquals(100, zombie.getFireTicks());
        assertEquals(0, skeleton.getFireTicks());
    }

    @Test
    void negativeBurningTicksBecomeZeroAndAnEmptyListBurnsNone() throws Exception {
        // The -5 setting is raised to 0 and replaces the zombie's existing 50 fire ticks rather
        // than adding to them.
        start("combustion-control: {force-burning: true, force-burning-types: [zombie], force-burning-ticks: -5}");
        Zombie zombie = spawn(ZOMBIE);
        zombie.setFireTicks(50);
        fire(new CreatureSpawnEvent(zombie, SpawnReason.NATURAL));
        assertEquals(0, zombie.getFireTicks());
        stop();
        // An empty type list burns no mob, unlike the empty shooter list in the projectile test.
        start("combustion-control: {force-burning: true, force-burning-types: []}");
        Zombie other = spawn(ZOMBIE);
        fire(new CreatureSpawnEvent(other, SpawnReason.NATURAL));
        assertEquals(0, other.getFireTicks());
    }

    @Test
    void reinforcementsAndBabyZombiesAreBlockedWhateverSpawnControlSays() throws Exception {
        // Spawn-control is off, yet a reinforcement spawn and a baby husk's natural spawn are
        // cancelled. An adult zombie's natural spawn passes, so the zombie keys work independently
        // of spawn-control.
        start("""
                zombie-control: {block-zombie-reinforcements: true, block-baby-zombies: true}
                spawn-control: {enabled: false}
                """);
        assertTrue(spawnCancelled(ZOMBIE, server.overworld, 64, SpawnReason.REINFORCEMENTS));
        Zombie baby = spawn(HUSK);
        baby.setBaby();
        assertTrue(cancelled(new CreatureSpawnEvent(baby, SpawnReason.NATURAL)));
        assertFalse(naturalSpawnCancelled(ZOMBIE, server.overworld, 64));
    }

    @Test
    void spawnsAreControlledPerWorld() throws Exception {
        // The overworld blocks only natural zombie spawns; COMMAND and BREEDING spawns pass. The
        // nether's hostile switch stops a blaze but not a cow. The end's enderman range of 10 to
        // 50 allows y 30 and cancels y 60.
        start("""
                spawn-control:
                  worlds:
                    overworld: {blocked-mobs: [zombie]}
                    nether: {block-all-hostile-mobs: true}
                    end:
                      controlled-mobs:
                        enderman: {minimum-y-height: 10, maximum-y-height: 50}
                """);
        assertTrue(naturalSpawnCancelled(ZOMBIE, server.overworld, 64));
        assertFalse(naturalSpawnCancelled(SKELETON, server.overworld, 64));
        assertFalse(spawnCancelled(ZOMBIE, server.overworld, 64, SpawnReason.COMMAND));
        assertFalse(spawnCancelled(ZOMBIE, server.overworld, 64, SpawnReason.BREEDING));
        assertTrue(naturalSpawnCancelled(BLAZE, server.nether, 64));
        assertFalse(naturalSpawnCancelled(COW, server.nether, 64));
        assertTrue(naturalSpawnCancelled(ENDERMAN, server.end, 60));
        assertFalse(naturalSpawnCancelled(ENDERMAN, server.end, 30));
    }

    @Test
    void spawnReasonsFollowTheirToggles() throws Exception {
        // With allow-command-spawns on, a CUSTOM spawn passes while TRIAL_SPAWNER stays blocked.
        // With egg and natural blocking off, egg and natural spawns pass. A null reason is still
        // cancelled.
        start("""
                spawn-control:
                  allow-command-spawns: true
                  block-natural-spawns: false
                  block-egg-spawns: false
                  worlds: {overworld: {blocked-mobs: [zombie]}}
                """);
        assertFalse(spawnCancelled(ZOMBIE, server.overworld, 64, SpawnReason.CUSTOM));
        assertTrue(spawnCancelled(ZOMBIE, server.overworld, 64, SpawnReason.TRIAL_SPAWNER));
        assertFalse(spawnCancelled(ZOMBIE, server.overworld, 64, SpawnReason.SPAWNER_EGG));
        assertFalse(naturalSpawnCancelled(ZOMBIE, server.overworld, 64));
        assertTrue(spawnCancelled(ZOMBIE, server.overworld, 64, null));
    }

    @Test
    void theOverworldKeyIsPreferredOverTheWorldFallback() throws Exception {
        // When both keys exist, the whole overworld entry wins: zombie blocked, skeleton allowed,
        // hostiles not blocked. With only world present, its entry applies to the overworld and
        // blocks both mobs.
        start("""
                spawn-control:
                  worlds:
                    world: {blocked-mobs: [skeleton], block-all-hostile-mobs: true}
                    overworld: {blocked-mobs: [zombie], block-all-hostile-mobs: false}
                """);
        assertTrue(naturalSpawnCancelled(ZOMBIE, server.overworld, 64));
        assertFalse(naturalSpawnCancelled(SKELETON, server.overworld, 64));
        stop();
        start("spawn-control: {worlds: {world: {blocked-mobs: [skeleton], block-all-hostile-mobs: true}}}");
        assertTrue(naturalSpawnCancelled(SKELETON, server.overworld, 64));
        assertTrue(naturalSpawnCancelled(ZOMBIE, server.overworld, 64));
    }

    @Test
    void heightRangesAreClampedSwappedOrSkipped() throws Exception {
        // For the zombie, only a minimum is given, so the top is taken as 319: y 319 passes and
        // 320 is cancelled. The skeleton's 80 to 10 is swapped to 10 to 80, so y 50 passes and 5
        // is cancelled. The creeper has no bounds, so it is skipped with a log line and y -60
        // passes.
        start("""
                spawn-control:
                  worlds:
                    overworld:
                      controlled-mobs:
                        zombie: {minimum-y-height: 0}
                        skeleton: {minimum-y-height: 80, maximum-y-height: 10}
                        creeper: {}
                """);
        assertFalse(naturalSpawnCancelled(ZOMBIE, server.overworld, 319));
        assertTrue(naturalSpawnCancelled(ZOMBIE, server.overworld, 320));
        assertFalse(naturalSpawnCancelled(SKELETON, server.overworld, 50));
        assertTrue(naturalSpawnCancelled(SKELETON, server.overworld, 5));
        assertFalse(naturalSpawnCancelled(CREEPER, server.overworld, -60));
        assertTrue(logs.contains("controlled-mobs entry for CREEPER needs minimum-y-height and/or maximum-y-height"));
    }

    @Test
    void newChunksLoseTheMobsSpawnControlRejects() throws Exception {
        start("""
                spawn-control:
                  worlds:
                    overworld:
                      blocked-mobs: [zombie]
                      controlled-mobs: {skeleton: {maximum-y-height: 40}}
                    nether: {block-all-hostile-mobs: true}
                """);
        LivingEntity zombie = spawn(ZOMBIE);
        LivingEntity skeleton = spawn(SKELETON);
        LivingEntity cow = spawn(COW);
        LivingEntity blaze = spawn(BLAZE, server.nether, 64);
        // A chunk that is not new is left alone, so all three overworld entities remain.
        fire(new ChunkLoadEvent(server.overworld.getChunkAt(0, 0), false));
        assertEquals(3, server.overworld.getEntities().size());
        // For new chunks, the overworld loses the blocked zombie and the skeleton (y 64 is above
        // its maximum of 40) and keeps the cow. The nether chunk loses the blaze.
        fire(new ChunkLoadEvent(server.overworld.getChunkAt(0, 0), true));
        fire(new ChunkLoadEvent(server.nether.getChunkAt(0, 0), true));
        assertEquals(List.of(cow), server.overworld.getEntities());
        assertFalse(server.nether.getEntities().contains(blaze));
        assertFalse(server.overworld.getEntities().contains(zombie) || server.overworld.getEntities().contains(skeleton));
    }

    @Test
    void dropsAreReplacedAddedInStacksAndXpSet() throws Exception {
        // Default rotten flesh is replaced. The 70 diamonds come back as stacks of 64 and 6,
        // untouched by remove-drops. ender_pearl with only min 20 gives exactly 20, as 16 and 4.
        // Four stacks in all, with XP fixed at 5.
        start("""
                drop-control:
                  enabled: true
                  mobs:
                    zombie:
                      replace-default-drops: true
                      remove-drops: [diamond]
                      add-drops:
                        diamond: {min: 70, max: 70}
                        ender_pearl: {min: 20}
                      xp: {min: 5, max: 5}
                    skeleton:
                      remove-drops: [bone]
                    unknown_mob: {}
                """);
        EntityDeathEvent death = die(spawn(ZOMBIE), new ItemStack(Material.ROTTEN_FLESH, 1));
        assertEquals(List.of(64, 6), amountsOf(Material.DIAMOND, death));
        assertEquals(List.of(16, 4), amountsOf(Material.ENDER_PEARL, death));
        assertEquals(4, death.getDrops().size());
        assertEquals(5, death.getDroppedExp());

        // Only the bone is removed from the skeleton. With no XP rule, the base 7 stays. The
        // unknown mob name is logged and skipped.
        EntityDeathEvent skeleton = die(spawn(SKELETON), new ItemStack(Material.BONE, 2), new ItemStack(Material.ARROW, 1));
        assertEquals(List.of(Material.ARROW), skeleton.getDrops().stream().map(ItemStack::getType).toList());
        assertEquals(7, skeleton.getDroppedExp());
        assertTrue(logs.contains("Unknown EntityType in drop-control.mobs: unknown_mob"));
    }

    @Test
    void addedAmountsChancesLootingAndXpRolls() throws Exception {
        // Reversed iron bounds 3 and 1 are read as 1 to 3. Chance 0 never adds bone. Arrow with
        // chance 100 always adds exactly 2 without a killer. XP chance 0 sets XP to 0 instead of
        // leaving 7. The bad material is logged.
        start("""
                drop-control:
                  enabled: true
                  mobs:
                    zombie:
                      add-drops:
                        iron_ingot: {min: 3, max: 1}
                        bone: {chance: 0}
                        arrow: {min: 2, chance: 100}
                        not_a_material: {min: 1}
                      xp: {min: 1, max: 9, chance: 0}
                """);
        List<Integer> ingots = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            EntityDeathEvent death = die(spawn(ZOMBIE));
            ingots.addAll(amountsOf(Material.IRON_INGOT, death));
            assertEquals(List.of(2), amountsOf(Material.ARROW, death));
            assertTrue(amountsOf(Material.BONE, death).isEmpty());
            assertEquals(0, death.getDroppedExp());
        }
        // Every death must give one iron stack of 1 to 3, and each end must appear at least once
        // in the 100 samples.
        assertTrue(ingots.size() == 100 && ingots.stream().allMatch(n -> n >= 1 && n <= 3) && ingots.contains(1) && ingots.contains(3), ingots.toString());

        Player killer = spawn(PLAYER);
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD, 1);
        // Looting 3 in the killer's main hand widens the arrow amount to 2 through 5, which the
        // assertion reads as the base 2 plus 0 to 3, with both ends seen.
        sword.addUnsafeEnchantment(Enchantment.LOOTING, 3);
        killer.getInventory().setItemInMainHand(sword);
        List<Integer> arrows = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            Zombie zombie = spawn(ZOMBIE);
            zombie.setKiller(killer);
            arrows.addAll(amountsOf(Material.ARROW, die(zombie)));
        }
        assertTrue(arrows.stream().allMatch(n -> n >= 2 && n <= 5) && arrows.contains(5) && arrows.contains(2), arrows.toString());
        assertTrue(logs.contains("Unknown Material in add-drops for ZOMBIE: not_a_material"));
    }
}
