package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for tv.sohu.com: the episode pages (tv.sohu.com/20140101/nN.shtml), the video info API
 * hot.vrs.sohu.com/vrs_flash.action (one vid per quality: nor, high, super, ori) and the allot
 * server it names (the same host here), whose reply the parser turns into the final media URL.
 * Built from stubs/server/data/sohu/video.json.
 */
final class SohuSite implements HttpHandler {

    private static final Pattern PAGE = Pattern.compile("^/20140101/n(\\d+)\\.shtml$");
    /** The parser drops the first 22 characters of a clip URL: exactly this prefix. */
    private static final String CLIP_HOST = "http://data.vod.itc.cn";
    private static final String[] VID_NAMES = {"norVid", "highVid", "superVid", "oriVid"};

    static final class Video {
        long vidBase;
        long plidBase;
        String prot;
        String catcode;
        double[] clipsDuration;
        long[] clipsBytes;
    }

    private final Video video = new Gson().fromJson(StubServer.data("sohu/video.json"), Video.class);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StubServer.query(exchange);
        Matcher m = PAGE.matcher(path);
        if (StubServer.host(exchange).equals("tv.sohu.com")) {
            long n = m.matches() ? LetvSite.episode(Long.parseLong(m.group(1))) : -1;
            if (n < 0) {
                StubServer.send(exchange, 404, "text/plain", "not found");
                return;
            }
            StubServer.send(exchange, 200, "text/html", "<html><head><script type=\"text/javascript\">\nvar vid=\""
                    + vid(n, 1) + "\";\nvar playlistId=\"" + (video.plidBase + n) + "\";\n</script></head></html>");
        } else if (path.equals("/vrs_flash.action")) {
            info(exchange, q);
        } else if (path.equals("/") && q.containsKey("prot")) {
            allot(exchange, q);
        } else {
            StubServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    /** The vid of episode n in quality q (1 nor, 2 high, 3 super, 4 ori). */
    private long vid(long n, int q) {
        // Vids here are computed from the episode and quality; tv.sohu.com assigns its own, so a
        // parser must not count on this pattern.
        return video.vidBase + n * 10 + q;
    }

    private void info(HttpExchange exchange, Map<String, String> q) throws IOException {
        long vid = parse(q.get("vid")) - video.vidBase;
        long n = LetvSite.episode(vid / 10);
        int quality = (int) (vid % 10);
        if (n < 0 || quality < 1 || quality > 4 || parse(q.get("plid")) != video.plidBase + n) {
            StubServer.send(exchange, 200, "application/json", "{\"status\":-1}");
            return;
        }
        StringBuilder json = new StringBuilder("{\"allot\":\"hot.vrs.sohu.com\",\"prot\":\"" + video.prot
                + "\",\"catcode\":\"" + video.catcode + "\",\"data\":{");
        for (int i = 0; i < VID_NAMES.length; i++) {
            json.append('"').append(VID_NAMES[i]).append("\":\"").append(vid(n, i + 1)).append("\",");
        }
        int blocks = video.clipsDuration.length;
        StringBuilder urls = new StringBuilder(), su = new StringBuilder(), ck = new StringBuilder(),
                bytes = new StringBuilder(), durations = new StringBuilder();
        double total = 0;
        for (int i = 0; i < blocks; i++) {
            String sep = i == 0 ? "" : ",";
            String newPath = "/media/sohu/" + n + "/" + quality + "/" + i + ".mp4";
            urls.append(sep).append('"').append(CLIP_HOST).append("/sohu/").append(vid + video.vidBase).append('/').append(i).append(".mp4\"");
            su.append(sep).append('"').append(newPath).append('"');
            ck.append(sep).append('"').append(YoukuSite.md5("ck" + newPath)).append('"');
            bytes.append(sep).append(video.clipsBytes[i] * quality);
            durations.append(sep).append(video.clipsDuration[i]);
            total += video.clipsDuration[i];
        }
        json.append("\"totalBlocks\":").append(blocks).append(",\"clipsURL\":[").append(urls).append("],\"su\":[").append(su)
                .append("],\"ck\":[").append(ck).append("],\"clipsBytes\":[").append(bytes).append("],\"clipsDuration\":[")
                .append(durations).append("],\"totalDuration\":").append(total).append("}}");
        StubServer.send(exchange, 200, "application/json", json.toString());
    }

    /** Answers "host/|..|..|key|.." when the clip's new path and key belong together. */
    private void allot(HttpExchange exchange, Map<String, String> q) throws IOException {
        String newPath = q.get("new");
        if (newPath == null || !YoukuSite.md5("ck" + newPath).equals(q.get("key")) || !video.prot.equals(q.get("prot"))
                || q.get("file") == null || !q.get("file").startsWith("/sohu/")) {
            StubServer.send(exchange, 403, "text/plain", "bad key");
            return;
        }
        StubServer.send(exchange, 200, "text/plain",
                "http://cdn.video.example/|0|127.0.0.1|" + YoukuSite.md5(q.get("key") + newPath) + "|1|0");
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
