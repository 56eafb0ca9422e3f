/*
 * Checks how Mc picks a Java for a version whose json names a major: it keeps a matching
 * candidate, downloads and unpacks a missing one, or falls back to the configured path. serve
 * builds a gzipped tar in memory and starts a loopback HttpServer. The server answers 200 with the
 * tar for paths naming MISSING[0] and 404 for every other path. It also installs a URL stream
 * handler factory that sends every https URL to that server over http. A factory can be set only
 * once per JVM, which is why this class runs in its own. hits counts requests, so a test can show
 * that a second call reuses the unpacked files.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 5. In this class's own JVM every https request goes to a server of the test's on 127.0.0.1,
 * which serves a small JDK tarball made here for one major and 404 for the others.
 */
class JavaTest {
    /**
     * Paths of 128 and 116 characters, longer than the 100-byte tar name field, so the full names
     * can only come through the long-name and pax records.
     */
    static final String LONG = "jdk/lib/" + "long-name-".repeat(12), PAX = "jdk/lib/" + "pax-name-".repeat(12);
    /**
     * Starts from 21, 11 and 8 in that order and drops the running JVM's feature version and the
     * major of /usr/bin/java. What remains has no local Java, and the tests use its first two
     * entries.
     */
    static final int[] MISSING = IntStream.of(21, 11, 8)
            .filter(m -> m != Runtime.version().feature() && m != Mc.javaMajor("/usr/bin/java")).toArray();
    static final AtomicInteger hits = new AtomicInteger();
    @TempDir static Path mc;

    @BeforeAll static void serve() throws Exception {
        byte[] tgz = jdkTarball();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            hits.incrementAndGet();
            // Only the tarball request for MISSING[0] succeeds, so the download attempted for
            // MISSING[1] gets a 404.
            boolean ok = ex.getRequestURI().getPath().contains("OpenJDK" + MISSING[0] + "U-jdk");
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? tgz.length : -1);
            if (ok) ex.getResponseBody().write(tgz);
            ex.close();
        });
        s.start();
        int port = s.getAddress().getPort();
        // Returning null for other protocols leaves them to the default handlers; getFile carries
        // the https URL's path and query over to the http one.
        URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws IOException { return new URL("http", "127.0.0.1", port, u.getFile()).openConnection(); }
        });
    }

    /**
     * Writes the smallest version json that still names the Java major the version needs.
     */
    static void wants(String id, int major) throws IOException {
        Files.writeString(Files.createDirectories(mc.resolve("versions/" + id)).resolve(id + ".json"),
                "{\"javaVersion\": {\"majorVersion\": " + major + "}}");
    }

    @Test void aMatchingCandidateIsKept() throws Exception {
        wants("same", Runtime.version().feature());
        Stand cb = new Stand();
        // A candidate whose major already matches comes back unchanged and nothing is reported.
        assertEquals(Stand.java(), Mc.pickJava(Stand.java(), mc, "same", cb));
        assertEquals("", cb.all());
    }

    @Test void aMissingMajorIsDownloadedUnpackedAndReused() throws Exception {
        wants("other", MISSING[0]);
        // The unpacked folder is jreRoot/java-<major> with the archive's top jdk/ folder removed,
        // which is why LONG and PAX are checked with their first four characters cut off.
        Path home = Mc.jreRoot().resolve("java-" + MISSING[0]), java = home.resolve("bin/java");
        assertEquals(java.toString(), Mc.pickJava("/nowhere/java", mc, "other", new Stand()));
        assertTrue(Files.isExecutable(java));
        assertEquals(MISSING[0], Mc.javaMajor(java.toString()));
        assertEquals("long\n", Files.readString(home.resolve(LONG.substring(4))));
        assertEquals("pax\n", Files.readString(home.resolve(PAX.substring(4))));
        // The symlink entry ../bin/java under lib must point at the unpacked java.
        assertTrue(Files.isSameFile(java, home.resolve("lib/java-link")));
        // jdk/../../escaped would resolve to jreRoot/escaped if its path were followed as written;
        // nothing may appear there.
        assertFalse(Files.exists(Mc.jreRoot().resolve("escaped")));
        // An unchanged hit count shows that ensureJava found the unpacked Java and made no
        // request.
        int before = hits.get();
        assertEquals(java, Mc.ensureJava(MISSING[0], new Stand()));
        assertEquals(before, hits.get());
    }

    @Test void aFailedDownloadFallsBackToTheConfiguredJava() throws IOException {
        wants("failing", MISSING[1]);
        Stand cb = new Stand();
        assertEquals("/nowhere/java", Mc.pickJava("/nowhere/java", mc, "failing", cb));
        // MISSING[1] gets a 404, so pickJava keeps the configured path and logs the failed
        // install.
        assertTrue(cb.all().contains("自动装 Java " + MISSING[1] + " 失败"), cb.all());
    }

    /** A JDK folder as tar writes it: a GNU long-name entry, a pax path, a symlink, and one entry whose path leaves the folder. */
    static byte[] jdkTarball() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (OutputStream o = new GZIPOutputStream(b)) {
            // Type flags used here: 5 directory, 0 regular file, L GNU long name whose body is the
            // full path, x pax header, 2 symlink.
            entry(o, "jdk/", '5', "", "");
            // The script prints a version line to stderr, so the unpacked java reports MISSING[0]
            // when Mc.javaMajor runs it.
            entry(o, "jdk/bin/java", '0', "", "#!/bin/sh\necho 'openjdk version \"" + MISSING[0] + ".0.1\"' >&2\n");
            entry(o, "././@LongLink", 'L', "", LONG + "\0");
            // The header name is cut to 100 bytes; the L record just before it supplies the full
            // path.
            entry(o, LONG.substring(0, 100), '0', "", "long\n");
            String rec = " path=" + PAX + "\n";
            // A pax record begins with its total length, counting its own digits: rec is 6 + 116 +
            // 1 = 123 characters, and three digits make 126. The +3 therefore assumes a
            // three-digit length.
            entry(o, "PaxHeaders/x", 'x', "", (rec.length() + 3) + rec);
            entry(o, PAX.substring(0, 100), '0', "", "pax\n");
            entry(o, "jdk/lib/java-link", '2', "../bin/java", "");
            entry(o, "jdk/../../escaped", '0', "", "out\n");
            // Two zero blocks of 512 bytes mark the end of the archive.
            o.write(new byte[1024]);
        }
        return b.toByteArray();
    }

    /**
     * Writes a 512-byte header followed by the body, padded to a multiple of 512; e.g. a 5-byte
     * body gets 507 zero bytes. Header fields are name at 0, mode at 100, size as 11 octal digits
     * at 124, type at 156, link at 157 and magic at 257.
     */
    static void entry(OutputStream o, String name, char type, String link, String body) throws IOException {
        byte[] h = new byte[512], data = body.getBytes(StandardCharsets.UTF_8);
        put(h, 0, name); put(h, 100, "0000644"); put(h, 124, String.format("%011o", data.length));
        h[156] = (byte) type; put(h, 157, link); put(h, 257, "ustar  ");
        o.write(h); o.write(data); o.write(new byte[(512 - data.length % 512) % 512]);
    }

    static void put(byte[] h, int off, String s) {
        // Only the string's bytes are copied; the rest of the field keeps its zeros, which end the
        // string.
        byte[] v = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(v, 0, h, off, v.length);
    }
}
