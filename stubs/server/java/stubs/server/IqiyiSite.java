package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for iQiyi (www.iqiyi.com, data.video.qiyi.com): the episode pages v_N.html with the
 * tvid and vid, the vms info JSON (per format bid the f4v segments, paths hex-encoded with the
 * position XOR), the server time t, the uid, and the per-segment address reply that checks the
 * md5 auth key; computed from stubs/server/data/iqiyi/videos.json for N = 101..106.
 */
final class IqiyiSite implements HttpHandler {

    private static final Pattern PAGE = Pattern.compile("^/v_(\\d+)\\.html$");
    private static final Pattern SEGMENT = Pattern
            .compile("^/(\\w+)/videos/iqiyi/(\\d+)/(\\d+)/(\\d+)\\.f4v$");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = StubServer.host(exchange);
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StubServer.query(exchange);
        JsonObject data = new Gson().fromJson(StubServer.data("iqiyi/videos.json"), JsonObject.class);
        Matcher m;
        if (host.equals("www.iqiyi.com") && (m = PAGE.matcher(path)).matches() && known(m.group(1))) {
            int n = Integer.parseInt(m.group(1));
            String title = String.format(Locale.US, data.get("title").getAsString(), n);
            StubServer.send(exchange, 200, "text/html", "<html><head><title>" + title + "</title></head><body>"
                    + "<div id=\"flashbox\" data-player-tvid=\"" + tvid(data, n) + "\" data-player-videoid=\""
                    + vid(n) + "\"></div></body></html>");
        } else if (host.equals("www.iqiyi.com")) {
            StubServer.send(exchange, 404, "text/plain", "not found");
        } else if (path.equals("/t")) {
            StubServer.send(exchange, 200, "application/json", "{\"t\":\"" + now() + "\"}");
        } else if (path.equals("/uid")) {
            StubServer.send(exchange, 200, "application/json", "{\"uid\":\"" + uid(exchange) + "\"}");
        } else if (path.equals("/vms")) {
            int n = episode(data, query.get("tvid"), query.get("vid"));
            if (n == 0) {
                StubServer.send(exchange, 404, "application/json", "{\"code\":\"A00001\"}");
            } else {
                StubServer.send(exchange, 200, "application/json", info(data, n));
            }
        } else if ((m = SEGMENT.matcher(path)).matches()) {
            String address = address(data, exchange, m, query);
            if (address == null) {
                StubServer.send(exchange, 403, "application/json", "{\"code\":\"A00003\"}");
            } else {
                JsonObject reply = new JsonObject();
                reply.addProperty("l", address);
                StubServer.send(exchange, 200, "application/json", reply.toString());
            }
        } else {
            StubServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    private static boolean known(String n) {
        int i = Integer.parseInt(n);
        return i >= 101 && i <= 106;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String tvid(JsonObject data, int n) {
        return String.valueOf(data.get("tvidBase").getAsLong() + n);
    }

    private static String vid(int n) {
        return YoukuSite.md5("iqiyi" + n);
    }

    private static String uid(HttpExchange exchange) {
        return YoukuSite.md5("uid" + exchange.getRemoteAddress().getAddress().getHostAddress()).substring(0, 16);
    }

    /** The episode whose tvid and vid these are, or 0. */
    private static int episode(JsonObject data, String tvid, String vid) {
        for (int n = 101; n <= 106; n++) {
            if (tvid(data, n).equals(tvid) && vid(n).equals(vid)) {
                return n;
            }
        }
        return 0;
    }

    private static JsonObject format(JsonObject data, int bid) {
        for (JsonElement e : data.getAsJsonArray("formats")) {
            if (e.getAsJsonObject().get("bid").getAsInt() == bid) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String info(JsonObject data, int n) {
        JsonArray vs = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("formats")) {
            JsonObject format = e.getAsJsonObject();
            int bid = format.get("bid").getAsInt();
            JsonArray fs = new JsonArray();
            JsonArray seconds = format.getAsJsonArray("seconds");
            for (int i = 0; i < seconds.size(); i++) {
                long secs = seconds.get(i).getAsLong();
                JsonObject f = new JsonObject();
                f.addProperty("l", encodePath("/iqiyi/" + n + "/" + bid + "/" + i + ".f4v"));
                f.addProperty("d", secs * 1000);
                f.addProperty("b", secs * format.get("bitrate").getAsLong());
                fs.add(f);
            }
            JsonObject v = new JsonObject();
            v.addProperty("bid", bid);
            v.addProperty("vid", YoukuSite.md5(vid(n) + bid));
            v.add("fs", fs);
            vs.add(v);
        }
        JsonObject tkl = new JsonObject();
        tkl.add("vs", vs);
        JsonArray tkls = new JsonArray();
        tkls.add(tkl);
        JsonObject reply = new JsonObject();
        reply.addProperty("du", data.get("du").getAsString());
        reply.add("tkl", tkls);
        return reply.toString();
    }

    /**
     * Dash-separated hex bytes, last char first, each XORed by 103, 121 or 72 after its position
     * modulo 3 in the plain path.
     */
    private static String encodePath(String plain) {
        StringBuilder out = new StringBuilder();
        for (int k = plain.length() - 1; k >= 0; k--) {
            int m = k % 3;
            int v = plain.charAt(k) ^ (m == 1 ? 121 : (m == 2 ? 72 : 103));
            out.append(Integer.toHexString(v));
            if (k > 0) {
                out.append('-');
            }
        }
        return out.toString();
    }

    /**
     * The key must be md5(time / 600 + salt + file name) for this or the previous 600 s bucket, and
     * su the uid handed out; null otherwise.
     */
    private static String address(JsonObject data, HttpExchange exchange, Matcher m, Map<String, String> query) {
        int n = Integer.parseInt(m.group(2));
        int bid = Integer.parseInt(m.group(3));
        int s = Integer.parseInt(m.group(4));
        JsonObject format = format(data, bid);
        if (n < 101 || n > 106 || format == null || s >= format.getAsJsonArray("seconds").size()
                || !uid(exchange).equals(query.get("su"))) {
            return null;
        }
        long bucket = now() / 600;
        String key = m.group(1);
        if (!key.equals(YoukuSite.md5(bucket + ")(*&^flash@#$%a" + s))
                && !key.equals(YoukuSite.md5((bucket - 1) + ")(*&^flash@#$%a" + s))) {
            return null;
        }
        return "http://cdn.video.example/media/iqiyi/" + n + "/" + format.get("q").getAsInt() + "/" + s + ".mp4";
    }
}
