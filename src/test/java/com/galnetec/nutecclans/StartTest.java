/*
 * Starts the whole mod through the launcher against a temporary world folder. The first test
 * checks that the clan and clanadmin command roots exist after start-up. The second test creates a
 * clan, a claim and a home, shuts down, and starts a new launcher on the same folder. It then
 * checks through player commands that the clan, the claim and the home came back from the saved
 * data.
 */
package com.galnetec.nutecclans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod started through the launcher's own start-up, and its saved data across a restart. */
class StartTest {
    /**
     * JUnit gives each test a fresh empty folder, and in the restart test both launchers share it,
     * which is the only way data passes between them.
     */
    @TempDir
    Path world;

    @Test
    void startRegistersTheCommandRoots() throws Exception {
        Launcher launcher = new Launcher(world, false);
        try {
            var root = launcher.server.getCommands().getDispatcher().getRoot();
            assertNotNull(root.getChild("clan"));
            assertNotNull(root.getChild("clanadmin"));
        } finally {
            launcher.stop();
        }
    }

    @Test
    void clansClaimsAndHomesAreBackAfterARestart() throws Exception {
        Launcher first = new Launcher(world, false);
        first.run("login Alice 500 64 500");
        first.run("Alice /clan create Red");
        first.run("Alice /clan claim");
        first.run("Alice /clan sethome");
        // The first launcher ends through the typed stop command, so only the second one needs the
        // finally block.
        first.run("stop");

        Launcher second = new Launcher(world, false);
        try {
            second.run("login Alice 500 64 500");
            // Each output line is prefixed with the receiving player in brackets, so the checks
            // match the whole line.
            assertTrue(second.run("Alice /clan info").contains("[Alice] === Red ==="));
            assertTrue(second.run("Alice /clan claims").contains("[Alice] Claimed land: 1 of 12 chunks"));
            // Removing the home succeeds only if the home set before the restart was loaded again.
            assertEquals(List.of("[Alice] Home removed."), second.run("Alice /clan delhome"));
        } finally {
            second.stop();
        }
    }
}
