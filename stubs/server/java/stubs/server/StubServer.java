package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for every outside host that the app and its video parsers talk to (there is no
 * internet here): one HTTP server on 127.0.0.1:80 that answers by the Host header. stubs/hosts
 * maps each host name to 127.0.0.1. Each site is a handler in this package that computes its
 * replies from the sample data in stubs/server/data. Started inside the test JVM and by the start.
 */
public final class StubServer {

    public static final int PORT = 80;
    private static final Map<String, HttpHandler> SITES = new LinkedHashMap<String, HttpHandler>();
    private static HttpServer server;

    static {
        register(new CdnSite(), "cdn.video.example");
        register(new YoukuSite(), "v.youku.com", "k.youku.com");
        register(new TudouSite(), "www.tudou.com");
        register(new IqiyiSite(), "www.iqiyi.com", "data.video.qiyi.com");
        register(new QqSite(), "v.qq.com", "vv.video.qq.com");
        register(new LetvSite(), "www.letv.com", "api.letv.com", "127.0.0.1");
        register(new SohuSite(), "tv.sohu.com", "hot.vrs.sohu.com");
        register(new KankanSite(), "movie.alnolia.com", "api.movie.alnolia.com");
        register(new PptvSite(), "v.pptv.com", "player.aplus.pptv.com");
        register(new BackendSite(), "media.service.example");
        register(new StatsSite(), "androidphone.stat.example");
        register(new FeedbackSite(), "app.example");
        register(new RegionSite(), "geo.js.region.example", "ip.region.example");
        register(new GamesSite(), "games.example");
        register(new ImagesSite(), "anime.m.video.example", "media.example");
    }

    private StubServer() {
    }

    static void register(HttpHandler site, String... hosts) {
        for (String host : hosts) {
            SITES.put(host, site);
        }
    }

    /**
     * Starts the server once per JVM; later calls do nothing. Robolectric loads this class again in
     * its own class loader, so the running server is kept in the system properties, which all
     * loaders share.
     */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(StubServer.class.getName()) == null) {
                bind();
                System.getProperties().put(StubServer.class.getName(), server);
            }
        }
    }

    private static void bind() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + PORT, e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    HttpHandler site = SITES.get(host(exchange));
                    if (site == null) {
                        send(exchange, 404, "text/plain", "no such host");
                    } else {
                        site.handle(exchange);
                    }
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "";
        }
        int colon = host.indexOf(':');
        return (colon < 0 ? host : host.substring(0, colon)).toLowerCase(Locale.US);
    }

    /** The query parameters of the request, decoded (the last value of a repeated name wins). */
    static Map<String, String> query(HttpExchange exchange) {
        return parseForm(exchange.getRequestURI().getRawQuery());
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A file of the sample data, stubs/server/data/&lt;name&gt;, as UTF-8 text. */
    static String data(String name) {
        try {
            return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("no stand-in data " + name, e);
        }
    }

    static File dataFile(String name) {
        return new File("stubs/server/data", name);
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body, StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String contentType, String body, Charset charset)
            throws IOException {
        byte[] bytes = body.getBytes(charset);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=" + charset.name());
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.flush();
        }
    }

    /** The final media files that the sites' replies lead to: any path under /media/ answers. */
    static final class CdnSite implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                // Answers a short text body under the video/mp4 type rather than real video data,
                // so nothing fetched here can be decoded or played.
                send(exchange, 200, "video/mp4", "stand-in media " + path);
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        }
    }
}
