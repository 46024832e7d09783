package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stand-in for the app's backend at https://api.example, written from the app's calls (app/api/ApiUrls, RestClient,
 * the response parsers and their callers). It serves every endpoint the app calls over HTTPS with the JDK's
 * HttpsServer, keeps members, answers and uploads in memory, and loads its data afresh from stubs/server/data at each
 * start. Success is always 200 with JSON; every other status carries Content-Type application/json and
 * {"message": ...}, which the app shows. Run alone: java -cp <org.json jar>:<classes> apiserver.ApiServer
 * target/api-example.p12 changeit [port].
 */
public final class ApiServer {
    private final HttpsServer server;
    private final Accounts accounts;
    private final Surveys surveys;
    private final JSONObject pages;
    private final List<Route> routes = new ArrayList<>();
    private volatile boolean metaRefused;
    private volatile boolean uploadsRefused;

    /** One endpoint: methods it answers, its path pattern (groups become path parameters) and the handler. */
    private static final class Route {
        final String methods;
        final Pattern path;
        final Function<Req, Object> handler;

        Route(String methods, String path, Function<Req, Object> handler) {
            this.methods = methods;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    /** A reply that is not JSON: an HTML page or an image. */
    private static final class Raw {
        final String contentType;
        final byte[] bytes;

        Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private ApiServer(HttpsServer server, File dataDir) {
        this.server = server;
        this.accounts = new Accounts(dataDir);
        this.surveys = new Surveys(dataDir, accounts);
        this.pages = Json.read(new File(dataDir, "pages.json"));
        accounts.start(surveys);
        String id = "([^/]+)";
        route("GET", "/v1/user/meta", r -> {
            Req.require(!metaRefused, 503, "The reference data is not available right now");
            return Json.copy(accounts.meta);
        });
        route("GET", "/api/consent/v1/user/meta", r -> Json.copy(accounts.consentMeta));
        route("PUT", "/api/user/v2", accounts::register);
        route("POST PUT", "/user/authenticate", accounts::login);
        route("POST", "/user/password/reset", accounts::resetPassword);
        route("GET", "/api/user/v2/" + id, accounts::userDocument);
        route("POST", "/api/user/phone/v2/verification", accounts::sendCode);
        route("PUT", "/api/user/phone/v2/verify", accounts::verify);
        route("POST", "/api/user/phone/v2/verify", r -> surveys.answer(r, null));
        route("POST", "/api/consent/v1/user/" + id + "/parental", accounts::parentalConsent);
        route("POST", "/user/" + id + "/location", accounts::location);
        route("POST", "/user/" + id + "/registration", accounts::pushRegistration);
        route("GET", "/user/" + id + "/stats", surveys::stats);
        route("PUT POST", "/user/demographics", accounts::demographics);
        route("GET", "/api/v1/example/jaltalio", surveys::example);
        route("POST", "/api/v3/jaltalio/" + id + "/response", r -> surveys.answer(r, r.param(0)));
        route("POST", "/api/v3/jaltalio/" + id + "/response/" + id + "/question/current/photoURL", surveys::photoUrl);
        route("PUT", "/upload/([0-9a-f]+\\.jpg)", r -> {
            Req.require(!uploadsRefused, 503, "The photo store is not available right now");
            return surveys.upload(r);
        });
        route("GET", "/upload/([0-9a-f]+\\.jpg)", r -> new Raw("image/jpeg", surveys.uploaded(r.param(0))));
        route("GET", "/api/v1/user/" + id + "/jaltalio/" + id + "/results", surveys::results);
        route("POST", "/api/v2/jaltalio/" + id + "/report", surveys::report);
        route("POST PUT", "/api/v3/jaltalio/" + id + "/opt-out", surveys::optOut);
        route("POST", "/v1/user/" + id + "/(askverts)/" + id + "/archive", surveys::archive);
        route("POST", "/user/" + id + "/(freeverts)/" + id + "/archive", surveys::archive);
        route("GET POST", "/api/v1/user/" + id + "/freeNotifications", accounts::freeNotifications);
        route("POST", "/api/v1/user/" + id + "/messages/" + id + "/(read|archive)", surveys::messageFlag);
        route("POST", "/api/v1/user/" + id + "/extraCredit/" + id + "/read", surveys::extraCreditRead);
        route("GET", "/api/v3/user/" + id + "/activity", surveys::activity);
        route("GET", "/(contact-us|faq|mobile/terms|mobile/privacy)", this::page);
        route("GET", "/media/([A-Za-z0-9_-]+)\\.png", r -> new Raw("image/png", picture(r.param(0))));
        // Audio prompts: the clip that data/items.json names, a file of the data folder.
        route("GET", "/media/([A-Za-z0-9_-]+\\.wav)", r -> new Raw("audio/wav", clip(r.param(0))));
        // Video prompts: a two-second HLS stream (VOD playlist, one segment) whose only track is a WebVTT caption; the
        // host has no video decoder, and with this track ExoPlayer still plays the stream through to its end.
        route("GET", "/media/([A-Za-z0-9_-]+)/(index|preview)\\.m3u8", r -> new Raw("application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:2.0,\n0.vtt\n#EXT-X-ENDLIST\n"
                        .getBytes(StandardCharsets.UTF_8)));
        route("GET", "/media/([A-Za-z0-9_-]+)/0\\.vtt", r -> new Raw("text/vtt",
                ("WEBVTT\n\n00:00:00.000 --> 00:00:02.000\n" + r.param(0) + "\n").getBytes(StandardCharsets.UTF_8)));
    }

    private void route(String methods, String path, Function<Req, Object> handler) {
        routes.add(new Route(methods, path, handler));
    }

    /**
     * Starts the server on port of the address that api.example resolves to (the test JVM's hosts file sends it to
     * this machine, 127.0.0.1), with the key pair in the PKCS12 key store, and loads the data files from
     * ${basedir}/stubs/server/data (system property basedir, else the working directory).
     */
    public static ApiServer start(File keyStoreP12, String password, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreP12)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the JVM's providers; SunJSSE's first engine then fails its static
        // init on Conscrypt's EC parameters. Make that first engine with Conscrypt briefly removed.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            Security.removeProvider("Conscrypt");
        }
        try {
            ssl.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ApiServer api = new ApiServer(https, dataDir());
        https.createContext("/", api::handle);
        https.start();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    /** The data folder: stubs/server/data under the system property basedir, else under the working directory. */
    public static File dataDir() {
        return new File(System.getProperty("basedir", System.getProperty("user.dir")), "stubs/server/data");
    }

    /** For tests: while set, the config (/v1/user/meta) is refused with 503, as by a server that is down. */
    public void refuseMeta(boolean refuse) {
        metaRefused = refuse;
    }

    /** For tests: while set, photo uploads (PUT /upload/...) are refused with 503, as by a store that is down. */
    public void refuseUploads(boolean refuse) {
        uploadsRefused = refuse;
    }

    // ---- state for tests (copies; changing them does not change the server) -------------------------------------

    /**
     * A member's record, found by id, email or phone: contact, password, authTokens, phoneVerified,
     * verificationCode (the last code sent, while unverified), parentalConsent, pushTokens, locations,
     * freeNotifications, passwordResets, per-item slots under "items" (state, progress, responseId, hidden, archived,
     * reports) and, added here, "itemStates" (item id to its current state for this member). Null when unknown.
     */
    public synchronized JSONObject user(String idEmailOrPhone) {
        JSONObject user = accounts.users.get(idEmailOrPhone);
        user = user != null ? user : accounts.findByLogin(idEmailOrPhone);
        return user == null ? null : Json.put(Json.copy(user), "itemStates", surveys.states(user));
    }

    /** Every recorded answer to an item, from all members, in the order received (seeded answers first). */
    public synchronized JSONArray answers(String jaltalioId) {
        return new JSONArray(surveys.answersTo(jaltalioId, -1, null));
    }

    /** An item as defined in data/items.json, or null. */
    public synchronized JSONObject item(String jaltalioId) {
        return surveys.itemDefinition(jaltalioId);
    }

    /** The photo uploaded to an address this server issued (the full URL or its last segment), or null. */
    public synchronized byte[] upload(String urlOrName) {
        return surveys.uploads.get(urlOrName.substring(urlOrName.lastIndexOf('/') + 1));
    }

    /** Everything at once: {"users": [...], "answers": [...], "uploads": [names], "devices": {push id: locations}}. */
    public synchronized JSONObject state() {
        JSONArray users = new JSONArray();
        for (String id : accounts.users.keySet()) {
            users.put(user(id));
        }
        return Json.o("users", users, "answers", Json.copy(surveys.answers),
                "uploads", new JSONArray(surveys.uploads.keySet()), "devices", Json.copy(accounts.devices));
    }

    // ---- HTTP ------------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] raw;
            try (InputStream in = exchange.getRequestBody()) {
                raw = in.readAllBytes();                        // the whole (chunked) body before any reply
            }
            Object result;
            int status = 200;
            try {
                synchronized (this) {
                    result = dispatch(exchange, raw);
                }
            } catch (Req.Failure failure) {
                status = failure.status;
                result = Accounts.message(failure.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                result = Accounts.message("Server error: " + e);
            }
            Raw body = result instanceof Raw ? (Raw) result
                    : new Raw("application/json", result.toString().getBytes(StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", body.contentType);
            exchange.sendResponseHeaders(status, body.bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private Object dispatch(HttpExchange exchange, byte[] raw) {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if ((" " + route.methods + " ").contains(" " + method + " ")) {
                String[] params = new String[m.groupCount()];
                for (int i = 0; i < params.length; i++) {
                    params[i] = m.group(i + 1);
                }
                return route.handler.apply(new Req(exchange, params, raw));
            }
        }
        throw pathKnown ? new Req.Failure(405, method + " is not allowed on " + path)
                : new Req.Failure(404, "Nothing at " + path);
    }

    /** The web pages the app opens in a WebView, from data/pages.json. */
    private Object page(Req r) {
        JSONObject page = Json.obj(pages, r.param(0));
        String title = page.optString("title");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + page.optString("html") + "</body></html>";
        return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A small picture for the image prompts and image choices: a gradient whose colour follows the name. */
    private static byte[] picture(String name) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        float hue = (name.hashCode() & 0xffff) / 65535f;
        for (int y = 0; y < image.getHeight(); y++) {
            int rgb = Color.HSBtoRGB(hue, 0.6f, 0.4f + 0.6f * y / image.getHeight());
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A file of the data folder, or 404. */
    private static byte[] clip(String name) {
        File file = new File(dataDir(), name);
        Req.require(file.isFile(), 404, "Nothing at /media/" + name);
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the server alone: arguments key store, password and port (default 443). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        start(new File(args[0]), args[1], port);
        System.out.println("ApiServer listening on https://api.example:" + port + " with data from " + dataDir());
    }
}
