/*
 * Exercises Mc against the mirror at VCRAFT_BASE. installBoth installs 1.20.1 and 1.12.2 once into
 * a shared temporary game folder, logging into installLog, and most tests then inspect that folder
 * or launch from it. The sha1 and installed-listing tests take their own @TempDir so they start
 * from a clean folder. Mc reports through a Stand callback, and the assertions search the lines it
 * collected.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3, 4, 6 and 8 through Mc, against the stand-in mirror. */
class McTest {
    @TempDir static Path mc;
    /**
     * Kept static so the install test can check messages from the installs made in installBoth.
     */
    static final Stand installLog = new Stand();

    @BeforeAll static void installBoth() throws Exception {
        Stand.mirror();
        Mc.install("1.20.1", mc, installLog);
        Mc.install("1.12.2", mc, installLog);
    }

    @Test void refreshListsTheMirrorsVersions() throws Exception {
        Stand cb = new Stand();
        Map<String, String> types = new LinkedHashMap<>();
        // A LinkedHashMap keeps the list's order for the failure message, though Map.equals
        // compares only the entries.
        for (Mc.Version v : Mc.listVersions(cb)) types.put(v.id, v.type);
        assertEquals(Map.of("1.20.1", "release", "23w31a", "snapshot", "1.12.2", "release",
                "b1.7.3", "old_beta", "a1.0.4", "old_alpha"), types);
        assertTrue(cb.all().contains("清单来源：" + System.getenv("VCRAFT_BASE")), cb.all());
    }

    @Test void installLaysOutTheVersionAndKeepsGoodFiles() throws Exception {
        Path v = mc.resolve("versions/1.20.1"), lib = mc.resolve("libraries/vcraft/stub");
        assertTrue(installLog.all().contains("装好了：1.20.1"), installLog.all());
        // Files the install downloads. Their modified times must not change on a second install,
        // which shows files already present are not written again.
        List<Path> fetched = List.of(v.resolve("1.20.1.jar"), lib.resolve("stand-in-lib/1.0/stand-in-lib-1.0.jar"),
                lib.resolve("natives-lib/1.0/natives-lib-1.0-natives-linux.jar"), mc.resolve("assets/indexes/5.json"),
                mc.resolve("assets/objects/7a/7a80b4c0b9a64ce6b0db86ccfb19e5396755e281"),
                mc.resolve("assets/objects/c1/c12a83fbe2fd31f3b9d97c8bedb5cbb9f5abaa5f"));
        for (Path p : List.of(v.resolve("1.20.1.json"), v.resolve("natives/libstandin.so"))) assertTrue(Files.isRegularFile(p), p + " missing");
        // The library that only applies to osx must be skipped on this platform.
        assertFalse(Files.exists(lib.resolve("mac-only")), "the osx-only library was fetched");

        List<FileTime> before = times(fetched);
        Mc.install("1.20.1", mc, new Stand());
        assertEquals(before, times(fetched));
    }

    static List<FileTime> times(List<Path> files) throws IOException {
        List<FileTime> t = new ArrayList<>();
        for (Path p : files) t.add(Files.getLastModifiedTime(p));
        return t;
    }

    /**
     * Checks what installBoth left for 1.12.2: the natives jar unpacked into the version's natives
     * folder and assets laid out by name under assets/virtual/pre-1.6.
     */
    @Test void oldFormatGetsMavenNativesAndVirtualAssets() {
        assertTrue(Files.isRegularFile(mc.resolve("libraries/vcraft/stub/natives-lib/1.0/natives-lib-1.0-natives-linux.jar")));
        assertTrue(Files.isRegularFile(mc.resolve("versions/1.12.2/natives/libstandin.so")));
        assertTrue(Files.isRegularFile(mc.resolve("assets/virtual/pre-1.6/sounds/stand-in.ogg")));
        assertTrue(Files.isRegularFile(mc.resolve("assets/virtual/pre-1.6/lang/stand-in.lang")));
    }

    @Test void aFileThatFailsItsSha1IsRefused(@TempDir Path other) {
        // Installing a1.0.4 from the mirror must throw on a file whose sha1 does not match.
        IOException e = assertThrows(IOException.class, () -> Mc.install("a1.0.4", other, new Stand()));
        assertTrue(e.getMessage().contains("sha1 对不上"), e.getMessage());
    }

    @Test void installedListsIdsInReverseCaseInsensitiveOrder(@TempDir Path dir) throws IOException {
        for (String id : List.of("b", "A", "c")) Files.createDirectories(dir.resolve("versions/" + id)).resolve(id + ".json").toFile().createNewFile();
        Files.createDirectories(dir.resolve("versions/no-json"));
        // Only folders holding <id>/<id>.json count, so no-json is left out; ids sort in
        // descending order ignoring case: c, b, A.
        assertEquals(List.of("c", "b", "A"), Mc.installed(dir));
    }

    @Test void launchRunsTheGameWithTheVersionsArguments() throws Exception {
        // The expected --uuid is the name-based UUID of the UTF-8 bytes of "OfflinePlayer:"
        // followed by the player name.
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)).toString();
        Map<String, String> args = Map.of(
                "1.20.1", "args: --username Alex --uuid " + uuid + " --version 1.20.1 --assetIndex 5",
                "1.12.2", "args: --username Alex --version 1.12.2 --gameDir " + mc + " --assetsDir " + mc.resolve("assets/virtual/pre-1.6")
                        + " --assetIndex pre-1.6 --uuid " + uuid + " --accessToken 0 --userType legacy");
        for (Map.Entry<String, String> e : args.entrySet()) {
            Stand cb = new Stand();
            // The launched program's output can reach cb after waitFor returns, so the test still
            // polls for the exit line.
            Mc.launch(e.getKey(), mc, Stand.java(), 512, "Alex", cb).waitFor();
            Stand.await(() -> cb.all().contains("游戏退出，代码 0"), "the game's exit");
            List<String> lines = cb.lines;
            assertTrue(lines.contains(e.getValue()), cb.all());
            assertTrue(cb.all().contains("jvm args: -Xmx512M"), cb.all());
            // The natives folder must come first on java.library.path, because the game lists the
            // first entry's files to produce the natives line.
            assertTrue(lines.contains("java.library.path: " + mc.resolve("versions/" + e.getKey() + "/natives")), cb.all());
            assertTrue(lines.contains("natives: libstandin.so"), cb.all());
        }
        // An id that is not installed makes launch throw.
        IOException e = assertThrows(IOException.class, () -> Mc.launch("9.9", mc, Stand.java(), 512, "Alex", new Stand()));
        assertTrue(e.getMessage().contains("没装这个版本"));
    }
}
