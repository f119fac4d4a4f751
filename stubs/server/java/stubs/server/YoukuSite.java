package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Youku (v.youku.com, k.youku.com): the episode page, the play list with its ep
 * (RC4 + Base64), seed-shuffled stream file ids and per-stream segments, and the per-segment
 * getFlvPath reply, all computed from stubs/server/data/youku/videos.json for videos X101..X106.
 */
final class YoukuSite implements HttpHandler {

    private static final String[] TYPES = { "flv", "mp4", "hd2", "hd3" };
    private static final Pattern PAGE = Pattern.compile("^/v_show/id_X(\\d+)\\.html$");
    private static final Pattern PLAY_LIST = Pattern.compile("^/player/getPlayList/VideoIDS/X(\\d+)/.*");
    private static final Pattern FLV_PATH = Pattern
            .compile("^/player/getFlvPath/sid/([^/]+)_00/st/(\\w+)/fileid/(\\w+)$");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = StubServer.host(exchange);
        String path = exchange.getRequestURI().getPath();
        Matcher m;
        if (host.equals("v.youku.com") && (m = PAGE.matcher(path)).matches() && known(m.group(1))) {
            int n = Integer.parseInt(m.group(1));
            String title = String.format(Locale.US, data().get("title").getAsString(), n);
            StubServer.send(exchange, 200, "text/html", "<html><head><title>" + title
                    + "</title></head><body><div id=\"player\" data-vid=\"X" + n + "\"></div></body></html>");
        } else if (host.equals("v.youku.com") && (m = PLAY_LIST.matcher(path)).matches() && known(m.group(1))) {
            StubServer.send(exchange, 200, "application/json", playList(Integer.parseInt(m.group(1))));
        } else if (host.equals("k.youku.com") && (m = FLV_PATH.matcher(path)).matches()) {
            String server = segmentUrl(m.group(1), m.group(2), m.group(3), StubServer.query(exchange));
            if (server == null) {
                StubServer.send(exchange, 403, "text/plain", "bad segment request");
            } else {
                JsonArray reply = new JsonArray();
                JsonObject obj = new JsonObject();
                obj.addProperty("server", server);
                reply.add(obj);
                // the reply carries a trailing newline
                StubServer.send(exchange, 200, "application/json", reply.toString() + "\n");
            }
        } else {
            StubServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    private static boolean known(String n) {
        int i = Integer.parseInt(n);
        // Only videos 101 to 106 are known here, while v.youku.com serves many more.
        return i >= 101 && i <= 106;
    }

    private static JsonObject data() {
        return new Gson().fromJson(StubServer.data("youku/videos.json"), JsonObject.class);
    }

    private static String sid(JsonObject data, int n) {
        return data.get("sid").getAsString() + n;
    }

    private static String token(int n) {
        return md5("token" + n).substring(0, 4);
    }

    /** The file id of a whole stream; chars 8-9 hold the segment number in the per-segment id. */
    private static String fileId(int n, int type) {
        return String.format(Locale.US, "%08X", n * 16 + type) + "00" + md5(TYPES[type] + n).substring(0, 30)
                .toUpperCase(Locale.US);
    }

    private static String segmentFileId(String fileId, int no) {
        return fileId.substring(0, 8) + String.format(Locale.US, "%02X", no) + fileId.substring(10);
    }

    private static String segmentKey(JsonObject stream, String segmentFileId) {
        boolean empty = stream.has("emptyK") && stream.get("emptyK").getAsBoolean();
        return empty ? "" : md5(segmentFileId).substring(0, 24);
    }

    private static String fileKey(JsonObject data) {
        long key1 = Long.parseLong(data.get("key1").getAsString(), 16);
        return data.get("key2").getAsString() + Integer.toHexString((int) (key1 ^ 0xffffffffa55aa5a5L));
    }

    /** The alphabet shuffled by the seed, as the player unshuffles it. */
    private static String mixed(long seed) {
        StringBuilder source = new StringBuilder("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ/\\:._-1234567890");
        StringBuilder mixed = new StringBuilder();
        while (source.length() > 0) {
            seed = (seed * 211 + 30031) % 65536;
            int index = (int) (seed * source.length() / 65536);
            mixed.append(source.charAt(index));
            source.deleteCharAt(index);
        }
        return mixed.toString();
    }

    private static String encodeFileId(String fileId, long seed) {
        String mixed = mixed(seed);
        StringBuilder out = new StringBuilder();
        for (char c : fileId.toCharArray()) {
            out.append(mixed.indexOf(c)).append('*');
        }
        return out.toString();
    }

    private static String playList(int n) {
        JsonObject data = data();
        long seed = data.get("seed").getAsLong();
        JsonObject streams = data.getAsJsonObject("streams");

        JsonObject d = new JsonObject();
        d.addProperty("title", String.format(Locale.US, data.get("title").getAsString(), n));
        d.addProperty("ep", Base64.getEncoder().encodeToString(
                rc4("becaf9be", (sid(data, n) + "_" + token(n)).getBytes(StandardCharsets.ISO_8859_1))));
        d.addProperty("key1", data.get("key1").getAsString());
        d.addProperty("key2", data.get("key2").getAsString());
        d.addProperty("ip", data.get("ip").getAsLong());
        d.addProperty("seed", seed);
        d.addProperty("error_code", 0);
        JsonArray types = new JsonArray();
        JsonObject fileIds = new JsonObject();
        JsonObject streamIds = new JsonObject();
        JsonObject sizes = new JsonObject();
        JsonObject segs = new JsonObject();
        long total = 0;
        for (int t = 0; t < TYPES.length; t++) {
            JsonObject stream = streams.getAsJsonObject(TYPES[t]);
            JsonArray seconds = stream.getAsJsonArray("seconds");
            String fileId = fileId(n, t);
            types.add(TYPES[t]);
            fileIds.addProperty(TYPES[t], encodeFileId(fileId, seed));
            streamIds.addProperty(TYPES[t], String.valueOf(n * 1000 + t));
            JsonArray list = new JsonArray();
            long size = 0;
            long duration = 0;
            for (int i = 0; i < seconds.size(); i++) {
                long secs = seconds.get(i).getAsLong();
                long bytes = secs * stream.get("bitrate").getAsLong();
                JsonObject seg = new JsonObject();
                seg.addProperty("no", String.valueOf(i));
                seg.addProperty("seconds", String.valueOf(secs));
                seg.addProperty("size", String.valueOf(bytes));
                seg.addProperty("k", segmentKey(stream, segmentFileId(fileId, i)));
                seg.addProperty("k2", md5("k2" + fileId + i).substring(0, 8));
                list.add(seg);
                size += bytes;
                duration += secs;
            }
            segs.add(TYPES[t], list);
            sizes.addProperty(TYPES[t], String.valueOf(size));
            total = Math.max(total, duration);
        }
        d.addProperty("seconds", String.valueOf(total));
        d.add("streamtypes", types);
        d.add("streamfileids", fileIds);
        d.add("stream_ids", streamIds);
        d.add("streamsizes", sizes);
        d.add("segs", segs);

        JsonObject reply = new JsonObject();
        JsonArray list = new JsonArray();
        list.add(d);
        reply.add("data", list);
        return reply.toString();
    }

    /**
     * Checks the segment file id, the stream tag, K and the ep (RC4 + Base64 of
     * "sid_fileid_token_0_" plus four chars of an md5) against the play list; null when any is off.
     */
    private static String segmentUrl(String sid, String st, String segmentFileId, Map<String, String> query) {
        if (segmentFileId.length() != 40) {
            return null;
        }
        long head = Long.parseLong(segmentFileId.substring(0, 8), 16);
        int n = (int) (head / 16);
        int type = (int) (head % 16);
        int no = Integer.parseInt(segmentFileId.substring(8, 10), 16);
        if (n < 101 || n > 106 || type >= TYPES.length) {
            return null;
        }
        JsonObject data = data();
        JsonObject stream = data.getAsJsonObject("streams").getAsJsonObject(TYPES[type]);
        if (no >= stream.getAsJsonArray("seconds").size()
                || !segmentFileId.equals(segmentFileId(fileId(n, type), no))
                || !sid.equals(sid(data, n)) || !st.equals(TYPES[type].equals("mp4") ? "mp4" : "flv")) {
            return null;
        }
        String k = segmentKey(stream, segmentFileId);
        if (!(k.isEmpty() ? fileKey(data) : k).equals(query.get("K")) || !token(n).equals(query.get("token"))) {
            return null;
        }
        String plain = sid + "_" + segmentFileId + "_" + token(n) + "_0";
        plain += "_" + md5(plain + "_kservice").substring(0, 4);
        String ep;
        try {
            ep = new String(rc4("bf7e5f01", Base64.getDecoder().decode(query.get("ep"))), StandardCharsets.ISO_8859_1);
        } catch (RuntimeException e) {
            return null;
        }
        if (!plain.equals(ep)) {
            return null;
        }
        // Every segment leads to cdn.video.example, a host this server answers itself, rather than
        // to Youku's own media servers.
        return "http://cdn.video.example/media/youku/" + n + "/" + stream.get("q").getAsInt() + "/" + no + ".mp4";
    }

    private static byte[] rc4(String key, byte[] data) {
        int[] box = new int[256];
        for (int i = 0; i < 256; i++) {
            box[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + box[i] + key.charAt(i % key.length())) % 256;
            int t = box[i];
            box[i] = box[j];
            box[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) % 256;
            j = (j + box[i]) % 256;
            int t = box[i];
            box[i] = box[j];
            box[j] = t;
            out[k] = (byte) (data[k] ^ box[(box[i] + box[j]) % 256]);
        }
        return out;
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format(Locale.US, "%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
