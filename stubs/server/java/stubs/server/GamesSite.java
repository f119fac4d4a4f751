package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the game recommendation page games.example/mobile/mpg/ (the app's
 * GameRecommendFragment WebView): the page in stubs/server/data/backend/games.html.
 */
final class GamesSite implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/mobile/mpg/")) {
            StubServer.send(exchange, 200, "text/html", StubServer.data("backend/games.html"));
        } else {
            StubServer.send(exchange, 404, "text/plain", "not found");
        }
    }
}
