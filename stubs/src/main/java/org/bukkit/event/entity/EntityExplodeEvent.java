/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class EntityExplodeEvent extends EntityEvent {
    private final List<Block> blocks;

    public EntityExplodeEvent(Entity what, List<Block> blocks) {
        super(what);
        this.blocks = blocks;
    }

    /** The live list of blocks the explosion breaks. */
    public List<Block> blockList() {
        return blocks;
    }
}
