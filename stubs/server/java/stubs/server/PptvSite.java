package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for pptv.com: the episode pages (v.pptv.com/show/pN.html), the player script of
 * player.aplus.pptv.com/jsplayer/pid/&lt;pid&gt;.js naming the play host ("ph", the same host here)
 * and its webplay3 XML: streams by ft (vip ones too), per stream the media host, server time and
 * key, and the segments. Built from stubs/server/data/pptv/video.json.
 */
final class PptvSite implements HttpHandler {

    private static final Pattern PAGE = Pattern.compile("^/show/p(\\d+)\\.html$");
    private static final Pattern PLAY = Pattern.compile("^/webplay3-0-(\\d+)\\.xml$");

    static final class Stream {
        int ft;
        int vip;
    }

    static final class Segment {
        double dur;
        long fs;
        long hl;
    }

    static final class Video {
        long pid;
        long vidBase;
        long dur;
        Stream[] streams;
        Segment[] segments;
    }

    private final Video video = new Gson().fromJson(StubServer.data("pptv/video.json"), Video.class);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StubServer.query(exchange);
        Matcher m;
        if (StubServer.host(exchange).equals("v.pptv.com")) {
            m = PAGE.matcher(path);
            long n = m.matches() ? LetvSite.episode(Long.parseLong(m.group(1))) : -1;
            if (n < 0) {
                StubServer.send(exchange, 404, "text/plain", "not found");
                return;
            }
            StubServer.send(exchange, 200, "text/html", "<html><head><script>var webcfg = {\"id\":" + n + ",\"vid\":"
                    + (video.vidBase + n) + ",\"title\":\"p" + n + "\"};</script>\n<script src=\"http://player.aplus.pptv.com/jsplayer/pid/"
                    + video.pid + ".js\"></script></head></html>");
        } else if (path.equals("/jsplayer/pid/" + video.pid + ".js")) {
            StubServer.send(exchange, 200, "application/javascript",
                    "var playercfg = {\"pid\":" + video.pid + ",\"ph\":[\"player.aplus.pptv.com\"],\"fmt\":\"mp4\"};\n");
        } else if ((m = PLAY.matcher(path)).matches() && String.valueOf(video.pid).equals(q.get("pid"))
                && LetvSite.episode(Long.parseLong(m.group(1)) - video.vidBase) > 0) {
            StubServer.send(exchange, 200, "text/xml", play(Long.parseLong(m.group(1))));
        } else {
            StubServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    private static String rid(long vid, int ft) {
        return vid + "_" + ft + ".mp4";
    }

    private String play(long vid) {
        long n = vid - video.vidBase;
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy 'UTC'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n<channel id=\"" + vid
                + "\" dur=\"" + video.dur + "\">\n<file>\n");
        for (Stream s : video.streams) {
            xml.append("<item rid=\"").append(rid(vid, s.ft)).append("\" ft=\"").append(s.ft).append("\" vip=\"").append(s.vip)
                    .append("\"/>\n");
        }
        xml.append("</file>\n</channel>\n");
        for (Stream s : video.streams) {
            xml.append("<dt ft=\"").append(s.ft).append("\"><sh>cdn.video.example/media/pptv/").append(n).append('/').append(s.ft + 1)
                    .append("</sh><st>").append(now).append("</st><bwt>0</bwt><key>")
                    .append(YoukuSite.md5(rid(vid, s.ft) + now).substring(0, 16)).append("</key></dt>\n");
        }
        for (Stream s : video.streams) {
            xml.append("<dragdata ft=\"").append(s.ft).append("\">");
            long offset = 0;
            for (int i = 0; i < video.segments.length; i++) {
                Segment g = video.segments[i];
                xml.append("<sgm no=\"").append(i).append("\" hl=\"").append(g.hl).append("\" dur=\"").append(g.dur)
                        .append("\" fs=\"").append(g.fs * (s.ft + 1)).append("\" os=\"").append(offset).append("\"/>");
                offset += g.fs * (s.ft + 1);
            }
            xml.append("</dragdata>\n");
        }
        return xml.append("</root>\n").toString();
    }
}
