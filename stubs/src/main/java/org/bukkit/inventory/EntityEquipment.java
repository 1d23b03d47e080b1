/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.inventory;

import org.bukkit.Material;

/** What an entity holds and wears; empty slots hold AIR. */
public class EntityEquipment {
    private ItemStack mainHand = new ItemStack(Material.AIR, 0);
    private ItemStack offHand = new ItemStack(Material.AIR, 0);
    private ItemStack[] armor = new ItemStack[4];

    public ItemStack getItemInMainHand() {
        return mainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        mainHand = item;
    }

    public ItemStack getItemInOffHand() {
        return offHand;
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }

    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    public void setArmorContents(ItemStack[] items) {
        armor = items.clone();
    }
}
