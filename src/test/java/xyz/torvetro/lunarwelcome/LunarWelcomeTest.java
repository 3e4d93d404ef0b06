package xyz.torvetro.lunarwelcome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class LunarWelcomeTest extends ServerTest {

    private int savedJoinCount() {
        return YamlConfiguration.loadConfiguration(data("data.yml")).getInt("join-count", -1);
    }

    @Test
    void enablesWritesDefaultsReachesCommandsAndSavesOnDisable() throws Exception {
        start();
        assertTrue(data("config.yml").isFile());
        assertTrue(data("rewards.yml").isFile());
        Player alice = server.join("Alice");
        assertEquals(List.of("That player is not online."), run(alice, "w Bob"));
        assertEquals(List.of("You don't have permission to do that."), run(alice, "welcome"));

        server.stop();
        assertEquals(1, savedJoinCount());
    }
}
