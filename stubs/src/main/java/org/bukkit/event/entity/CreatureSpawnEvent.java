/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntityEvent {
    /**
     * Bukkit has more reasons, such as LIGHTNING, INFECTION, CURED and BUILD_IRONGOLEM.
     */
    public enum SpawnReason {
        NATURAL, JOCKEY, MOUNT, TRAP, PATROL, RAID, REINFORCEMENTS, NETHER_PORTAL, VILLAGE_INVASION, VILLAGE_DEFENSE,
        SLIME_SPLIT, SILVERFISH_BLOCK, DROWNED, FROZEN, METAMORPHOSIS, PIGLIN_ZOMBIFIED, SPELL, EXPLOSION,
        POTION_EFFECT, ENCHANTMENT, REANIMATE, REHYDRATION, DEFAULT, SPAWNER, TRIAL_SPAWNER, OMINOUS_ITEM_SPAWNER,
        EGG, DISPENSE_EGG, SPAWNER_EGG, COMMAND, CUSTOM, BREEDING
    }

    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason spawnReason) {
        super(entity);
        this.spawnReason = spawnReason;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public EntityType getEntityType() {
        return entity.getType();
    }

    public Location getLocation() {
        return entity.getLocation();
    }

    public SpawnReason getSpawnReason() {
        return spawnReason;
    }
}
