package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for letv.com: the episode pages (www.letv.com/ptv/vplay/N.html), the time and play
 * APIs of api.letv.com (the play API also on the fallback IP, here 127.0.0.1) and the dispatch
 * replies that give the final media location. Built from stubs/server/data/letv/video.json.
 */
final class LetvSite implements HttpHandler {

    private static final Pattern PAGE = Pattern.compile("^/ptv/vplay/(\\d+)\\.html$");
    private static final Pattern DISPATCH = Pattern.compile("^/vod/v2/([A-Za-z0-9_=-]+)$");
    /** The key the player XORs into tkey. */
    private static final int TKEY_KEY = 773625421;

    static final class Video {
        long vidBase;
        long duration;
        Map<String, Integer> rates;
    }

    private final Video video = new Gson().fromJson(StubServer.data("letv/video.json"), Video.class);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StubServer.query(exchange);
        Matcher m;
        if ((m = PAGE.matcher(path)).matches() && episode(Long.parseLong(m.group(1))) > 0) {
            long n = Long.parseLong(m.group(1));
            StubServer.send(exchange, 200, "text/html", "<html><head><script>\nvar __INFO__ = {\n    vid:"
                    + (video.vidBase + n) + ",\n    pid:" + n + "\n};\n</script></head><body></body></html>");
        } else if (path.equals("/time")) {
            StubServer.send(exchange, 200, "application/json", "{\"stime\":" + now() + "}");
        } else if (path.equals("/mms/out/video/play")) {
            play(exchange, q);
        } else if ((m = DISPATCH.matcher(path)).matches()) {
            // tss=ios asks for an m3u8 playlist, which this stand-in does not serve
            if (!"1".equals(q.get("format")) || !"no".equals(q.get("tss")) || !video.rates.containsKey(q.get("rateid"))) {
                StubServer.send(exchange, 404, "text/plain", "not found");
                return;
            }
            String file = new String(Base64.getUrlDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
            StubServer.send(exchange, 200, "application/json",
                    "{\"location\":\"http://cdn.video.example/" + file + "\",\"status\":200}");
        } else {
            StubServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    private void play(HttpExchange exchange, Map<String, String> q) throws IOException {
        long n = -1;
        try {
            n = episode(Long.parseLong(q.get("id")) - video.vidBase);
        } catch (RuntimeException e) {
            // not a number: no such video
        }
        if (n < 0) {
            StubServer.send(exchange, 404, "text/plain", "no such video");
            return;
        }
        // tkey is the time rotated right by 10, XORed with the key and rotated right by 12
        long time = 0;
        try {
            int tkey = Integer.parseInt(q.get("tkey"));
            time = Integer.rotateLeft(Integer.rotateLeft(tkey, 12) ^ TKEY_KEY, 10) & 0xffffffffL;
        } catch (RuntimeException e) {
            // no tkey
        }
        if (Math.abs(now() - time) > 600) {
            StubServer.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root><error>tkey</error></root>");
            return;
        }
        StringBuilder dispatch = new StringBuilder();
        for (Map.Entry<String, Integer> rate : video.rates.entrySet()) {
            String file = "media/letv/" + n + "/" + rate.getValue() + "/0.mp4";
            dispatch.append(dispatch.length() == 0 ? "" : ",").append('"').append(rate.getKey()).append("\":[\"http://api.letv.com/vod/v2/")
                    .append(Base64.getUrlEncoder().encodeToString(file.getBytes(StandardCharsets.UTF_8)))
                    .append("?b=").append(rate.getKey()).append("&mmsid=").append(q.get("id"))
                    .append("&platid=1&splatid=101&playid=0&tss=ios&retry=1\"]");
        }
        StubServer.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n<playurl><![CDATA[{\"duration\":\""
                + video.duration + "\",\"dispatch\":{" + dispatch + "}}]]></playurl>\n</root>");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** N when it is one of the served episodes 101..106, else -1. */
    static long episode(long n) {
        return n >= 101 && n <= 106 ? n : -1;
    }
}
