/*
 * Stand-in for the version mirror the launcher downloads from, which this machine can't reach.
 * Run from the project root:  java stubs/Mirror.java PORT
 * Serves GET requests for the files under stubs/mirror/ on 127.0.0.1:PORT (404 for anything else),
 * plus two jars it builds at start instead of them being committed: the client jar (the stand-in
 * game compiled from stubs/game/) and a natives jar holding one small .so file.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;

public class Mirror {
    static final String CLIENT = "/v1/objects/stand-in/client.jar";
    static final String NATIVES = "/maven/vcraft/stub/natives-lib/1.0/natives-lib-1.0-natives-linux.jar";

    public static void main(String[] a) throws Exception {
        int port = Integer.parseInt(a[0]);
        Path root = Paths.get("stubs", "mirror").toAbsolutePath().normalize();
        Map<String, byte[]> built = Map.of(CLIENT, clientJar(),
                NATIVES, zip(Map.of("libstandin.so", "stand-in native library\n".getBytes(StandardCharsets.UTF_8))));
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            Path f = root.resolve(p.substring(1)).normalize();
            byte[] body = built.get(p);
            if (body == null && f.startsWith(root) && Files.isRegularFile(f)) body = Files.readAllBytes(f);
            if (!"GET".equals(ex.getRequestMethod())) body = null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
            ex.close();
        });
        s.setExecutor(Executors.newFixedThreadPool(4));
        s.start();
        System.out.println("stand-in mirror: http://127.0.0.1:" + port + " serving " + root);
    }

    static byte[] clientJar() throws IOException {
        Path out = Files.createTempDirectory("stand-in-game");
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "--release", "8", "-nowarn", "-d", out.toString(), Paths.get("stubs", "game", "Game.java").toString());
        if (rc != 0) throw new IOException("stubs/game did not compile");
        byte[] cls = Files.readAllBytes(out.resolve("Game.class"));
        Files.delete(out.resolve("Game.class"));
        Files.delete(out);
        return zip(Map.of("Game.class", cls));
    }

    static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return b.toByteArray();
    }
}
