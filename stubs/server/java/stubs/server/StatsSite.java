package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the statistics host androidphone.stat.example (the app's Reporter): answers every
 * report with 304, the only status the app counts as delivered.
 */
public final class StatsSite implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(304, -1);
    }
}
