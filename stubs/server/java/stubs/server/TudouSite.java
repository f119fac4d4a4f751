package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Tudou (www.tudou.com): the album play pages tN.html (N = 101..106), built from
 * stubs/server/data/tudou/page.html; each names the Youku video code XN that YoukuSite serves.
 */
final class TudouSite implements HttpHandler {

    private static final Pattern PAGE = Pattern.compile("^/albumplay/t(\\d+)\\.html$");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher m = PAGE.matcher(exchange.getRequestURI().getPath());
        if (m.matches()) {
            int n = Integer.parseInt(m.group(1));
            // Only albums 101 to 106 exist here, unlike the real site.
            if (n >= 101 && n <= 106) {
                String page = StubServer.data("tudou/page.html").replace("%N%", String.valueOf(n));
                StubServer.send(exchange, 200, "text/html", page);
                return;
            }
        }
        StubServer.send(exchange, 404, "text/plain", "not found");
    }
}
