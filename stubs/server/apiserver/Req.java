package apiserver;

import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

/**
 * One request as the handlers see it: method, path parameters, headers and the body, read whole before any reply
 * (the app sends it chunked). A body that is not a JSON object is kept as raw bytes and reads as an empty object.
 */
final class Req {
    final HttpExchange exchange;
    final String method;
    final String path;
    final String[] params;
    final byte[] raw;
    final JSONObject body;

    Req(HttpExchange exchange, String[] params, byte[] raw) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
        this.params = params;
        this.raw = raw;
        JSONObject parsed = new JSONObject();
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            try {
                parsed = new JSONObject(text);
            } catch (Exception e) {
                throw new Failure(400, "The request body is not valid JSON");
            }
        }
        this.body = parsed;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String param(int i) {
        return params[i];
    }

    /** The scheme and host the client used, for links back to this server (e.g. https://api.example). */
    String origin() {
        String host = header("Host");
        return "https://" + (host == null || host.isEmpty() ? "api.example" : host);
    }

    /** Ends the request with the status and {"message": text} unless ok. */
    static void require(boolean ok, int status, String message) {
        if (!ok) {
            throw new Failure(status, message);
        }
    }

    /** A non-200 outcome: the server replies with this status and {"message": text}. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
