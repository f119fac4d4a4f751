package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-in for the two region lookups of the app's CountryDetector: geo.js.region.example
 * (/country/ip.js, a script "var kkarea = 1;" for mainland China, 0 elsewhere) and
 * ip.region.example (/tbl/get_status_xml.php, an XML status naming the country code). Both look
 * the caller's address up in stubs/server/data/backend/regions.txt.
 */
final class RegionSite implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = StubServer.host(exchange);
        String path = exchange.getRequestURI().getPath();
        String country = country(exchange.getRemoteAddress().getAddress());
        if (host.equals("geo.js.region.example") && path.equals("/country/ip.js")) {
            StubServer.send(exchange, 200, "application/javascript",
                    "var kkarea = " + ("cn".equals(country) ? 1 : 0) + ";");
        } else if (host.equals("ip.region.example") && path.equals("/tbl/get_status_xml.php")) {
            StubServer.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<status><ip value=\"" + exchange.getRemoteAddress().getAddress().getHostAddress()
                    + "\"/><country value=\"" + country + "\"/></status>");
        } else {
            StubServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    /** The country of the first range in regions.txt ("a.b.c.d/bits code") holding the address. */
    static String country(InetAddress address) {
        byte[] ip = address.getAddress();
        for (String line : StubServer.data("backend/regions.txt").split("\n")) {
            String[] range = line.trim().split("\\s+");
            if (line.startsWith("#") || range.length < 2 || ip.length != 4) {
                continue;
            }
            String[] net = range[0].split("/");
            int bits = Integer.parseInt(net[1]);
            String[] octets = net[0].split("\\.");
            long a = 0;
            long b = 0;
            for (int i = 0; i < 4; i++) {
                a = a << 8 | (ip[i] & 0xff);
                b = b << 8 | Integer.parseInt(octets[i]);
            }
            long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
            if ((a & mask) == (b & mask)) {
                return range[1];
            }
        }
        return "";
    }
}
