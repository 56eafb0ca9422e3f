/*
 * Collects Mc's status and log messages into one synchronized list and offers the helpers the
 * tests share. java() gives the running JVM's java binary. mirror() starts stubs/Mirror.java on
 * VCRAFT_BASE's port unless something already listens there. await polls a condition. Progress
 * reports are dropped.
 */
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: starts the stand-in mirror where VCRAFT_BASE points, and keeps what Mc reports through its Cb. */
final class Stand implements Mc.Cb {
    final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    public void status(String s) { lines.add(s); }
    public void progress(long done, long total) {}
    public void log(String line) { lines.add(line); }
    /**
     * Joins while holding the list's lock, since iterating a synchronizedList is not guarded by
     * its own methods and lines may arrive from other threads.
     */
    String all() { synchronized (lines) { return String.join("\n", lines); } }

    static String java() { return Paths.get(System.getProperty("java.home"), "bin", "java").toString(); }

    static void mirror() throws Exception {
        URI base = URI.create(System.getenv("VCRAFT_BASE"));
        if (up(base)) return;
        // Runs Mirror.java as a single source file with the test JVM's java. The relative paths
        // mean the working directory must be the project root, and output goes to
        // target/mirror.log.
        Process p = new ProcessBuilder(java(), "stubs/Mirror.java", String.valueOf(base.getPort()))
                .redirectErrorStream(true).redirectOutput(new File("target/mirror.log")).start();
        // The hook stops the server when the test JVM exits; if the port already answered, the
        // earlier server is reused instead.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        await(() -> up(base), "the stand-in mirror to start");
    }

    static boolean up(URI u) {
        // Any process accepting a connection on the port counts as up.
        try (Socket s = new Socket(u.getHost(), u.getPort())) { return true; } catch (IOException e) { return false; }
    }

    static void await(BooleanSupplier ok, String what) throws InterruptedException {
        // Polls 600 times, 100 ms apart, so it waits about a minute before failing with what it
        // was waiting for.
        for (int i = 0; i < 600; i++) { if (ok.getAsBoolean()) return; Thread.sleep(100); }
        throw new AssertionError("timed out waiting for " + what);
    }
}
