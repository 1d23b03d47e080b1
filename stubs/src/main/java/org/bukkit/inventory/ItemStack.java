/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

public class ItemStack {
    private final Material type;
    private final int amount;
    private final Map<Enchantment, Integer> enchantments = new EnumMap<>(Enchantment.class);

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        enchantments.put(enchantment, level);
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }

    /** Same type and enchantments; the amount does not count. */
    public boolean isSimilar(ItemStack other) {
        // Bukkit also compares the rest of the item meta, such as names and lore.
        return other != null && type == other.type && enchantments.equals(other.enchantments);
    }
}
