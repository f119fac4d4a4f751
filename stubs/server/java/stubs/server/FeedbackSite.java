package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the feedback form at app.example/help/save.php (the app's FeedbackFragment):
 * keeps every posted form in memory and answers that it was saved, or, while it is set down,
 * answers 503 and keeps nothing.
 */
public final class FeedbackSite implements HttpHandler {

    private static final List<Map<String, String>> FEEDBACK = new ArrayList<Map<String, String>>();

    /** The fields of every feedback posted so far, oldest first. */
    public static synchronized List<Map<String, String>> feedback() {
        return new ArrayList<Map<String, String>>(FEEDBACK);
    }

    private static volatile boolean down;

    /** While down, every post is answered 503 Service Unavailable. */
    public static void setDown(boolean isDown) {
        down = isDown;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/help/save.php")) {
            StubServer.send(exchange, 404, "text/plain", "not found");
        } else if (!exchange.getRequestMethod().equals("POST")) {
            StubServer.send(exchange, 405, "text/plain", "POST only");
        } else if (down) {
            StubServer.body(exchange);
            StubServer.send(exchange, 503, "text/plain", "service unavailable");
        } else {
            Map<String, String> form = StubServer.parseForm(StubServer.body(exchange));
            synchronized (FeedbackSite.class) {
                FEEDBACK.add(form);
            }
            StubServer.send(exchange, 200, "text/plain", "ok");
        }
    }
}
