/*
 * Downloads, installs and launches game versions described by a JSON version manifest, using a
 * mirror host by default and the official hosts as a fallback. install() finds the version through
 * listVersions(), saves its JSON, then pulls the client jar, the libraries that pass the OS rules,
 * native jars that are unpacked into the version's natives folder, and the asset index and objects
 * on a four-thread pool; every file goes through fetch(), which retries, falls back through
 * officialOf() and checks size and SHA-1. launch() later rereads the saved version JSON, builds
 * the classpath and argument list with placeholder substitution, lets pickJava() choose or
 * download a matching Java, and starts the process with its output forwarded to the Cb callback.
 * initProxy() only changes JVM-wide defaults, so it has to run before the first connection for
 * those settings to apply.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class Mc {

    /**
     * Sent as the User-Agent header on every connection that conn() opens.
     */
    public static final String UA = "Vcraft/1.8 (Linux)";
    /**
     * Default download base; officialOf() only maps URLs that start with exactly this string.
     */
    public static final String MIRROR = "https://bmclapi2.bangbang93.com";
    public static final String OFFICIAL = "https://launchermeta.mojang.com";

    /**
     * Returns VCRAFT_BASE when it is set and non-empty, otherwise the mirror; mirrorUrl() rewrites
     * official URLs onto whatever this returns.
     */
    public static String base() {
        String e = System.getenv("VCRAFT_BASE");
        return (e == null || e.isEmpty()) ? MIRROR : e;
    }

    /** 设 VCRAFT_OFFICIAL=1 强制先连官方 */
    public static boolean officialFirst() { return "1".equals(System.getenv("VCRAFT_OFFICIAL")); }

    // -------- 代理接管 --------

    /* 从环境变量读代理，显式装 ProxySelector + Authenticator；
       https_proxy / http_proxy / all_proxy 都读，协议前缀无关紧要——统一按 HTTP 代理走。*/
    public static void initProxy() {
        // Nothing here touches a connection: the selector, authenticator and system properties are
        // JVM-wide defaults that later HttpURLConnection instances pick up.
        String raw = null;
        // 按优先级选：https_proxy > HTTPS_PROXY > http_proxy > HTTP_PROXY > all_proxy > ALL_PROXY
        String[] keys = {"https_proxy", "HTTPS_PROXY", "http_proxy", "HTTP_PROXY", "all_proxy", "ALL_PROXY"};
        for (String k : keys) {
            String v = System.getenv(k);
            // The first non-blank variable in key order wins and is trimmed, so a lowercase
            // https_proxy hides every other variable.
            if (v != null && !v.trim().isEmpty()) { raw = v.trim(); break; }
        }
        if (raw == null) return; // 没配代理，走直连

        // 解除代理 CONNECT/auth 方案禁用，否则 JDK 默认屏蔽 Basic Auth 隧道
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        System.setProperty("jdk.http.auth.proxying.disabledSchemes", "");

        try {
            URI pu = new URI(raw.contains("://") ? raw : "http://" + raw);
            final InetSocketAddress addr = new InetSocketAddress(pu.getHost(), pu.getPort() > 0 ? pu.getPort() : 8080);

            // 全局 ProxySelector：所有 http/https 连接一律走这个代理
            ProxySelector.setDefault(new ProxySelector() {
                // Only http and https targets go through the proxy; every other scheme gets a
                // direct connection.
                @Override public java.util.List<Proxy> select(URI uri) {
                    String scheme = uri.getScheme();
                    if ("http".equals(scheme) || "https".equals(scheme))
                        return Collections.singletonList(new Proxy(Proxy.Type.HTTP, addr));
                    return Collections.singletonList(Proxy.NO_PROXY); // 非 HTTP 走直连
                }
                // Failed proxy connects are not recorded or retried here; the error reaches the
                // caller as the connection's own IOException.
                @Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
            });

            // URI 里自带用户名:密码的话装 Authenticator
            final String user = pu.getUserInfo() != null && pu.getUserInfo().contains(":")
                    ? java.net.URLDecoder.decode(pu.getUserInfo().substring(0, pu.getUserInfo().indexOf(':')), "UTF-8") : null;
            // Both user and password require a colon in the user info and split at the first one,
            // each URL-decoded, so "a%40b:p:q" gives user "a@b" and password "p:q"; user info
            // without a colon installs no authenticator.
            final String pass = pu.getUserInfo() != null && pu.getUserInfo().contains(":")
                    ? java.net.URLDecoder.decode(pu.getUserInfo().substring(pu.getUserInfo().indexOf(':') + 1), "UTF-8") : null;
            if (user != null) {
                Authenticator.setDefault(new Authenticator() {
                    @Override protected PasswordAuthentication getPasswordAuthentication() {
                        // Credentials are handed out only for proxy challenges; challenges from
                        // target servers get null.
                        if (getRequestorType() == RequestorType.PROXY)
                            return new PasswordAuthentication(user, pass.toCharArray());
                        return null;
                    }
                });
            }
        } catch (Exception ignored) {} // URI 解析炸了当直连处理，不影响启动
    }

    // -------- 版本 --------

    public static final class Version {
        /**
         * All four fields come straight from a manifest entry; url points at the per-version JSON
         * and is passed through mirrorUrl() before install() fetches it.
         */
        public String id, type, url, time;
        Version(String id, String type, String url, String time) { this.id = id; this.type = type; this.url = url; this.time = time; }
        public String label() { return id; }
    }

    /**
     * Progress calls with total 0 mean the size is unknown, as in ensureJava(); install() calls
     * log, status and progress from pool threads and launch() calls log and status from its reader
     * thread, so an implementation receives calls on threads other than the caller's.
     */
    public interface Cb { void status(String s); void progress(long done, long total); void log(String line); }

    // -------- 网络 --------

    private static HttpURLConnection conn(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", UA);
        // Connect timeout 12 s and read timeout 30 s apply to every request, including the large
        // JDK download, where the read timeout limits each stall rather than the whole transfer.
        c.setConnectTimeout(12000);
        c.setReadTimeout(30000);
        // HttpURLConnection does not follow redirects that change protocol, such as http to https;
        // open() follows 3xx responses itself to cover those.
        c.setInstanceFollowRedirects(true);
        if (Boolean.getBoolean("vcraft.insecure")) {
            try {
                javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier((h, s) -> true);
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[] {new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] a, String t) {}
                    public void checkServerTrusted(X509Certificate[] a, String t) {}
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }}, new SecureRandom());
                javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            } catch (Exception ignored) {}
        }
        return c;
    }

    /** 开流；手动跟最多 8 次 3xx 重定向。读 read() 的人自己管关流。 */
    public static InputStream open(String url) throws IOException {
        // Each hop opens a fresh connection; a 3xx is disconnected before moving on, so no socket
        // stays open across hops.
        String cur = url;
        for (int hop = 0; hop < 8; hop++) {
            HttpURLConnection c = conn(cur);
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new IOException("重定向缺 Location: " + cur);
                cur = new URL(new URL(cur), loc).toString(); // 相对地址按原地址拼绝对
                continue;
            }
            // Any status of 400 or above is an error carrying the code and the URL of the last
            // hop; only 1xx and 2xx responses return a stream.
            if (code >= 400) { c.disconnect(); throw new IOException("HTTP " + code + " " + cur); }
            return c.getInputStream();
        }
        // Reached after eight redirects in a row; the message names the starting URL, not the last
        // hop.
        throw new IOException("重定向太多: " + url);
    }

    /**
     * Up to two tries on the given URL, sleeping 300 ms and then 600 ms after failures, then one
     * try on the officialOf() equivalent when there is one; an error from that fallback propagates
     * in place of the earlier one.
     */
    public static String getText(String url) throws IOException {
        IOException last = null;
        for (int i = 0; i < 2; i++) {
            try (InputStream in = open(url)) { return readAll(in); }
            catch (IOException e) { last = e; try { Thread.sleep(300L * (i + 1)); } catch (InterruptedException ignored) {} }
        }
        String off = officialOf(url);
        if (off != null) { try (InputStream in = open(off)) { return readAll(in); } }
        // last cannot be null here, because the loop only ends without returning after both
        // attempts have thrown.
        throw last;
    }

    private static String readAll(InputStream in) throws IOException {
        // The stream is closed here even when the caller wraps it in its own try-with-resources;
        // closing twice is harmless.
        try (InputStream s = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = s.read(buf)) > 0) b.write(buf, 0, n);
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Produces 40 lowercase hex digits; callers compare with equalsIgnoreCase, so uppercase hashes
     * in the JSON also match.
     */
    private static String sha1(Path p) throws IOException {
        try (InputStream in = Files.newInputStream(p)) {
            MessageDigest md;
            try { md = MessageDigest.getInstance("SHA-1"); }
            catch (NoSuchAlgorithmException e) { throw new IOException(e); }
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            byte[] d = md.digest(); StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        }
    }

    /**
     * Returns true when the existing file already matched and nothing was downloaded, false after
     * a fresh download; callers in this class ignore the result and rely only on the exception.
     */
    private static boolean fetch(String url, Path dst, long size, String sha, Cb cb) throws IOException {
        // 先重试 3 次；目标文件已存在且校验通过就当成功返回。
        IOException last = null;
        for (int i = 0; i < 3; i++) {
            try { return fetchOnce(url, dst, size, sha, cb); }
            catch (IOException e) { last = e; try { Thread.sleep(400L * (i + 1) * 2); } catch (InterruptedException ignored) {} }
        }
        // 镜像一直失败 —— 改连官方原文兜底
        String off = officialOf(url);
        // The fallback is skipped when officialOf() returns null, for example when VCRAFT_BASE
        // points elsewhere, and then the last mirror error is thrown.
        if (off != null) {
            cb.log("镜像不通，改官方：" + dst.getFileName());
            for (int i = 0; i < 2; i++) {
                try { return fetchOnce(off, dst, size, sha, cb); }
                catch (IOException e) { last = e; try { Thread.sleep(600L * (i + 1)); } catch (InterruptedException ignored) {} }
            }
        }
        throw last;
    }

    private static boolean fetchOnce(String url, Path dst, long size, String sha, Cb cb) throws IOException {
        // A size of 0 or less means unknown; with a hash, an existing file must match the hash
        // and, when known, the size, while without a hash a known size alone is trusted, and an
        // unknown size with no hash accepts any existing file.
        if (Files.exists(dst)) {
            if (sha != null && !sha.isEmpty()) {
                // 有 sha：size 缺席只校哈希，否则大小和哈希双校
                if ((size <= 0 || Files.size(dst) == size) && sha1(dst).equalsIgnoreCase(sha)) return true;
            } else if (size <= 0 || Files.size(dst) == size) return true;
        }
        // dst must have a parent directory; every caller passes a path under the game directory.
        Files.createDirectories(dst.getParent());
        // 临时文件按线程分开：同一 hash 的资源可能被两个线程同时拉
        Path tmp = dst.resolveSibling(dst.getFileName() + "." + Thread.currentThread().getId() + ".part");
        try (InputStream in = open(url); OutputStream out = Files.newOutputStream(tmp,
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.TRUNCATE_EXISTING)) {
            byte[] buf = new byte[32768]; long got = 0; int n;
            // Progress is reported only when the expected size is known; the byte count itself is
            // not compared with size after the download.
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); got += n; if (size > 0) cb.progress(got, size); }
        }
        // The hash is checked on the part file before it replaces dst, so a corrupt download never
        // overwrites a good file.
        if (sha != null && !sha.isEmpty() && !sha1(tmp).equalsIgnoreCase(sha)) {
            Files.deleteIfExists(tmp); throw new IOException("sha1 对不上: " + dst.getFileName());
        }
        // REPLACE_EXISTING lets a stale or mismatched dst be overwritten; a failed move deletes
        // the part file and rethrows.
        try { Files.move(tmp, dst, java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
        catch (IOException e) { Files.deleteIfExists(tmp); throw e; }
        return false;
    }

    /* bmclapi 域下的 URL 翻成官方源，镜像失败时兜底用。 */
    public static String officialOf(String url) {
        // With a custom base there is no fallback at all, even for URLs that happen to start with
        // the mirror prefix.
        if (!MIRROR.equals(base())) return null; // 用户手动指了源，不兜底
        if (!url.startsWith(MIRROR)) return null;
        String p = url.substring(MIRROR.length());
        // Maps by path prefix, e.g. MIRROR + "/maven/org/x/x.jar" becomes the libraries host +
        // "org/x/x.jar" and "/assets/ab/ab12…" becomes the resources host + "ab/ab12…".
        if (p.startsWith("/maven/"))  return "https://libraries.minecraft.net/" + p.substring("/maven/".length());
        if (p.startsWith("/assets/")) return "https://resources.download.minecraft.net/" + p.substring("/assets/".length());
        if (p.startsWith("/v1/"))     return "https://piston-meta.mojang.com" + p;
        if (p.startsWith("/mc/"))     return OFFICIAL + p;
        // Any other path, "/mc/" included, is appended to the launcher metadata host unchanged.
        return OFFICIAL + p;
    }

    public static String mirrorUrl(String u) {
        String b = base();
        return u.replace(OFFICIAL, b)
                .replace("https://piston-meta.mojang.com", b)
                .replace("https://libraries.minecraft.net", b + "/maven")
                .replace("https://resources.download.minecraft.net", b + "/assets")
                .replace("https://launcher.mojang.com", b)
                .replace("https://piston-data.mojang.com", b);
    }

    // -------- 装版本 --------

    public static List<Version> listVersions(Cb cb) throws IOException {
        // Holds the error from the most recent failing source so that, if both fail, the caller
        // sees the last one.
        IOException last = null;
        /* 官方优先时先试官方入口、镜像兜底；默认镜像优先、官方兜底。*/
        java.util.List<String> tries = new java.util.ArrayList<>();
        // The two candidates always point at the same manifest path on different hosts; the order
        // only decides which is tried first.
        if (officialFirst()) { tries.add(OFFICIAL + "/mc/game/version_manifest_v2.json");
                               tries.add(base() + "/mc/game/version_manifest_v2.json"); }
        else               { tries.add(base() + "/mc/game/version_manifest_v2.json");
                               tries.add(OFFICIAL + "/mc/game/version_manifest_v2.json"); }
        for (String url : tries) {
            try {
                cb.status("正在拉版本清单…");
                // Each getText() here already retries and may use its own official fallback before
                // this loop moves on to the next source.
                List<Object> arr = Json.arr(Json.obj(Json.parse(getText(url))).get("versions"));
                List<Version> out = new ArrayList<>(arr.size());
                for (Object o : arr) {
                    Map<String, Object> m = Json.obj(o);
                    // Entries keep manifest order; type defaults to "release" and the other fields
                    // to empty strings when absent.
                    out.add(new Version(Json.str(m.get("id"), ""), Json.str(m.get("type"), "release"),
                            Json.str(m.get("url"), ""), Json.str(m.get("releaseTime"), "")));
                }
                cb.log("清单来源：" + url);
                return out;
            } catch (IOException e) { last = e; cb.log("这个源不行：" + url + " —— " + e.getMessage()); }
        }
        throw last == null ? new IOException("没拿到清单") : last;
    }

    // -------- 安装 --------

    public static boolean isMac() { return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac"); }
    /**
     * Both checks are substring tests on os.name, so a name containing "darwin" would match
     * neither.
     */
    public static boolean isWindows() { return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"); }
    public static Path defaultMcDir() {
        // On any system other than macOS, Windows included, the game directory is ~/.minecraft.
        if (isMac()) return Paths.get(System.getProperty("user.home"), "Library", "Application Support", "minecraft");
        return Paths.get(System.getProperty("user.home"), ".minecraft");
    }
    public static Path configDir() {
        if (isMac()) return Paths.get(System.getProperty("user.home"), "Library", "Application Support", "Vcraft");
        String xdg = System.getenv("XDG_CONFIG_HOME");
        // XDG_CONFIG_HOME is used only when non-empty; either way "vcraft" is appended, e.g.
        // ~/.config/vcraft.
        return (xdg == null || xdg.isEmpty() ? Paths.get(System.getProperty("user.home"), ".config") : Paths.get(xdg)).resolve("vcraft");
    }

    /**
     * Returns the first trimmed line of the command's combined stdout and stderr, or "" if the
     * command cannot start, prints nothing or throws.
     */
    private static String runOut(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
            p.waitFor();
            return line == null ? "" : line.trim();
        } catch (Exception e) { return ""; }
    }

    @SuppressWarnings("unchecked")
    private static boolean ruleHit(Map<String, Object> r) {
        Map<String, Object> when = Json.obj(r.get("os"));
        if (!when.isEmpty()) {
            String want = Json.str(when.get("name"), "");
            String here = "linux";
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) here = "windows"; else if (os.contains("mac")) here = "osx";
            // An empty or absent name matches every OS; e.g. {"os":{"name":"osx"}} fails on Linux.
            if (want != null && !want.isEmpty() && !want.equals(here)) return false;
            // arch：OS 一致但架构不同也得过滤
            String wantArch = Json.str(when.get("arch"), "");
            if (wantArch != null && !wantArch.isEmpty()) {
                String arch = System.getProperty("os.arch", "");
                // The x86 test is a substring check for "86", so amd64 and x86_64 also pass it.
                if ("x86".equals(wantArch)    && !arch.contains("86")) return false;
                if ("x86_64".equals(wantArch) && !("amd64".equals(arch) || "x86_64".equals(arch))) return false;
                if ("arm64".equals(wantArch)  && !("aarch64".equals(arch) || "arm64".equals(arch))) return false;
            }
            // OS 版本正则：没匹配上就屏；正则本身有问题则忽略
            String wantVer = Json.str(when.get("version"), "");
            if (wantVer != null && !wantVer.isEmpty()) {
                // String.matches needs the whole os.version to match the pattern; an invalid
                // pattern throws and is ignored, so the rule still counts as hit.
                try { if (!System.getProperty("os.version", "").matches(wantVer)) return false; }
                catch (Exception ignored) {}
            }
        }
        // Checked after the OS tests, so any rule with a features key is never hit.
        if (r.containsKey("features")) return false; // 含 features 的规则一律不命中
        return true;
    }

    private static boolean allowed(Object rules) {
        // No rules list, or a rules value that is not a list, means always allowed.
        if (!(rules instanceof List)) return true;
        boolean ok = false;
        for (Object o : Json.arr(rules)) {
            Map<String, Object> r = Json.obj(o);
            // Starts from disallowed and each hit rule overwrites the result, so the last hit
            // wins; e.g. [allow, disallow os=osx] gives true on Linux and false on macOS, and a
            // list where no rule hits gives false.
            if (ruleHit(r)) ok = "allow".equalsIgnoreCase(Json.str(r.get("action"), "allow"));
        }
        return ok;
    }

    private static Path within(Path base, Path p) throws IOException {
        // Both sides are normalized absolute paths and Path.startsWith compares whole name
        // elements, so ".../libraries2/x" is outside ".../libraries".
        Path b = base.toAbsolutePath().normalize();
        if (!p.toAbsolutePath().normalize().startsWith(b)) throw new IOException("路径越界: " + p);
        // The original, non-normalized path is returned; callers use it as given.
        return p;
    }

    private static Path libPath(Path mc, String nm) {
        // "org.lwjgl:lwjgl:3.3.1:natives-linux" becomes
        // libraries/org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-linux.jar; parts after the fourth
        // are dropped.
        String[] p = nm.split(":");
        // With fewer than three parts colons become slashes, so an already relative path such as
        // "org/x/x.jar" resolves straight under libraries.
        if (p.length < 3) return mc.resolve("libraries").resolve(nm.replace(':', '/'));
        return mc.resolve("libraries").resolve(p[0].replace('.', '/')).resolve(p[1]).resolve(p[2])
                .resolve(p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + ".jar");
    }

    @SuppressWarnings("unchecked")
    public static void install(String id, Path mcdir, Cb cb) throws Exception {
        cb.status("取版本信息 " + id + "…");
        Version v = null;
        // Scans the whole list without breaking, so if ids repeat the last match is used.
        for (Version x : listVersions(cb)) if (x.id.equals(id)) v = x;
        if (v == null) throw new IOException("清单里没有 " + id);
        String meta = getText(mirrorUrl(v.url));
        Map<String, Object> ver = Json.obj(Json.parse(meta));

        // The id becomes a directory name, so an id containing ".." that escapes versions/ fails
        // here before anything is written.
        Path vdir = within(mcdir.resolve("versions"), mcdir.resolve("versions").resolve(id));
        Files.createDirectories(vdir);
        // The version JSON is saved verbatim; launch() and wantJavaMajor() read this file later,
        // so a version counts as installed once it exists.
        Files.write(vdir.resolve(id + ".json"), meta.getBytes(StandardCharsets.UTF_8));

        Map<String, Object> cli = Json.obj(Json.obj(ver.get("downloads")).get("client"));
        // Missing size becomes 0, which fetchOnce() treats as unknown.
        String curl = mirrorUrl(Json.str(cli.get("url"), "")); String csha = Json.str(cli.get("sha1"), ""); long csz = Json.num(cli.get("size"), 0);
        if (!curl.isEmpty()) { cb.status("下载本体 " + id + ".jar"); fetch(curl, vdir.resolve(id + ".jar"), csz, csha, cb); }

        List<Object> libs = Json.arr(ver.get("libraries"));
        // Allowed libraries are counted in a first pass so the status can show done/total, e.g. "库
        // 3/40".
        int total = 0; for (Object o : libs) if (allowed(Json.obj(o).get("rules"))) total++;
        int done = 0;
        for (Object o : libs) {
            Map<String, Object> lib = Json.obj(o);
            if (!allowed(lib.get("rules"))) continue;
            done++;
            String name = Json.str(lib.get("name"), "");
            Map<String, Object> dl = Json.obj(lib.get("downloads"));
            Map<String, Object> art = Json.obj(dl.get("artifact"));
            if (!art.isEmpty()) {
                // The artifact path, not the maven name, goes through libPath(); having no colons,
                // it resolves directly under libraries.
                Path dst = within(mcdir.resolve("libraries"), libPath(mcdir, Json.str(art.get("path"), "")));
                String u = mirrorUrl(Json.str(art.get("url"), ""));
                cb.status("库 " + done + "/" + total + "  " + dst.getFileName());
                if (!u.isEmpty()) fetch(u, dst, Json.num(art.get("size"), 0), Json.str(art.get("sha1"), ""), cb);
            }
            // natives：有两条路——json 里直接给 downloads.classifiers["natives-linux"]；
            // 否则按 natives.linux 拼 ${name}:分类器 去 maven 单拉。下到的 jar 解出原生库到 natives/。
            Map<String, Object> classifiers = Json.obj(dl.get("classifiers")); Map<String, Object> natives = Json.obj(lib.get("natives"));
            Path natJar = null;
            // Only the "natives-linux" classifier and the natives "linux" entry are consulted,
            // whatever the host OS is.
            if (!classifiers.isEmpty() && classifiers.containsKey("natives-linux")) {
                Map<String, Object> a = Json.obj(classifiers.get("natives-linux"));
                String natPath = Json.str(a.get("path"), "");
                if (!natPath.isEmpty()) natJar = within(mcdir.resolve("libraries"), mcdir.resolve("libraries").resolve(natPath));
                String u = mirrorUrl(Json.str(a.get("url"), ""));
                if (!u.isEmpty()) fetch(u, natJar, Json.num(a.get("size"), 0), Json.str(a.get("sha1"), ""), cb);
            } else if (!natives.isEmpty() && !Json.str(natives.get("linux"), "").isEmpty()) {
                String classifier = Json.str(natives.get("linux"), "");
                String nm = name + ":" + classifier; // ${name}:分类器
                natJar = within(mcdir.resolve("libraries"), libPath(mcdir, nm));
                // This URL is built from base() and skips mirrorUrl(); relMavenPath() produces the
                // same layout that libPath() uses for the local file.
                String u = base() + "/maven/" + relMavenPath(nm);
                cb.status("原生库 " + natJar.getFileName());
                fetch(u, natJar, 0, "", cb); // 这条路没有 sha，跳过校验
            }
            // Every native jar unpacks into the same flat natives folder, so a later jar
            // overwrites files of the same name from an earlier one.
            if (natJar != null) unzipNatives(natJar, vdir.resolve("natives"));
        }

        Map<String, Object> ai = Json.obj(ver.get("assetIndex"));
        // When the version JSON has no asset index id, the version id names the index file.
        String aid = Json.str(ai.get("id"), id);
        String aurl = mirrorUrl(Json.str(ai.get("url"), ""));
        Path aidx = within(mcdir.resolve("assets").resolve("indexes"), mcdir.resolve("assets").resolve("indexes").resolve(aid + ".json"));
        if (!aurl.isEmpty()) { cb.status("资源索引 " + aid); fetch(aurl, aidx, Json.num(ai.get("size"), 0), Json.str(ai.get("sha1"), ""), cb); }
        // Checked separately so an index left by an earlier run is still processed when this
        // version has no index URL.
        if (Files.exists(aidx)) {
            Map<String, Object> idx = Json.obj(Json.parse(new String(Files.readAllBytes(aidx), StandardCharsets.UTF_8)));
            Map<String, Object> objs = Json.obj(idx.get("objects"));
            boolean map = Boolean.TRUE.equals(idx.get("map_to_resources"));
            // Virtual layouts, forced by map_to_resources or the "legacy" id, get readable copies
            // under assets/virtual/<aid>.
            boolean virtual = Boolean.TRUE.equals(idx.get("virtual")) || map || "legacy".equals(aid);
            String relName = map ? "resources" : "";
            Path oroot = mcdir.resolve("assets").resolve("objects");
            Path vroot = virtual ? within(mcdir.resolve("assets").resolve("virtual"), mcdir.resolve("assets").resolve("virtual").resolve(aid)) : null;
            List<Map.Entry<String, Object>> items = new ArrayList<>(objs.entrySet());
            int tot = items.size();
            cb.log("资源 " + tot + " 个");
            // 4 并发拉资源；进度每 120 个报一次
            ExecutorService exec = Executors.newFixedThreadPool(4);
            java.util.List<java.util.concurrent.Future<?>> futs = new java.util.ArrayList<>();
            final Object progLock = new Object(); final int[] cnt = {0};
            for (Map.Entry<String, Object> e : items) {
                Map<String, Object> ob = Json.obj(e.getValue());
                String h = Json.str(ob.get("hash"), ""); long sz = Json.num(ob.get("size"), 0);
                if (h.isEmpty()) continue;
                // Objects are stored by hash under a two-character folder, e.g. hash "a1b2…" lives
                // at objects/a1/a1b2….
                final String pref = h.substring(0, 2);
                final Path objFile = oroot.resolve(pref).resolve(h);
                final String key = e.getKey();
                // fetch 走 base() 的 /assets 段；单个资源的进度不往外报
                futs.add(exec.submit(() -> {
                    try {
                        // The path check runs inside the task, so a bad entry is logged as a
                        // failed asset instead of stopping the install.
                        within(oroot, objFile);
                        // The asset hash doubles as the SHA-1 passed for verification; the silent
                        // Cb keeps per-file progress from flooding the caller.
                        fetch(base() + "/assets/" + pref + "/" + h, objFile, sz, h, new Cb() {
                            public void status(String s) {} public void progress(long d, long t) {} public void log(String l) {}
                        });
                        // map_to_resources / virtual：把对象按真名复制到 resources/ 或 virtual/，游戏要按真名找
                        Files.createDirectories(oroot);
                        if (Files.exists(objFile)) {
                            Path dstp = null;
                            if (vroot != null) dstp = within(vroot, vroot.resolve(key));
                            else if (!relName.isEmpty()) dstp = within(mcdir.resolve("resources"), mcdir.resolve("resources").resolve(key));
                            if (dstp != null) {
                                Files.createDirectories(dstp.getParent());
                                // Existing copies are left as they are, so rerunning the install
                                // does not recopy every asset.
                                if (!Files.exists(dstp)) Files.copy(objFile, dstp, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    } catch (Exception ex) { cb.log("资源失败 " + key + "：" + ex.getMessage()); }
                    synchronized (progLock) { // 做完一个才算一个
                        // Counts finished tasks whether they failed or not; status and progress
                        // fire every 120, so 3000 objects give 25 updates before the final call
                        // below.
                        if (++cnt[0] % 120 == 0) { cb.status("资源 " + cnt[0] + "/" + tot); cb.progress(cnt[0], tot); }
                    }
                }));
            }
            // Waits for every task; exceptions were already handled inside each task, so get()
            // failures are ignored.
            for (java.util.concurrent.Future<?> f : futs) { try { f.get(); } catch (Exception ignored) {} }
            exec.shutdown();
            // Forces a 100 % report, since tot is seldom a multiple of 120.
            cb.progress(tot, tot);
        }
        cb.status("装好了：" + id);
    }

    /** group:name:ver[:cls] -> group/name/ver/name-ver[-cls].jar */
    private static String relMavenPath(String nm) {
        // Needs at least group, name and version; a name with fewer colon-separated parts throws
        // ArrayIndexOutOfBoundsException.
        String[] q = nm.split(":");
        String g = q[0].replace('.', '/'), nme = q[1], v = q[2];
        return g + "/" + nme + "/" + v + "/" + nme + "-" + v + (q.length > 3 ? "-" + q[3] : "") + ".jar";
    }

    private static void unzipNatives(Path jar, Path outDir) throws IOException {
        // Silently does nothing when the jar is missing, e.g. when a native download left no file.
        if (jar == null || !Files.exists(jar)) return;
        Files.createDirectories(outDir);
        try (ZipFile z = new ZipFile(jar.toFile())) {
            Enumeration<? extends ZipEntry> en = z.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                String nm = e.getName();
                // META-INF entries are skipped before the extension check, so signature files
                // never land in the natives folder.
                if (e.isDirectory() || nm.startsWith("META-INF")) continue;
                if (nm.endsWith(".so") || nm.endsWith(".jnilib") || nm.endsWith(".dylib")) {
                    // Directory structure is flattened to the file name, e.g.
                    // "linux/x64/liblwjgl.so" becomes natives/liblwjgl.so.
                    Path d = outDir.resolve(nm.substring(nm.lastIndexOf('/') + 1));
                    try (InputStream in = z.getInputStream(e)) { Files.copy(in, d, java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
                    d.toFile().setExecutable(true);
                }
            }
        }
    }

    // -------- JRE 自动准备 --------
    /** 按版本 json 的 javaVersion.majorVersion 定要哪个 Java；读不到返回 0。*/
    public static int wantJavaMajor(Path mcDir, String id) {
        // Any missing file, parse error or absent javaVersion yields 0, which callers treat as "no
        // requirement known".
        try {
            Path p = mcDir.resolve("versions").resolve(id).resolve(id + ".json");
            if (!Files.exists(p)) return 0;
            Map<String, Object> v = Json.obj(Json.parse(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)));
            return (int) Json.num(Json.obj(v.get("javaVersion")).get("majorVersion"), 0);
        } catch (Exception e) { return 0; }
    }

    /** pick 出来的 java 实际主版本号；解析不出 0 */
    public static int javaMajor(String javaExe) {
        try {
            Process p = new ProcessBuilder(javaExe, "-version").redirectErrorStream(true).start();
            // The whole output is read before waitFor(), so the child never blocks on a full pipe.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            // 1.8 是 version "1.8.0.x"；9+ 是 version "21.0.11"
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("version \"(?:1\\.)?(\\d+)").matcher(out);
            if (!m.find()) return 0;
            return Integer.parseInt(m.group(1));
        } catch (Exception e) { return 0; }
    }

    /** Adoptium 发布页上按 major 选的 tag + 文件名。只收四档（8/11/17/21）。*/
    private static final class JrePack { final String tag, asset;
        JrePack(String tag, String asset) { this.tag = tag; this.asset = asset; } }
    private static JrePack jrePack(int major) throws IOException {
        // Any non-macOS host, Windows included, gets the linux archive.
        String osPart = isMac() ? "mac" : "linux";
        String archPart;
        String osArch = System.getProperty("os.arch", "x86_64");
        // Any arch string containing aarch64 or arm64 selects aarch64; everything else gets x64.
        if (osArch.contains("aarch64") || osArch.contains("arm64")) archPart = "aarch64";
        else archPart = "x64";
        switch (major) {
            // E.g. major 17 on a Linux aarch64 host yields
            // "OpenJDK17U-jdk_aarch64_linux_hotspot_17.0.13_11.tar.gz" under tag "jdk-17.0.13+11".
            case 8:  return new JrePack("jdk8u422-b05", "OpenJDK8U-jdk_" + archPart + "_" + osPart + "_hotspot_8u422b05.tar.gz");
            case 17: return new JrePack("jdk-17.0.13+11", "OpenJDK17U-jdk_" + archPart + "_" + osPart + "_hotspot_17.0.13_11.tar.gz");
            case 21: return new JrePack("jdk-21.0.5+11", "OpenJDK21U-jdk_" + archPart + "_" + osPart + "_hotspot_21.0.5_11.tar.gz");
            case 11: return new JrePack("jdk-11.0.25+9", "OpenJDK11U-jdk_" + archPart + "_" + osPart + "_hotspot_11.0.25_9.tar.gz");
            default: throw new IOException("没有 Java " + major + " 的下载源（只支持 8 / 11 / 17 / 21）");
        }
    }

    /**
     * Every downloaded Java lives under ~/.vcraft/jre/java-<major>, independent of the game
     * directory.
     */
    public static Path jreRoot() { return Paths.get(System.getProperty("user.home"), ".vcraft", "jre"); }

    /** 确保指定 major 版本的 Java 已在 ~/.vcraft/jre/java-{major}/ 下；已装直接返回 bin/java 路径。
        否则从 Adoptium GitHub Releases 下 JDK 包、解包，取解包目录里第一个非隐藏子目录作 JAVA_HOME，返回 bin/java 路径。 */
    public static Path ensureJava(int major, Cb cb) throws Exception {
        Path home = jreRoot().resolve("java-" + major);
        Path java = home.resolve("bin").resolve("java");
        // An executable bin/java is treated as a complete install, so repeated calls return at
        // once without network access.
        if (Files.isExecutable(java)) return java;
        JrePack pack = jrePack(major);
        String url = "https://github.com/adoptium/temurin" + major + "-binaries/releases/download/"
                + pack.tag.replace("+", "%2B") + "/" + pack.asset;
        Files.createDirectories(jreRoot());
        // The archive is downloaded inside jreRoot, and the finally block removes it whether
        // unpacking succeeds or fails.
        Path tmp = Files.createTempFile(jreRoot(), "jre-" + major + "-", ".tar.gz");
        try {
            cb.log("没有 Java " + major + "，自动下载：" + pack.asset + "（约 190 MB，耐心等）");
            cb.status("下载 Java " + major + " …");
            long got = 0;
            try (InputStream in = open(url); OutputStream out = Files.newOutputStream(tmp, StandardOpenOption.TRUNCATE_EXISTING)) {
                byte[] buf = new byte[65536]; int n; int tick = 0;
                while ((n = in.read(buf)) > 0) {
                    // Total is passed as 0 because the archive size is not known in advance.
                    out.write(buf, 0, n); got += n; cb.progress(got, 0);
                    // 每 24 包（64K/包，约 1.5 MB）记一次日志
                    tick++;
                    // A read can return fewer than 64 KiB, so 24 reads may cover less than 1.5 MB;
                    // the log interval is only approximate.
                    if (tick % 24 == 0) {
                        cb.log("已下 " + got / (1024 * 1024) + " MB");
                    }
                }
            }
            cb.status("解包 Java " + major + " …");
            // The staging folder is wiped first so leftovers from an interrupted run cannot be
            // picked as the JDK folder.
            Path stage = jreRoot().resolve(".unpack-" + major); deleteTree(stage);
            Files.createDirectories(stage);
            untarGz(tmp, stage);
            // 第一个非隐藏子目录 = JAVA_HOME；不依赖具体目录名
            Path inner = null;
            try (java.nio.file.DirectoryStream<Path> ds = Files.newDirectoryStream(stage)) {
                // Takes the first non-hidden directory in directory-stream order, which the
                // filesystem decides; the archive is expected to hold a single top folder.
                for (Path p : ds) if (Files.isDirectory(p) && !p.getFileName().toString().startsWith(".")) { inner = p; break; }
            }
            if (inner == null) throw new IOException("压缩包里没找到 JDK 目录");
            // The old home is removed first so the move places the JDK folder itself rather than
            // merging into a partial install.
            deleteTree(home);
            Files.move(inner, home, StandardCopyOption.REPLACE_EXISTING);
            deleteTree(stage);
        } finally {
            try { Files.deleteIfExists(tmp); } catch (Exception ignored) {}
        }
        // untarGz() does not restore mode bits, so bin/ entries get +x here before the executable
        // check.
        chmodX(home.resolve("bin")); // 自实现的解包不保留权限位，bin 下补 +x
        if (!Files.isExecutable(java)) throw new IOException("装完了解不开：" + java);
        cb.status("Java " + major + " 装好了");
        cb.log("Java " + major + " → " + java);
        return java;
    }

    /**
     * Only direct children of the folder are changed, each to rwxr-xr-x; on filesystems without
     * POSIX attributes every failure is swallowed.
     */
    private static void chmodX(Path dir) {
        try (java.nio.file.DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) try {
                Files.setPosixFilePermissions(p, java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x"));
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }

    private static void deleteTree(Path p) {
        if (!Files.exists(p)) return;
        try {
            try (var w = Files.walk(p)) {
                // Reverse path order puts children before their parents, so each directory is
                // empty by the time it is deleted; individual failures are ignored.
                w.sorted(java.util.Comparator.reverseOrder()).forEach(pp -> { try { Files.deleteIfExists(pp); } catch (Exception ignored) {} });
            }
        } catch (Exception ignored) {}
    }

    /* 纯 Java POSIX tar(.gz) 解包：JDK 不带 tar，故自实现。
       顺序读 512B 块：GNU longname(L) 与 pax(x/g) 覆盖下一个 header 的文件名；symlink 照建；
       解析出的路径落在 destDir 外的条目跳过。 */
    private static void untarGz(Path src, Path destDir) throws IOException {
        try (InputStream fin = Files.newInputStream(src);
                GZIPInputStream gin = new GZIPInputStream(fin, 65536)) {
            byte[] hdr = new byte[512];
            String nextName = null;  // GNU 'L' 覆盖下一 header 的文件名
            String paxName = null;   // pax 'x'/'g' 覆盖下一 header 的文件名
            while (true) {
                int n = readFully(gin, hdr, 512);
                // End-of-archive zero blocks are not detected specially: they parse as entries
                // with empty names, are skipped below, and reading stops only when fewer than 512
                // bytes remain.
                if (n < 512) break;   // EOF 或截断
                // String.trim drops every character at or below U+0020, which includes the NUL
                // padding of the fixed-width header fields.
                String nm = new String(hdr, 0, 100, StandardCharsets.UTF_8).trim();
                String ustarPrefix = new String(hdr, 345, 155, StandardCharsets.UTF_8).trim();
                // Header layout: size at offset 124 (12 bytes), type flag at 156, link target at
                // 157 (100 bytes), ustar prefix at 345 (155 bytes).
                long size = tarNum(hdr, 124, 12);
                char type = (char) hdr[156];
                String linkname = new String(hdr, 157, 100, StandardCharsets.UTF_8).trim();

                if (type == 'L') { // GNU longname：下一 header 的名字
                    // The name record's data, padding included, is consumed here, and the next
                    // header supplies the entry itself.
                    nextName = new String(eat(gin, size), StandardCharsets.UTF_8).trim();
                    continue;
                }
                // Both per-file and global pax headers only affect the next entry; a pax header
                // without a path key sets paxName to null.
                if (type == 'x' || type == 'g') { paxName = paxPath(eat(gin, size)); continue; }

                // The prefix is joined only when the name has no slash; a name that already
                // contains one is used alone.
                String full = (!ustarPrefix.isEmpty() && !nm.contains("/")) ? ustarPrefix + "/" + nm : nm; // 老 ustar prefix
                if (nextName != null) { full = nextName; nextName = null; }
                // When both are set, the pax path takes priority over the GNU long name.
                if (paxName != null) { full = paxName; paxName = null; }
                if (full.isEmpty()) { eat(gin, size); continue; }

                // Entries resolve and normalize under destDir, so a name like "../x" ends up
                // outside it and is dropped after its data is consumed.
                Path target = destDir.resolve(full).normalize();
                if (!target.startsWith(destDir)) { eat(gin, size); continue; } // 路径穿出 destDir，跳过（安全）

                if (type == '5') { Files.createDirectories(target); eat(gin, size); continue; }
                if (type == '2') { // symlink
                    Files.createDirectories(target.getParent());
                    // The link target is stored exactly as written in the archive; a relative
                    // target is resolved from the link's own folder when used.
                    try { Files.deleteIfExists(target); Files.createSymbolicLink(target, Paths.get(linkname)); } catch (Exception e) { /* 链接失败不影响其余 */ }
                    eat(gin, size); continue;
                }
                // '0', NUL (older archives) and '7' are all written as regular files.
                if (type == '0' || type == '\0' || type == '7') { // 普通文件 / 连续文件
                    Files.createDirectories(target.getParent());
                    try (OutputStream o = Files.newOutputStream(target,
                            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.TRUNCATE_EXISTING)) {
                        copyN(gin, o, size);
                    }
                    // Archive timestamps are not kept; every extracted file gets the current time.
                    Files.setLastModifiedTime(target, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis()));
                    continue;
                }
                // Hard links and any other type still have their data skipped so the stream stays
                // aligned on the next header.
                eat(gin, size); // 其他类型跳过
            }
        }
    }

    /** 读 tar 数字字段：去首尾空白后按八进制解析，支持 base-256（首字节 0x80）。 */
    private static long tarNum(byte[] h, int off, int len) throws IOException {
        // Base-256 reads the remaining len-1 bytes big-endian, e.g. 0x80 followed by ten zero
        // bytes and 0x01 gives 1.
        if (h[off] == (byte) 0x80) { // base-256：超出八进制字段范围的大数用
            long v = 0;
            for (int i = 1; i < len; i++) v = (v << 8) | (h[off + i] & 0xff);
            return v;
        }
        String s = new String(h, off, len, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return 0;
        // Octal, e.g. "00000001750" gives 1000; an unparseable field gives 0, so the entry is
        // treated as having no data.
        try { return Long.parseLong(s, 8); } catch (NumberFormatException e) { return 0; }
    }

    private static byte[] eat(InputStream in, long size) throws IOException {
        // A size of 0 or less reads nothing, not even padding, which matches directories and empty
        // files.
        if (size <= 0) return new byte[0];
        // The whole record is buffered in memory, and its size is cast to int.
        byte[] b = new byte[(int) size]; readFully(in, b, (int) size);
        skipPad(in, size);
        return b;
    }

    private static void copyN(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buf = new byte[8192]; long left = size;
        while (left > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, left));
            // Unlike readFully(), a short stream here is an error, so a truncated archive fails
            // instead of leaving a half-written file unnoticed.
            if (n < 0) throw new IOException("tar 数据提前结束");
            out.write(buf, 0, n); left -= n;
        }
        skipPad(in, size);
    }

    /** tar 数据区按 512B 填充对齐；size 为实际字节。 */
    private static void skipPad(InputStream in, long size) throws IOException {
        // Rounds up to the next 512-byte boundary, e.g. size 1000 gives 24 padding bytes and size
        // 1024 gives 0.
        long pad = (512 - (size % 512)) % 512;
        if (pad > 0) readFully(in, new byte[(int) pad], (int) pad);
    }

    /** 读满 n 字节（InputStream.read 可能分批）；返回实读。 */
    private static int readFully(InputStream in, byte[] b, int n) throws IOException {
        int off = 0;
        // Stops early only at end of stream, so a return value below n means the input ran out.
        while (off < n) { int r = in.read(b, off, n - off); if (r < 0) break; off += r; }
        return off;
    }

    /** pax extended header 里找 path 关键字；每条记录是 "长度 键=值\n" */
    private static String paxPath(byte[] data) {
        String s = new String(data, StandardCharsets.UTF_8);
        String pax = null;
        for (String line : s.split("\n")) {
            // Drops everything up to the first space, so "30 path=jdk/bin/java" becomes
            // "path=jdk/bin/java"; a line with no space is kept whole.
            line = line.substring(line.indexOf(' ') + 1); // 去掉开头的长度
            // If several path records appear, the last one wins.
            if (line.startsWith("path=")) pax = line.substring("path=".length()).trim();
        }
        return pax;
    }

    /** 按版本要求的 Java 主版本选 java 可执行文件：
        依次试用户配的 java、当前 JVM 的 java、/usr/bin/java，主版本对得上就用；
        都不对就自动下对应版本；下不成退回用户配的。*/
    public static String pickJava(String configured, Path mcDir, String id, Cb cb) {
        // Reads the saved version JSON, so the version has to be installed first or the configured
        // Java is returned unchanged.
        int want = wantJavaMajor(mcDir, id);
        if (want <= 0) return configured; // 拿不准版本要求，保守用用户指定
        String[] cands = new String[] {
                configured,
                System.getProperty("java.home") != null ? Paths.get(System.getProperty("java.home"), "bin", "java").toString() : null,
                "/usr/bin/java",
        };
        for (String c : cands) {
            if (c == null || c.isEmpty()) continue;
            // isExecutable checks a real file path; a bare name such as "java" resolves against
            // the working directory, so it usually fails here and is skipped.
            if (!Files.isExecutable(Paths.get(c))) continue;
            int m = javaMajor(c);
            // A candidate whose version cannot be read gives 0 and never matches, because want is
            // positive at this point.
            if (m == want) {
                if (!c.equals(configured)) cb.log("按版本要求改用 " + c + "（Java " + want + "）");
                return c;
            }
        }
        // 候选都不对；下对的
        try {
            Path p = ensureJava(want, cb);
            cb.log("按版本要求自动装了 Java " + want + "：" + p);
            return p.toString();
        } catch (Exception e) {
            cb.log("自动装 Java " + want + " 失败：" + e.getMessage() + "（可以在设置里手动指一个 JDK）");
            // On failure the configured value is returned even though its version differs;
            // launch() then logs the mismatch.
            return configured;
        }
    }

    public static Process launch(String id, Path mcdir, String javaExe, int memMB, String name, Cb cb) throws Exception {
        Path vdir = mcdir.resolve("versions").resolve(id);
        Path vjson = vdir.resolve(id + ".json");
        if (!Files.exists(vjson)) throw new IOException("没装这个版本：" + id);
        Map<String, Object> ver = Json.obj(Json.parse(new String(Files.readAllBytes(vjson), StandardCharsets.UTF_8)));
        Path nat = vdir.resolve("natives");
        Files.createDirectories(nat);
        // The same name always gives the same UUID, so offline saves keep their owner across
        // launches.
        String uuid = offlineUuid(name);
        String aid = Json.str(Json.obj(ver.get("assetIndex")).get("id"), id);

        List<String> cps = new ArrayList<>();
        for (Object o : Json.arr(ver.get("libraries"))) {
            Map<String, Object> lib = Json.obj(o);
            if (!allowed(lib.get("rules"))) continue;
            // 有 downloads.artifact.path 就用它，否则按 maven 名拼路径
            String artifactPath = Json.str(Json.obj(Json.obj(lib.get("downloads")).get("artifact")).get("path"), "");
            if (!artifactPath.isEmpty()) {
                Path jp = mcdir.resolve("libraries").resolve(artifactPath);
                if (Files.exists(jp)) cps.add(jp.toString());
            } else {
                Path jp = libPath(mcdir, Json.str(lib.get("name"), ""));
                if (Files.exists(jp)) cps.add(jp.toString());
            }
        }
        Path client = vdir.resolve(id + ".jar");
        if (Files.exists(client)) cps.add(client.toString());
        // Entries are joined with ":", the separator for Linux and macOS; the client jar goes
        // last.
        String cp = String.join(":", cps);

        Map<String, String> s = new HashMap<>();
        s.put("${auth_player_name}", name);
        s.put("${version_name}", id);
        s.put("${game_directory}", mcdir.toString());
        s.put("${assets_root}", mcdir.resolve("assets").toString());
        s.put("${assets_index_name}", aid);
        s.put("${auth_uuid}", uuid);
        // Access token and session are "0", matching the default offline arguments below.
        s.put("${auth_access_token}", "0");
        s.put("${auth_session}", "0");
        s.put("${user_type}", "legacy");
        s.put("${version_type}", Json.str(ver.get("type"), "release"));
        s.put("${natives_directory}", nat.toString());
        s.put("${launcher_name}", "Vcraft");
        s.put("${launcher_version}", App.VER);
        s.put("${classpath}", cp);
        Path gameAssets = mcdir.resolve("assets").resolve("virtual").resolve(aid);
        // Fallback chain for ${game_assets}: assets/virtual/<aid>, then resources, then assets,
        // whichever exists first.
        if (!Files.isDirectory(gameAssets)) gameAssets = mcdir.resolve("resources");
        if (!Files.isDirectory(gameAssets)) gameAssets = mcdir.resolve("assets");
        s.put("${game_assets}", gameAssets.toString());
        s.put("${resources_dir}", mcdir.resolve("resources").toString());
        s.put("${user_properties}", "{}");

        // May swap the Java executable for one matching the version's requirement, possibly
        // downloading a JDK first.
        javaExe = pickJava(javaExe, mcdir, id, cb);
        List<String> argv = new ArrayList<>();
        argv.add(javaExe);

        /* 老版本用 "minecraftArguments" 单字符串（空格分隔），
           新版用 "arguments.{game,jvm}" 数组（含 rules 过滤）；两者都没有时用一组默认参数。*/
        Map<String, Object> args = Json.obj(ver.get("arguments"));
        List<String> jvm = flatten(Json.arr(args.get("jvm")), s);
        String minecraftArgs = Json.str(ver.get("minecraftArguments"), "");
        // Precedence: arguments.game when non-empty, else the minecraftArguments string, else the
        // fixed offline argument set.
        List<String> gameArgs = Json.arr(args.get("game")).isEmpty()
                ? (minecraftArgs.isEmpty() ? new ArrayList<>(Arrays.asList("--username", name, "--version", id,
                        "--gameDir", mcdir.toString(), "--assetsDir", mcdir.resolve("assets").toString(),
                        "--assetIndex", aid, "--uuid", uuid, "--accessToken", "0", "--userType", "legacy"))
                   : splitArgs(minecraftArgs, s))
                : flatten(Json.arr(args.get("game")), s);

        // -Xmx is always first after the executable, so a -Xmx inside the JSON's jvm arguments
        // comes later on the command line.
        argv.add("-Xmx" + memMB + "M");
        // Without jvm arguments, both the library path and classpath are added here; with them,
        // the JSON's own "-Djava.library.path=${natives_directory}" is expected to fill that role.
        if (jvm.isEmpty()) {
            argv.add("-Djava.library.path=" + nat);
            argv.add("-cp");
            argv.add(cp);
        } else {
            // jvm 参数非空时不另加 -Djava.library.path
            argv.addAll(jvm);
            // Checks whole elements only: a "-cp" followed by "${classpath}" in the JSON counts,
            // whereas an argument that merely contains "-cp" inside a longer string does not.
            if (!jvm.contains("-cp") && !jvm.contains("-classpath")) {
                argv.add("-cp");
                argv.add(cp);
            }
        }
        argv.add(Json.str(ver.get("mainClass"), "net.minecraft.client.main.Main"));
        argv.addAll(gameArgs);

        /* 自检：Java 大版本和版本要求对不上时提醒用户，由用户自己决定要不要换。*/
        int wantMajor = wantJavaMajor(mcdir, id);
        int javaMajor = javaMajor(javaExe);
        if (wantMajor > 0 && javaMajor > 0 && wantMajor != javaMajor) {
            cb.log("注意：这个版本要 Java " + wantMajor + "，你现在配的是 Java " + javaMajor
                    + "。" + (javaMajor > wantMajor
                    ? "版本太高，老启动器会直接崩；去设置里换一个大版本是 " + wantMajor + " 的 JDK。"
                    : "版本太低，游戏类会加载失败；去设置里换一个。"));
        }
        cb.log("> " + javaExe + "  (" + id + ")");
        cb.log("> 内存 " + memMB + "MB，原生库 " + nat);

        // With VCRAFT_PRINT_ONLY=1 the command is logged and null is returned instead of a
        // process, so callers must handle null.
        if ("1".equals(System.getenv("VCRAFT_PRINT_ONLY"))) {
            cb.log("命令：");
            for (String a : argv) cb.log("  " + a);
            return null;
        }

        ProcessBuilder pb = new ProcessBuilder(argv);
        // The working directory is the game directory, matching ${game_directory}.
        pb.directory(mcdir.toFile());
        pb.redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        if (!isMac() && !isWindows()) env.put("LIBGL_ALWAYS_SOFTWARE", System.getenv("LIBGL_ALWAYS_SOFTWARE") != null ? env.get("LIBGL_ALWAYS_SOFTWARE") : "0");
        Process p = pb.start();
        // The reader thread forwards every output line, then logs the exit code once the stream
        // closes; being a daemon, it does not keep the launcher's JVM alive.
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String ln; while ((ln = r.readLine()) != null) cb.log(ln);
            } catch (Exception ignored) {}
            try { cb.log("游戏退出，代码 " + p.waitFor()); cb.status("游戏已退出"); } catch (Exception ignored) {}
        });
        t.setDaemon(true); t.start();
        return p;
    }

    /** 把 arguments.{game,jvm} 既有字符串又有 rules 对象的混合数组摊平成字符串列表 */
    @SuppressWarnings("unchecked")
    private static List<String> flatten(List<Object> items, Map<String, String> s) {
        // Strings are substituted directly; objects contribute their value only if their rules
        // allow it; empty results are dropped, so an argument made only of an unknown placeholder
        // disappears.
        List<String> out = new ArrayList<>();
        for (Object o : items) {
            if (o instanceof String) {
                String v = sub((String) o, s);
                if (v != null && !v.isEmpty()) out.add(v);
                continue;
            }
            Map<String, Object> m = Json.obj(o);
            if (!allowed(m.get("rules"))) continue;
            Object v = m.get("value");
            if (v instanceof String) {
                String t = sub((String) v, s);
                if (t != null && !t.isEmpty()) out.add(t);
            } else if (v instanceof List) {
                // A list value is read as strings; each element goes through the same substitution
                // and empty check.
                for (String t : (List<String>) (List<?>) Json.arr(v)) {
                    t = sub(t, s);
                    if (t != null && !t.isEmpty()) out.add(t);
                }
            }
        }
        return out;
    }

    /** 老版 minecraftArguments 单字符串按空格切，再过占位符替换 */
    private static List<String> splitArgs(String s, Map<String, String> sub) {
        List<String> out = new ArrayList<>();
        // Splits on runs of whitespace, so "--username ${auth_player_name}" becomes ["--username",
        // the player name]; a value containing spaces after substitution stays a single element.
        for (String t : s.trim().split("\\s+")) {
            if (t.isEmpty()) continue;
            t = sub(t, sub);
            if (t != null && !t.isEmpty()) out.add(t);
        }
        return out;
    }

    private static String sub(String s, Map<String, String> m) {
        // Each known key is replaced everywhere in the string, in the HashMap's iteration order.
        for (Map.Entry<String, String> e : m.entrySet()) s = s.replace(e.getKey(), e.getValue());
        // 剩下没替换的 ${...} 占位符整段去掉
        int i = 0; while ((i = s.indexOf("${", i)) >= 0) {
            int j = s.indexOf('}', i); if (j < 0) break;
            // The search resumes at the same index because the text there has changed, e.g.
            // "-Dx=${foo}" becomes "-Dx="; an unclosed "${" stops the loop and is left in place.
            s = s.substring(0, i) + s.substring(j + 1);
        }
        return s;
    }

    public static String offlineUuid(String name) throws Exception {
        // Name-based UUID: the MD5 of "OfflinePlayer:" plus the name, with byte 6 set to version 3
        // and byte 8 given the standard variant bits.
        byte[] h = MessageDigest.getInstance("MD5").digest(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < h.length; i++) {
            if (i == 6) sb.append(String.format("%02x", (h[i] & 0x0f) | 0x30));
            else if (i == 8) sb.append(String.format("%02x", (h[i] & 0x3f) | 0x80));
            else sb.append(String.format("%02x", h[i]));
            // Hyphens after bytes 3, 5, 7 and 9 give the 8-4-4-4-12 layout.
            if (i == 3 || i == 5 || i == 7 || i == 9) sb.append('-');
        }
        return sb.toString();
    }

    public static List<String> installed(Path mcdir) {
        List<String> out = new ArrayList<>();
        Path vd = mcdir.resolve("versions");
        if (!Files.isDirectory(vd)) return out;
        try (java.nio.file.DirectoryStream<Path> ds = Files.newDirectoryStream(vd)) {
            for (Path p : ds) {
                String nm = p.getFileName().toString();
                // Only folders containing <name>/<name>.json count, which is exactly what
                // install() writes first.
                if (Files.exists(p.resolve(nm + ".json"))) out.add(nm);
            }
        } catch (IOException ignored) {}
        // Descending case-insensitive string order, not version order: "1.8.9" comes before
        // "1.20.1" because '8' sorts after '2'.
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER.reversed());
        return out;
    }

    /** 寻找可用的 Java：JAVA_HOME → mac 上的常见安装位置 → 几个固定路径 → PATH；都没有返回 "java"。
       mac 上跳过 /usr/bin 里的 java。*/
    public static String findJava() {
        String h = System.getenv("JAVA_HOME");
        // JAVA_HOME is used only if its bin/java is executable; otherwise the search goes on.
        if (h != null) { Path j = Paths.get(h, "bin", "java"); if (Files.isExecutable(j)) return j.toString(); }
        if (isMac()) {
            String jh = runOut("/usr/libexec/java_home");
            if (!jh.isEmpty()) { Path j = Paths.get(jh, "bin", "java"); if (Files.isExecutable(j)) return j.toString(); }
            String[] hb = {"/opt/homebrew/opt/openjdk/bin/java", "/opt/homebrew/opt/openjdk@17/bin/java",
                           "/usr/local/opt/openjdk/bin/java", "/usr/local/opt/openjdk@17/bin/java"};
            for (String c : hb) if (Files.isExecutable(Paths.get(c))) return c;
            try { Path[] vers = null;
                  try (java.util.stream.Stream<Path> s = Files.list(Paths.get("/Library/Java/JavaVirtualMachines"))) {
                      // Installed JDK bundles are sorted by path in reverse string order, so
                      // higher-named folders are tried first.
                      vers = s.filter(jdk -> Files.isDirectory(jdk.resolve("Contents/Home/bin"))).sorted(java.util.Comparator.comparing(Path::toString).reversed()).toArray(Path[]::new);
                  } catch (Exception ex) { vers = new Path[0]; }
                  if (vers != null) for (Path jdk : vers) { Path j = jdk.resolve("Contents/Home/bin/java"); if (Files.isExecutable(j)) return j.toString(); }
            } catch (Exception ignored) {}
        }
        String[] fixedPaths = {"/usr/bin/java", "/usr/local/bin/java", "/opt/java/bin/java"};
        // The fixed paths are tried in order; on macOS /usr/bin/java is skipped here as well as in
        // the PATH scan.
        for (String c : fixedPaths) { if (isMac() && c.equals("/usr/bin/java")) continue; if (Files.isExecutable(Paths.get(c))) return c; }
        String pathEnv = System.getenv("PATH");
        // Trailing slashes are stripped before comparing, so "/usr/bin/" on PATH is skipped too.
        if (pathEnv != null) for (String dir : pathEnv.split(File.pathSeparator)) { if (isMac() && dir.replaceAll("/+$", "").equals("/usr/bin")) continue; Path j = Paths.get(dir, "java"); if (Files.isExecutable(j)) return j.toString(); }
        // The bare name "java" is returned last, leaving lookup to the OS when the process starts.
        return "java";
    }
}
