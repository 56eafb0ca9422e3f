/*
 * Starts a loopback HttpServer on the port from http_proxy to act as the proxy. Without the
 * expected Proxy-Authorization it answers 407 with a Basic challenge; with it, 200 and a short
 * body. After Mc.initProxy, one Mc.getText call must make exactly two requests: the first with no
 * credentials, the second with Basic user:pass.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

/** Job 10 (its own surefire execution, with http_proxy set): requests go through the proxy, which asks for Basic auth. */
class ProxyTest {
    @Test void getTextGoesThroughTheProxyAndAnswersBasicAuth() throws Exception {
        URI p = URI.create(System.getenv("http_proxy"));
        String want = "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes(StandardCharsets.UTF_8));
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p.getPort()), 0);
        proxy.createContext("/", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
            // Records the URI the proxy receives, which is the absolute target URL, together with
            // the header, or null when it is absent.
            seen.add(ex.getRequestURI() + " " + auth);
            byte[] body = "through the proxy".getBytes(StandardCharsets.UTF_8);
            // sendResponseHeaders must run before the body is written, so success writes the body
            // in a second step below.
            if (want.equals(auth)) ex.sendResponseHeaders(200, body.length);
            else { ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"test\""); ex.sendResponseHeaders(407, -1); }
            if (want.equals(auth)) ex.getResponseBody().write(body);
            ex.close();
        });
        proxy.start();
        try {
            Mc.initProxy();
            assertEquals("through the proxy", Mc.getText("http://vcraft.test/manifest.json"));
            // The order shows the first try goes without credentials and the retry answers the
            // challenge.
            assertEquals(List.of("http://vcraft.test/manifest.json null", "http://vcraft.test/manifest.json " + want), seen);
        } finally { proxy.stop(0); }
    }
}
