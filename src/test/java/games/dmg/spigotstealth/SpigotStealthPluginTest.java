/*
 * Drives a StandInServer through console lines and checks its printed log and the saved state.yml
 * in a temporary folder. console starts a server, runs 25 ticks before each line and after the
 * last, and returns all output. threshold rewrites the bundled config so unlocking takes seconds.
 * Each console call starts anew on the same folder, so a later call sees the files an earlier one
 * saved.
 */
package games.dmg.spigotstealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class SpigotStealthPluginTest {
    @TempDir
    Path folder;

    // Console lines as in the README's start, 25 ticks apart.
    private String console(final String... lines) throws Exception {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final StandInServer server = new StandInServer(folder, new PrintStream(output, true));
        server.start();
        for (final String line : lines) {
            // A wait line gets 25 ticks of 50 ms, about 1.25 s of real time, so invisible time
            // adds up; other lines get about 0.2 s.
            ticks(server, line.startsWith("wait") ? 50L : 8L);
            server.run(line);
        }
        ticks(server, 8L);
        return output.toString();
    }

    private static void ticks(final StandInServer server, final long sleep) throws Exception {
        for (int tick = 0; tick < 25; tick++) {
            Thread.sleep(sleep);
            server.tick();
        }
    }

    private Path dataFile(final String name) throws Exception {
        return Files.createDirectories(folder.resolve("plugins/SpigotStealth")).resolve(name);
    }

    private void threshold(final String seconds) throws Exception {
        // Replaces the default 3600 seconds, the 1:00:00 threshold that the status lines expect.
        Files.writeString(dataFile("config.yml"), Files.readString(
            Path.of("src/main/resources/config.yml")).replace("3600", seconds));
    }

    @Test
    void startsAndStops() throws Exception {
        assertTrue(console("join Alice", "stop")
            .startsWith("[INFO] Spigot Stealth enabled\n[chat] Alice joined the game"));
    }

    @Test
    void invalidSettingsDisableThePlugin() throws Exception {
        Files.writeString(dataFile("config.yml"), "unlock-threshold-seconds: 0\n");
        // The three lines matched are the SEVERE line, Alice's join and the Unknown command reply
        // to /stealth progress.
        assertTrue(console("join Alice", "Alice /stealth progress").matches("\\[SEVERE] Invalid "
            + "Spigot Stealth configuration: unlock-threshold-seconds.*\n.*\n.*Unknown command.\n"));
    }

    // The reset clears the time that progression's stop stored.
    @Test
    void grantStatusAndReset() throws Exception {
        // Without op, list is refused. The first reset only asks for confirmation, so the grant
        // after it is refused as already unlocked.
        final String log = console("join Alice", "Alice /stealthadmin list", "op Alice",
            "Alice /stealthadmin status Alice", "Alice /stealthadmin grant Alice",
            "Alice /stealthadmin reset Alice", "Alice /stealthadmin grant Alice", "drink Alice",
            "wait 1", "Alice /stealthadmin reset Alice confirm", "Alice /stealthadmin status Alice",
            "Alice /stealthadmin status Bob");
        assertTrue(log.contains("[to Alice] You do not have permission"));
        assertTrue(log.contains("granted to Alice.\n[INFO] stealthadmin grant administrator=Alice"));
        assertTrue(log.contains("Confirm the complete reset with /stealthadmin reset Alice confirm"
            + "\n[to Alice] Alice already has the stealth unlock."));
        assertTrue(log.contains("Stealth reset complete for Alice.\n[INFO] stealthadmin reset"));
        // split gives one piece more than there are matches, so 3 means exactly two zero-progress
        // status lines: the one before the grant and the one after the confirmed reset.
        assertEquals(3, log.split("progress=0:00:00/1:00:00 unlocked=no prepared=no concealed=no "
            + "qualifying=no").length);
        assertTrue(log.endsWith("[to Alice] Unknown player. Use an exact known name or UUID.\n"));
        // Restarted: found by name while offline; a hand-added key is kept.
        Files.writeString(dataFile("state.yml"),
            Files.readString(dataFile("state.yml")) + "  note: kept\n");
        // Alice is offline and named in lower case, yet the reply uses the stored spelling.
        assertTrue(console("op Dan", "join Dan", "Dan /stealthadmin grant alice", "stop")
            .contains("[to Dan] Stealth unlock granted to Alice."));
        // The appended line lands in the last player's map, Alice's, and survives the grant's save
        // as an unknown field.
        assertTrue(Files.readString(dataFile("state.yml")).contains("note: kept"));
    }

    // An unsaved unlock or grant is not told or audited.
    @Test
    void aFailedSaveIsToldAndNotAudited() throws Exception {
        threshold("1");
        // A directory at the temporary path makes writing it fail, so every save fails.
        Files.createDirectories(dataFile("state.yml.tmp").resolve("blocked"));
        final String log = console("join Alice", "op Alice", "drink Alice", "wait 1",
            "Alice /stealthadmin grant Alice");
        assertTrue(log.contains("[to Alice] Unable to persist the stealth grant"));
        assertTrue(!log.contains("administrator") && !log.contains("Stealth unlocked!"));
    }

    // Only invisible time counts, checkpoints go on, the unlock is told once.
    @Test
    void progressUnlocksOnceWhileInvisible() throws Exception {
        threshold("2");
        // The first drink is cleared before any wait, so the first progress shows 0:00:00; the
        // second drink spans three waits, about 3.75 s, past the 2 s threshold.
        final String log = console("join Bob", "drink Bob", "clear Bob", "wait 1",
            "Bob /stealth progress", "drink Bob", "wait 1", "wait 1", "wait 1",
            "Bob /stealth progress");
        assertTrue(log.contains("[to Bob] Stealth progress: 0:00:00 of 0:00:02"));
        assertEquals(2, log.split("Stealth unlocked!").length);
        assertTrue(log.contains("[to Bob] Stealth is unlocked."));
    }

    @Test
    void concealedLogin() throws Exception {
        // Cat quits while invisible after the grant and rejoins concealed; Eve arrives later;
        // after the confirmed reset Cat is visible again. Eve, never unlocked, rejoins normally
        // while invisible.
        final String log = console("join Cat", "join Dan", "op Dan", "Dan /stealthadmin grant Cat",
            "drink Cat", "quit Cat", "join Cat", "view Dan", "view Cat", "Dan /stealthadmin list",
            "join Eve", "view Eve", "quit Cat", "join Cat", "Dan /stealthadmin reset Cat confirm",
            "view Eve", "clear Cat", "quit Cat", "join Cat", "drink Eve", "quit Eve", "join Eve");
        // The quit that arms the login still shows its message; the concealed rejoin shows none.
        assertTrue(log.contains("[chat] Cat left the game\n[to Cat] You logged in concealed"));
        // Dan sees no Cat and has Cat's name tag hidden, while Cat still sees himself.
        assertTrue(log.contains("[view Dan] tab list: Dan; hidden name tags: Cat\n"
            + "[view Cat] tab list: Dan, Cat; hidden name tags: \n[to Dan] Currently concealed: Cat"));
        // Covers a later arrival; no quit message.
        assertTrue(log.contains("[view Eve] tab list: Dan, Eve; hidden name tags: Cat\n"
            + "[to Cat] You logged in concealed"));
        // After the confirmed reset, Eve sees Cat again and no hidden name tags.
        assertTrue(log.contains("[view Eve] tab list: Dan, Eve, Cat; hidden name tags: \n"));
        // Not concealed after a visible logout, or without the unlock.
        assertTrue(log.endsWith("[chat] Cat joined the game\n[chat] Eve left the game\n"
            + "[chat] Eve joined the game\n"));
    }
}
