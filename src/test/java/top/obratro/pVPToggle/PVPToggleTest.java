/*
 * Runs the plugin end to end through TestServer: each test starts a server in a fresh temporary
 * folder, optionally seeding plugin files, and feeds it console lines such as join, quit, world,
 * perm, hit, shoot, tab, papi and player commands. It then asserts on the text printed during
 * those lines or on files read back from the plugin folder. stopServers runs after each test and
 * stops every server still running, so that delayed saves and update checks do not print into a
 * later test. The Modrinth reply is the static modrinthVersions, which is shared by all tests, so
 * the update test puts it back to "[]" at its end.
 */
package top.obratro.pVPToggle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The plugin's jobs, run through the stand-in server as an owner runs them. */
class PVPToggleTest {
    private static final String EN = "language: en\n";
    /**
     * The UUID the Player class derives from the name in offline style, so this is the key the
     * plugin writes for Alice in data.yml.
     */
    private static final String ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)).toString();

    /**
     * This checks containment rather than equality, because run returns everything printed during
     * its lines, including messages to other players and the server log.
     */
    private static void said(String expected, String output) {
        assertTrue(output.contains(expected), () -> "expected «" + expected + "» in:\n" + output);
    }

    @AfterEach
    void stopServers() throws Exception {
        TestServer.stopAll();
    }

    @Test
    void enableWritesFilesKeepingOwnerEditsAndDisableSavesState() throws Exception {
        // The owner's config.yml and lang/en.yml exist before load. The asserts show that missing
        // keys (per-world, no-permission) are added while the owner's values (language: en, usage:
        // Mine) are kept, that lang/zh.yml is written, and that a bStats config is written one
        // folder up.
        TestServer t = TestServer.start("config.yml", EN + "save-debounce-seconds: 60\n", "lang/en.yml", "usage: Mine\n");
        said("language: en", t.read("config.yml"));
        said("per-world: true", t.read("config.yml"));
        said("usage: Mine", t.read("lang/en.yml"));
        said("no-permission:", t.read("lang/en.yml"));
        said("no-permission:", t.read("lang/zh.yml"));
        said("serverUuid:", t.read("../bStats/config.yml"));
        // With a 60-second debounce, the toggle is not yet in data.yml. Stopping the server must
        // write it, under Alice's UUID with a worlds section.
        t.run("join Alice", "Alice /pvp on");
        assertFalse(t.read("data.yml").contains(ALICE));
        t.stop();
        said(ALICE + ":\n    worlds:", t.read("data.yml"));
    }

    @Test
    void playerSwitchesOwnPvp() throws Exception {
        TestServer t = TestServer.start("config.yml", EN);
        t.run("join Alice");
        said("Alice: §aToggled: your PVP is now on.", t.run("Alice /pvp"));
        said("Alice: §eYour PVP is already on.", t.run("Alice /pvp on"));
        said("Alice: §cYour PVP is now off.", t.run("Alice /pvp off"));
        said("Alice: §eYour PVP is already off.", t.run("Alice /pvp OFF"));
        // State is off after the previous line. Bare /pvp turns it on and /pvp toggle turns it off
        // again, so the last message printed is the "off" toggle.
        said("Alice: §cToggled: your PVP is now off.", t.run("Alice /pvp", "Alice /pvp toggle"));
        said("Alice: §eUsage:", t.run("Alice /pvp dance"));
        // A line without a player name runs as the console, which has no PVP of its own.
        said("§cOnly players", t.run("/pvp on"));
        said("Alice: §cYou do not have permission", t.run("perm Alice pvptoggle.use false", "Alice /pvp on"));
    }

    @Test
    void feedbackAndCooldownFollowTheConfig() throws Exception {
        // No language is set here, so every message uses the Chinese defaults. One toggle prints a
        // sound, an action bar and a title with %status% filled in.
        TestServer t = TestServer.start("config.yml", "command-cooldown-seconds: 60\ntoggle-feedback:\n  play-sound: true\n"
                + "  use-actionbar: true\n  use-title: true\n  title: '&cPVP %status%'\n");
        String said = t.run("join Alice", "Alice /pvp on");
        said("Alice sound: ENTITY_EXPERIENCE_ORB_PICKUP in world volume 0.5 pitch 1.0", said);
        said("Alice action bar: §aPVP: 开启", said);
        said("Alice title: §cPVP 开启 | ", said);
        // The second command falls within the 60-second cooldown and is refused.
        said("Alice: §c请等待 60 秒", t.run("Alice /pvp off"));
        // An unknown sound name does not stop the toggle; it only means no sound line is printed.
        t = TestServer.start("config.yml", "toggle-feedback:\n  play-sound: true\n  sound: NO_SUCH_SOUND\n");
        said = t.run("join Alice", "Alice /pvp on");
        said("Alice: §a你的 PVP 已开启。", said);
        assertFalse(said.contains("sound"), said);
    }

    @Test
    void adminSwitchesAnothersPvp() throws Exception {
        TestServer t = TestServer.start("config.yml", EN);
        t.run("join Alice", "join Bob op");
        String said = t.run("Bob /pvp on Alice");
        said("Bob: §aTurned on PVP for Alice.", said);
        said("Alice: §aYour PVP is now on.", said);
        said("Bob: §eAlice's PVP is already on.", t.run("Bob /pvp on Alice"));
        // From the console, the reply is printed without a player prefix.
        said("§cTurned off PVP for Alice.", t.run("/pvp toggle Alice"));
        said("Bob: §cNo online player named Nobody.", t.run("Bob /pvp off Nobody"));
        said("Alice: §cYou do not have permission", t.run("Alice /pvp on Bob"));
        // Bob, although an op, never turned his own PVP on, so his status must not read on.
        assertFalse(t.run("Bob /pvp status").contains(": on"));
    }

    @Test
    void statusOfSelfAndOthers() throws Exception {
        TestServer t = TestServer.start("config.yml", EN);
        t.run("join Alice", "join Bob op", "Alice /pvp on");
        said("Alice: §aYour PVP: on", t.run("Alice /pvp status"));
        said("Bob: §aAlice's PVP: on", t.run("Bob /pvp status Alice"));
        said("§cBob's PVP: off", t.run("/pvp status Bob"));
        said("§eFrom the console: /pvp status <player>", t.run("/pvp status"));
        said("§cNo online player named Ghost.", t.run("/pvp status Ghost"));
        said("Alice: §cYou do not have permission", t.run("Alice /pvp status Bob"));
    }

    @Test
    void reloadRereadsConfigAndLanguage() throws Exception {
        TestServer t = TestServer.start();
        said("no-permission:", t.read("lang/en.yml"));
        t.run("join Alice");
        // With no config, messages default to Chinese, and Alice lacks the reload permission.
        said("Alice: §c你没有权限", t.run("Alice /pvp reload"));
        // The rewritten config switches the language to English and the default to on. Alice never
        // toggled, so after reload she reads as on.
        t.write("config.yml", EN + "default-pvp: true\n");
        said("§aConfig and language files reloaded.", t.run("/pvp reload"));
        said("Alice: §aYour PVP: on", t.run("Alice /pvp status"));
    }

    @Test
    void tabCompletesSubCommandsAndNamesForThoseAllowed() throws Exception {
        TestServer t = TestServer.start();
        t.run("join Alice", "join Bob op");
        // Completions are filtered by the typed prefix: "s" leaves only status.
        assertEquals("[status]\n", t.run("tab Bob pvp s"));
        assertEquals("[on, off, toggle, status, reload]\n", t.run("tab Alice pvp"));
        // The trailing space starts an empty name argument, so an op is offered every online
        // player.
        assertEquals("[Alice, Bob]\n", t.run("tab Bob pvp on "));
        // The name prefix matches regardless of case: "a" finds Alice.
        assertEquals("[Alice]\n", t.run("tab Bob pvp status a"));
        // Alice may not switch others, so she is offered no names.
        assertEquals("[]\n", t.run("tab Alice pvp on "));
    }

    @Test
    void hitLandsOnlyWhenBothHavePvpOn() throws Exception {
        TestServer t = TestServer.start("config.yml", EN);
        t.run("join Alice", "join Bob");
        String said = t.run("hit Alice Bob");
        said("Alice: §cYour PVP is off, you cannot attack other players.", said);
        said("hit Alice -> Bob: cancelled", said);
        // The attacker is now on but the target is off, so an arrow is cancelled too, and the
        // shooter is the one told.
        said = t.run("Alice /pvp on", "shoot Alice Bob");
        said("Alice: §cThat player's PVP is off", said);
        said("shoot Alice -> Bob: cancelled", said);
        said("shoot Bob -> Alice: cancelled", t.run("shoot Bob Alice"));
        t.run("Bob /pvp on");
        said("hit Alice -> Bob: damaged", t.run("hit Alice Bob"));
        said("shoot Bob -> Alice: damaged", t.run("shoot Bob Alice"));
        // Mobs are not limited by a player's PVP, whether they attack in melee or with
        // projectiles.
        said("hit Zombie -> Alice: damaged", t.run("Alice /pvp off", "hit Zombie Alice"));
        said("shoot Skeleton -> Alice: damaged", t.run("shoot Skeleton Alice"));
    }

    @Test
    void stateIsKeptPerWorldAcrossRejoinAndRestart() throws Exception {
        TestServer t = TestServer.start("config.yml", EN + "save-debounce-seconds: 1\n");
        // In per-world mode Alice is on in world and off in world_nether. Back in world she reads
        // on again.
        t.run("join Alice", "Alice /pvp on", "world Alice world_nether", "Alice /pvp off", "world Alice world");
        said("Your PVP: on", t.run("Alice /pvp status"));
        assertFalse(t.read("data.yml").contains(ALICE));
        // The 1-second debounce writes within the five seconds that eventually polls.
        assertTrue(TestServer.eventually(() -> t.read("data.yml").contains(ALICE)));
        said("Your PVP: on", t.run("quit Alice", "join Alice", "Alice /pvp status"));
        // The restarted server reuses the folder, so the state comes from data.yml.
        said("Your PVP: on", t.restart().run("join Alice", "Alice /pvp status"));
        // With per-world off there is one state per player, and the last toggle (off) wins.
        TestServer global = TestServer.start("config.yml", EN + "per-world: false\n");
        global.run("join Alice", "Alice /pvp on", "world Alice world_nether", "Alice /pvp off", "world Alice world");
        said("Your PVP: off", global.run("Alice /pvp status"));
    }

    @Test
    void legacyDataLoadsAndRejoinResetsWithoutPersistence() throws Exception {
        // The older data layout, players: <uuid>: true, is still read.
        TestServer t = TestServer.start("config.yml", EN, "data.yml", "players:\n  " + ALICE + ": true\n");
        said("Your PVP: on", t.run("join Alice", "Alice /pvp status"));
        t = TestServer.start("config.yml", EN + "persist-on-rejoin: false\n");
        // With persist-on-rejoin off, quitting drops the state, so the rejoined player is back to
        // the default off.
        said("Your PVP: off", t.run("join Alice", "Alice /pvp on", "quit Alice", "join Alice", "Alice /pvp status"));
        said("Your PVP: off", t.run("world Alice world_nether", "Alice /pvp status"));
    }

    @Test
    void languageFallsBackToChinese() throws Exception {
        // An empty usage in en.yml falls back to the Chinese text for that key alone; other keys
        // stay English.
        TestServer t = TestServer.start("config.yml", EN, "lang/en.yml", "usage: ''\n");
        said("Alice: §e用法: /pvp", t.run("join Alice", "Alice /pvp dance"));
        said("Alice: §aYour PVP is now on.", t.run("Alice /pvp on"));
        // An unknown language falls back to Chinese.
        t = TestServer.start("config.yml", "language: fr\n");
        said("Alice: §a你的 PVP 已开启。", t.run("join Alice", "Alice /pvp on"));
    }

    @Test
    void placeholdersShowStatus() throws Exception {
        TestServer t = TestServer.start();
        t.run("join Alice", "join B_ob", "B_ob /pvp on");
        // A bare status gives the viewer's own state, status_<name> gives another player's, and an
        // offline name reads as off. The other placeholder, which the expansion does not answer,
        // stays as typed. B_ob works because only the first underscore splits the identifier from
        // the parameters.
        assertEquals("关闭 开启 关闭 %pvptoggle_other%\n",
                t.run("papi Alice %pvptoggle_status% %pvptoggle_status_B_ob% %pvptoggle_status_Ghost% %pvptoggle_other%"));
        t = TestServer.start("config.yml", EN + "placeholder-on: '&aYes'\n");
        t.run("join Alice", "join Bob", "Bob /pvp on");
        // The placeholder-on value is returned without translating &, and the name lookup finds
        // Bob from "bob".
        assertEquals("off &aYes\n", t.run("papi Alice %pvptoggle_status% %pvptoggle_status_bob%"));
    }

    @Test
    void newerModrinthVersionIsToldToConsoleAndOps() throws Exception {
        // The releases are out of order. Compared number by number, 1.10.0 is the newest, although
        // it would sort below 1.2.0 as text.
        TestServer.modrinthVersions = "[{\"version_number\":\"1.2.0\",\"version_type\":\"release\"},{\"version_type\":\"release\",\"version_number\":\"1.10.0\"},{\"version_number\":\"0.9\",\"version_type\":\"release\"}]";
        // The server is built without loading, so the ops are online before the plugin starts its
        // check.
        TestServer t = new TestServer();
        t.run("join Bob op", "join Alice");
        t.load();
        // waitFor is needed because the check runs off the command thread.
        assertTrue(t.waitFor("Bob: §e[PVPToggle] 发现新版本 §a1.10.0§e（当前 1.0.0），下载: §bhttps://modrinth.com/plugin/toggle-pvp/"));
        said("[INFO] [PVPToggle] 发现新版本 1.10.0（当前 1.0.0）", t.output());
        assertFalse(t.output().contains("Alice: §e[PVPToggle]"));
        said("Carol: §e[PVPToggle] 发现新版本", t.run("join Carol op"));
        assertFalse(t.run("join Dave").contains("发现新版本"));

        TestServer.modrinthVersions = "[{\"version_number\":\"1.0.0\",\"version_type\":\"release\"}]";
        // Records the count so the test can wait until this server has asked. The sleep then gives
        // any notice time to print before asserting that an up-to-date version prints none.
        int requests = TestServer.MODRINTH_REQUESTS.get();
        t = new TestServer();
        t.run("join Bob op");
        t.load();
        assertTrue(TestServer.eventually(() -> TestServer.MODRINTH_REQUESTS.get() > requests));
        Thread.sleep(300);
        assertFalse(t.run("join Carol op").contains("发现新版本"), t.output());
        assertFalse(t.output().contains("发现新版本"), t.output());
        TestServer.modrinthVersions = "[]";
    }

    @Test
    void versionsCompareNumberByNumber() {
        assertTrue(VersionComparator.isNewer("1.10", "1.9"));
        // The missing third number counts as 0, and 0 < 1.
        assertFalse(VersionComparator.isNewer("1.2", "1.2.1"));
        assertEquals(0, VersionComparator.compare("1.0", "1.0.0"));
        // Non-digits are ignored, so "v1.2" yields [1, 2].
        assertEquals(0, VersionComparator.compare("v1.2", "1.2"));
    }
}
