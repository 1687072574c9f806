/*
 * Stand-in for the app's outside services, run on loopback: the Firebase Realtime Database REST
 * API (Rtdb), Firebase Auth's identitytoolkit and Google OAuth 2.0 (Accounts) and Google Drive v3
 * (DriveFiles), Meta's WhatsApp Cloud API (WhatsAppCloud), and the public host the face models are
 * downloaded from (/models/{name}, files of a folder). One HTTP server on one port; this file holds
 * the start-up, the settings, the routing and the state that is kept in one JSON file.
 *
 * Settings (system property / environment variable, default):
 *   stub.port   / STUB_PORT     9399            (0 = any free port)
 *   stub.data   / STUB_DATA     stub-data.json  (in the working directory)
 *   stub.apiKey / STUB_API_KEY  stub-api-key    (the Firebase Web API key identitytoolkit takes)
 *   stub.models / STUB_MODELS   target/face-models (the folder /models/ serves; stubs/models makes it)
 */
package stubbackend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class StubBackend {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path dataFile;
    private final String apiKey;
    private final Path modelsDir;
    /** {"db": database root, "secret": token key, "accounts": by email, "drive": files by id}. */
    final JsonObject state;
    final Rtdb rtdb;
    final Accounts accounts;
    final DriveFiles drive;
    final WhatsAppCloud whatsApp;

    private StubBackend(int port, Path dataFile, String apiKey) throws IOException {
        this.dataFile = dataFile;
        this.apiKey = apiKey;
        this.modelsDir = Path.of(setting("stub.models", "STUB_MODELS", "target/face-models"));
        this.state = Files.exists(dataFile)
                ? JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject()
                : new JsonObject();
        if (!state.has("secret")) {
            byte[] secret = new byte[32];
            RANDOM.nextBytes(secret);
            state.addProperty("secret", Base64.getEncoder().encodeToString(secret));
        }
        for (String part : new String[]{"db", "accounts", "drive"}) {
            if (!state.has(part) || !state.get(part).isJsonObject()) state.add(part, new JsonObject());
        }
        this.accounts = new Accounts(this);
        this.rtdb = new Rtdb(this);
        this.drive = new DriveFiles(this);
        this.whatsApp = new WhatsAppCloud(this);
        // The server binds only to the loopback address, so unlike the hosted services it imitates
        // it cannot be reached from another machine or a phone on the network.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(setting("stub.port", "STUB_PORT", "9399"));
        Path data = Path.of(setting("stub.data", "STUB_DATA", "stub-data.json"));
        StubBackend backend = start(port, data);
        System.out.println("Stand-in backend at " + backend.baseUrl()
                + " (data " + data.toAbsolutePath() + ", API key " + backend.apiKey() + ")");
    }

    /** Starts a server on loopback; port 0 takes a free port. The API key comes from stub.apiKey. */
    public static StubBackend start(int port, Path dataFile) throws IOException {
        StubBackend backend = new StubBackend(port, dataFile, setting("stub.apiKey", "STUB_API_KEY", "stub-api-key"));
        backend.server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String apiKey() {
        return apiKey;
    }

    /** The WhatsApp business phone number id and its access token. */
    public String whatsAppPhoneNumberId() {
        return whatsApp.phoneNumberId();
    }

    public String whatsAppAccessToken() {
        return whatsApp.accessToken();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    static String setting(String property, String env, String fallback) {
        String value = System.getProperty(property);
        if (value == null || value.isBlank()) value = System.getenv(env);
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /** Writes the whole state; the caller holds the lock. */
    void save() {
        try {
            Path parent = dataFile.toAbsolutePath().getParent();
            Files.createDirectories(parent);
            Path tmp = Files.createTempFile(parent, "stub-data", ".tmp");
            Files.writeString(tmp, GSON.toJson(state));
            Files.move(tmp, dataFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + dataFile, e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            String path = call.path;
            // One request at a time touches the state.
            synchronized (this) {
                // Every service shares one host and is chosen by path alone, so any path ending in
                // .json goes to the database whatever its prefix, unlike Firebase, where the
                // Realtime Database has a host of its own; requests are also served strictly one
                // at a time under this lock.
                if (path.endsWith(".json")) {
                    reply = rtdb.handle(call);
                } else if (path.startsWith("/identitytoolkit/v1/")) {
                    reply = accounts.identityToolkit(call, apiKey);
                } else if (path.startsWith("/oauth/")) {
                    reply = accounts.oauth(call);
                } else if (path.startsWith("/drive/v3/") || path.startsWith("/upload/drive/v3/")
                        || path.equals("/uc") || path.startsWith("/d/")) {
                    reply = drive.handle(call);
                } else if (path.startsWith("/models/") && call.method.equals("GET")) {
                    reply = model(path.substring("/models/".length()));
                } else if (path.matches("/v\\d+\\.\\d+/.+")) {
                    reply = whatsApp.handle(call);
                } else {
                    reply = Reply.json(404, "{\"error\": \"Not found\"}");
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Any runtime failure turns into a 500 whose body names only the exception class, not
            // the error shape that Firebase, Google or Meta would return for that service.
            reply = Reply.json(500, "{\"error\": \"" + e.getClass().getSimpleName() + "\"}");
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        if (reply.contentType != null) exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** A file of the models folder, as the public model host serves it. */
    private Reply model(String name) throws IOException {
        Path file = modelsDir.resolve(name).normalize();
        if (name.isEmpty() || name.contains("/") || !file.startsWith(modelsDir.normalize()) || !Files.isRegularFile(file)) {
            return Reply.json(404, "{\"error\": \"Not found\"}");
        }
        return new Reply(200, "application/octet-stream", Files.readAllBytes(file));
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return out;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.putIfAbsent(key, value);
        }
        return out;
    }

    /** One request: the decoded path and query, the headers and the (un-gzipped) body. */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;
        /** scheme://host:port as the client addressed this server. */
        final String origin;

        Call(HttpExchange exchange) throws IOException {
            this.method = exchange.getRequestMethod().toUpperCase();
            this.path = exchange.getRequestURI().getPath();
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
            this.headers = exchange.getRequestHeaders();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(headers.getFirst("Content-Encoding"))) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                    raw = in.readAllBytes();
                }
            }
            this.body = raw;
            String host = headers.getFirst("Host");
            // The origin always starts with http because this server speaks plain HTTP only, while
            // the real services are reached over HTTPS.
            this.origin = "http://" + (host == null ? "127.0.0.1:" + exchange.getLocalAddress().getPort() : host);
        }

        String param(String name) {
            return query.get(name);
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, JsonElement json) {
            return json(status, GSON.toJson(json));
        }

        static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Reply redirect(String location) {
            return new Reply(302, null, new byte[0]).header("Location", location);
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
