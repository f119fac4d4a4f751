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
 * Stand-in for Tencent video (v.qq.com, vv.video.qq.com): the cover pages coverN.html naming vid
 * vN, getinfo (formats, and the clips and base URL of the asked format) and the getkey POST, both
 * wrapped as QZOutputJson=...; and computed from stubs/server/data/qq/videos.json, N = 101..106.
 */
final class QqSite implements HttpHandler {

    private static final Pattern PAGE = Pattern.compile("^/cover/c/cover(\\d+)\\.html$");
    private static final Pattern VID = Pattern.compile("^v(\\d+)$");
    private static final Pattern CLIP = Pattern.compile("^(\\d+)\\.mp4$");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = StubServer.host(exchange);
        String path = exchange.getRequestURI().getPath();
        JsonObject data = new Gson().fromJson(StubServer.data("qq/videos.json"), JsonObject.class);
        Matcher m;
        if (host.equals("v.qq.com") && (m = PAGE.matcher(path)).matches() && episode("v" + m.group(1)) != 0) {
            int n = Integer.parseInt(m.group(1));
            String title = String.format(Locale.US, data.get("title").getAsString(), n);
            StubServer.send(exchange, 200, "text/html", "<html><head><title>" + title + "</title></head><body>"
                    + "<script>var COVER_INFO = {id:\"cover" + n + "\", vid:\"v" + n + "\", title:\"" + title
                    + "\"};</script></body></html>");
        } else if (host.equals("vv.video.qq.com") && path.equals("/getinfo")) {
            Map<String, String> query = StubServer.query(exchange);
            int n = episode(query.get("vids"));
            String reply = n == 0 ? "{\"em\":61,\"msg\":\"vid is wrong\",\"s\":\"f\"}" : info(data, n, query.get("defn"));
            StubServer.send(exchange, 200, "text/plain", "QZOutputJson=" + reply + ";");
        } else if (host.equals("vv.video.qq.com") && path.equals("/getkey")) {
            Map<String, String> form = StubServer.parseForm(StubServer.body(exchange));
            String reply = key(data, form);
            StubServer.send(exchange, 200, "text/plain", "QZOutputJson=" + reply + ";");
        } else {
            StubServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    /** The episode of vid vN, or 0. */
    private static int episode(String vid) {
        Matcher m = VID.matcher(vid == null ? "" : vid);
        if (m.matches()) {
            int n = Integer.parseInt(m.group(1));
            if (n >= 101 && n <= 106) {
                return n;
            }
        }
        return 0;
    }

    private static JsonObject format(JsonObject data, String field, String value) {
        for (JsonElement e : data.getAsJsonArray("formats")) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The format list, and the file of the asked format (the first one when none or unknown). */
    private static String info(JsonObject data, int n, String defn) {
        JsonArray formats = data.getAsJsonArray("formats");
        JsonObject chosen = defn == null ? null : format(data, "name", defn);
        if (chosen == null) {
            chosen = formats.get(0).getAsJsonObject();
        }
        JsonArray fi = new JsonArray();
        for (JsonElement e : formats) {
            JsonObject format = e.getAsJsonObject();
            JsonObject f = new JsonObject();
            f.addProperty("id", format.get("id").getAsString());
            f.addProperty("name", format.get("name").getAsString());
            f.addProperty("br", format.get("br").getAsString());
            f.addProperty("sl", format == chosen ? "1" : "0");
            fi.add(f);
        }
        JsonObject fl = new JsonObject();
        fl.addProperty("cnt", fi.size());
        fl.add("fi", fi);

        JsonArray ci = new JsonArray();
        double total = 0;
        long totalSize = 0;
        JsonArray clips = chosen.getAsJsonArray("clips");
        for (int i = 0; i < clips.size(); i++) {
            double secs = clips.get(i).getAsDouble();
            long size = (long) (secs * chosen.get("br").getAsLong() * 125);
            JsonObject c = new JsonObject();
            c.addProperty("idx", i + 1);
            c.addProperty("cs", size);
            c.addProperty("cd", String.valueOf(secs));
            ci.add(c);
            total += secs;
            totalSize += size;
        }
        JsonObject cl = new JsonObject();
        cl.addProperty("fc", ci.size());
        cl.add("ci", ci);
        JsonObject ui = new JsonObject();
        ui.addProperty("url", "http://cdn.video.example/media/qq/" + n + "/" + chosen.get("q").getAsInt() + "/");
        ui.addProperty("vt", data.get("vt").getAsString());
        ui.addProperty("dt", "2");
        JsonArray uis = new JsonArray();
        uis.add(ui);
        JsonObject ul = new JsonObject();
        ul.add("ui", uis);
        JsonObject vi = new JsonObject();
        vi.addProperty("lnk", "v" + n);
        vi.addProperty("td", String.valueOf(total));
        vi.addProperty("br", chosen.get("br").getAsString());
        vi.addProperty("sp", "0");
        vi.addProperty("fs", totalSize);
        vi.addProperty("fn", "v" + n + ".p" + Integer.parseInt(chosen.get("id").getAsString()) % 10000 + ".mp4");
        vi.add("cl", cl);
        vi.add("ul", ul);
        JsonArray vis = new JsonArray();
        vis.add(vi);
        JsonObject vl = new JsonObject();
        vl.addProperty("cnt", 1);
        vl.add("vi", vis);

        JsonObject reply = new JsonObject();
        reply.addProperty("s", "o");
        reply.add("fl", fl);
        reply.add("vl", vl);
        return reply.toString();
    }

    /** A key for a clip file <idx>.mp4 of a known vid and format id; an error reply otherwise. */
    private static String key(JsonObject data, Map<String, String> form) {
        int n = episode(form.get("vid"));
        JsonObject format = format(data, "id", String.valueOf(form.get("format")));
        Matcher m = CLIP.matcher(String.valueOf(form.get("filename")));
        if (n == 0 || format == null || !m.matches() || !data.get("vt").getAsString().equals(form.get("vt"))) {
            return "{\"em\":-2,\"msg\":\"bad request\",\"s\":\"f\"}";
        }
        int idx = Integer.parseInt(m.group(1));
        if (idx < 1 || idx > format.getAsJsonArray("clips").size()) {
            return "{\"em\":-3,\"msg\":\"no such clip\",\"s\":\"f\"}";
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("key", YoukuSite.md5(form.get("vid") + "|" + form.get("format") + "|" + form.get("filename"))
                .toUpperCase(Locale.US));
        reply.addProperty("level", "2");
        reply.addProperty("levelvalid", "1");
        reply.addProperty("s", "o");
        return reply.toString();
    }
}
