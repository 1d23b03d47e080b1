package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.junit.jupiter.api.Test;

/** Job 1: start and stop. */
class StartTest extends ServerTest {
    private int blocksBrokenByCreeper() {
        Block block = server.overworld.getBlockAt(0, 63, 0);
        return fire(new EntityExplodeEvent(spawn(EntityType.CREEPER), new ArrayList<>(List.of(block)))).blockList().size();
    }

    @Test
    void enableWritesTheBundledConfigRegistersAndLogs() throws Exception {
        start(null);
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(bundled.readAllBytes()), Files.readString(dataFolder().resolve("config.yml")));
        }
        assertEquals(0, blocksBrokenByCreeper());
        for (int i = 0; i < 400; i++) server.tick();
        stop();
        server = null;
        assertEquals(List.of("MobGuard enabled", "MobGuard disabled"), logs);
    }

    @Test
    void anEditedConfigIsKeptAndTakesEffect() throws Exception {
        String edited = "settings:\n  block-creeper-explosions: false\n";
        start(edited);
        assertEquals(edited, Files.readString(dataFolder().resolve("config.yml")));
        assertEquals(1, blocksBrokenByCreeper());
    }
}
