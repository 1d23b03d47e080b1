/*
 * Checks start-up and shutdown. Without a config, the bundled config.yml is copied unchanged and
 * creeper protection is active. An existing edited config is kept as written and its settings take
 * effect.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Job 1: start and stop. */
class StartTest extends ServerTest {
    @Test
    void enableWritesTheBundledConfigRegistersAndLogs() throws Exception {
        start(null);
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(bundled.readAllBytes()), Files.readString(dataFolder().resolve("config.yml")));
        }
        assertEquals(0, blocksBroken(spawn(EntityType.CREEPER)));
        // After 400 ticks, server is set to null so the AfterEach skips a second shutdown. The log
        // must then hold exactly the enable and disable messages.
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
        assertEquals(1, blocksBroken(spawn(EntityType.CREEPER)));
    }
}
