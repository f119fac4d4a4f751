package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Kankan movie site (alnolia.com): the gb2312 movie pages
 * (movie.alnolia.com/movie/N.shtml?subid=N) with G_MOVIE_DATA and the page's own G_SUBMOVIE_DATA,
 * and the per-subid data scripts of api.movie.alnolia.com/vodjs/subdata/. Movie N has one part per
 * entry of stubs/server/data/kankan/movie.json: part 0 is subid N, part k is subid N*10+k.
 */
final class KankanSite implements HttpHandler {

    private static final Pattern PAGE = Pattern.compile("^/movie/(\\d+)\\.shtml$");
    private static final Pattern SUBDATA = Pattern.compile("^/vodjs/subdata/(\\d+)/(\\d+)/(\\d+)\\.js$");
    private static final Charset GB2312 = Charset.forName("GB2312");

    static final class Part {
        String name;
        long length;
        long[] length_r;
    }

    static final class Movie {
        Part[] parts;
    }

    private final Movie movie = new Gson().fromJson(StubServer.data("kankan/movie.json"), Movie.class);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher m = PAGE.matcher(path);
        if (StubServer.host(exchange).equals("movie.alnolia.com") && m.matches()
                && LetvSite.episode(Long.parseLong(m.group(1))) > 0) {
            long n = Long.parseLong(m.group(1));
            StringBuilder subids = new StringBuilder(), names = new StringBuilder();
            for (int k = 0; k < movie.parts.length; k++) {
                subids.append(k == 0 ? "" : ",").append(subid(n, k));
                names.append(k == 0 ? "" : ",").append('"').append(movie.parts[k].name).append('"');
            }
            StubServer.send(exchange, 200, "text/html", "<html><head><script type=\"text/javascript\">\n"
                    + "var G_MOVIE_DATA = {movieid:" + n + ",subids:[" + subids + "],subnames:[" + names + "]};\n"
                    + "var G_SUBMOVIE_DATA = [" + submovie(n, 0) + "];\n</script></head></html>", GB2312);
            return;
        }
        m = SUBDATA.matcher(path);
        if (StubServer.host(exchange).equals("api.movie.alnolia.com") && m.matches()) {
            long n = LetvSite.episode(Long.parseLong(m.group(2)));
            long subid = Long.parseLong(m.group(3));
            for (int k = 0; n > 0 && Long.parseLong(m.group(1)) == n / 1000 && k < movie.parts.length; k++) {
                if (subid(n, k) == subid) {
                    StubServer.send(exchange, 200, "application/javascript",
                            "var submoviedata_" + subid + "=" + submovie(n, k) + ";\n");
                    return;
                }
            }
        }
        StubServer.send(exchange, 404, "text/plain", "not found");
    }

    private static long subid(long n, int k) {
        return k == 0 ? n : n * 10 + k;
    }

    /** Part k of movie n: one final media URL per quality 1..3. */
    private String submovie(long n, int k) {
        Part part = movie.parts[k];
        StringBuilder urls = new StringBuilder(), lengths = new StringBuilder();
        for (int q = 1; q <= part.length_r.length; q++) {
            urls.append(q == 1 ? "" : ",").append("\"http://cdn.video.example/media/kankan/").append(n).append('/').append(q)
                    .append('/').append(k).append(".mp4\"");
            lengths.append(q == 1 ? "" : ",").append(part.length_r[q - 1]);
        }
        return "{submovieid:" + subid(n, k) + ",length:" + part.length + ",surls:[" + urls + "],length_r:[" + lengths + "]}";
    }
}
