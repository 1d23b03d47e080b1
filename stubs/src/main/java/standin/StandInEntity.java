/* Stand-in of the server (stubs/): the entities it makes, each implementing the types of its kind. */
package standin;

import java.util.UUID;
import org.bukkit.Location;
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
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Maps each entity type to a class that carries the interfaces its kind needs, and keeps type,
 * location, fire ticks and a data container as plain fields; remove drops the entity from its
 * world's list.
 */
public class StandInEntity implements Entity {
    private final EntityType type;
    private final Location location;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private int fireTicks;

    StandInEntity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    static Entity create(EntityType type, Location at) {
        return switch (type) {
            case CREEPER, SKELETON, SILVERFISH, ENDERMAN, WITHER, ENDER_DRAGON, RAVAGER, SHULKER, VINDICATOR -> new Monster(type, at);
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER -> new ZombieMob(type, at);
            case BLAZE -> new BlazeMob(type, at);
            case GHAST -> new GhastMob(type, at);
            case SLIME, MAGMA_CUBE -> new CubeMob(type, at);
            case VILLAGER -> new Villager(type, at);
            case COW -> new Living(type, at);
            case PLAYER -> new PlayerEntity(at);
            case ITEM -> new ItemEntity(type, at);
            case ARROW -> new ProjectileEntity(type, at);
            case FIREBALL, SMALL_FIREBALL, WITHER_SKULL -> new FireballEntity(type, at);
        };
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void remove() {
        location.getWorld().getEntities().remove(this);
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int ticks) {
        // Fire ticks are only stored here and nothing counts them down, whereas a real server
        // lowers them each tick until the entity stops burning.
        fireTicks = ticks;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    static class Living extends StandInEntity implements LivingEntity {
        private final EntityEquipment equipment = new EntityEquipment();
        private Player killer;

        Living(EntityType type, Location at) {
            super(type, at);
        }

        @Override
        public EntityEquipment getEquipment() {
            return equipment;
        }

        @Override
        public Player getKiller() {
            return killer;
        }

        @Override
        public void setKiller(Player killer) {
            this.killer = killer;
        }
    }

    static class Monster extends Living implements Enemy {
        Monster(EntityType type, Location at) {
            super(type, at);
        }
    }

    static class ZombieMob extends Monster implements Zombie {
        private boolean adult = true;

        ZombieMob(EntityType type, Location at) {
            super(type, at);
        }

        @Override
        public boolean isAdult() {
            return adult;
        }

        @Override
        public void setBaby() {
            adult = false;
        }
    }

    static class BlazeMob extends Monster implements Blaze {
        BlazeMob(EntityType type, Location at) {
            super(type, at);
        }
    }

    static class GhastMob extends Monster implements Ghast {
        GhastMob(EntityType type, Location at) {
            super(type, at);
        }
    }

    static class CubeMob extends Monster implements AbstractCubeMob {
        CubeMob(EntityType type, Location at) {
            super(type, at);
        }
    }

    static class Villager extends Living implements AbstractVillager {
        Villager(EntityType type, Location at) {
            super(type, at);
        }
    }

    static class PlayerEntity extends Living implements Player {
        private final UUID id = UUID.randomUUID();

        PlayerEntity(Location at) {
            super(EntityType.PLAYER, at);
        }

        @Override
        public String getName() {
            // The name is built from the first eight characters of a random UUID, where a real
            // server gives the player's account name.
            return "Player-" + id.toString().substring(0, 8);
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        /** A player's inventory holds the same hands and armour as its equipment. */
        @Override
        public EntityEquipment getInventory() {
            return getEquipment();
        }
    }

    static class ItemEntity extends StandInEntity implements Item {
        ItemEntity(EntityType type, Location at) {
            super(type, at);
        }
    }

    static class ProjectileEntity extends StandInEntity implements Projectile {
        private ProjectileSource shooter;

        ProjectileEntity(EntityType type, Location at) {
            super(type, at);
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }

        @Override
        public void setShooter(ProjectileSource shooter) {
            this.shooter = shooter;
        }
    }

    static class FireballEntity extends ProjectileEntity implements Fireball {
        FireballEntity(EntityType type, Location at) {
            super(type, at);
        }
    }
}
