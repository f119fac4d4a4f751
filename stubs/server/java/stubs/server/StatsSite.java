package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the statistics host androidphone.stat.example (the app's Reporter): keeps each
 * report's parameters and answers 304, the only status the app counts as delivered.
 */
public final class StatsSite implements HttpHandler {

    private static final List<Map<String, String>> REPORTS = new ArrayList<Map<String, String>>();

    /** The parameters of every report received so far, oldest first. */
    public static synchronized List<Map<String, String>> reports() {
        return new ArrayList<Map<String, String>>(REPORTS);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        synchronized (StatsSite.class) {
            REPORTS.add(StubServer.query(exchange));
        }
        exchange.sendResponseHeaders(304, -1);
    }
}
