/*
 * Stand-in for Google Drive API v3 as the google-api-services-drive client calls it, with the
 * server root as the client's root URL: files.list (GET /drive/v3/files with q), files.create of a
 * folder (POST /drive/v3/files) and of a file with content (POST /upload/drive/v3/files with
 * uploadType=resumable, the client's default, or multipart), files.get (GET /drive/v3/files/{id},
 * alt=media for the bytes), and the download by id that the photo readers use without a token
 * (GET /uc?id={id}[&export=download] for drive.google.com, GET /d/{id} for lh3.googleusercontent.com).
 * Calls under /drive and /upload need "Authorization: Bearer <access token from the stand-in's
 * token endpoint>" with a Drive scope, and each account sees only its own files. Files and their
 * bytes (base64) live under "drive" in the stand-in's JSON file.
 */
package stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DriveFiles {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)");

    private final StubBackend backend;
    /** Resumable uploads begun and not yet complete, by upload_id. */
    private final Map<String, Upload> uploads = new HashMap<>();

    private record Upload(String owner, JsonObject metadata, String mediaType, ByteArrayOutputStream bytes) {
    }

    DriveFiles(StubBackend backend) {
        this.backend = backend;
    }

    StubBackend.Reply handle(StubBackend.Call call) {
        if (call.path.equals("/uc") && call.method.equals("GET")) return download(call.param("id"));
        if (call.path.startsWith("/d/") && call.method.equals("GET")) return download(call.path.substring(3));
        if (call.path.equals("/upload/drive/v3/files") && call.method.equals("PUT") && call.param("upload_id") != null) {
            return continueUpload(call);
        }
        String auth = call.header("Authorization");
        String user = backend.accounts.driveUser(auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null);
        if (user == null) return error(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED");
        if (user.isEmpty()) return error(403, "Request had insufficient authentication scopes.", "PERMISSION_DENIED");

        // Any pageSize, pageToken or orderBy parameter is ignored here, and every match comes back
        // in one reply with no nextPageToken. Drive pages its results and sorts them on request.
        if (call.path.equals("/drive/v3/files") && call.method.equals("GET")) return list(user, call.param("q"));
        if (call.path.equals("/drive/v3/files") && call.method.equals("POST")) {
            JsonObject metadata = metadata(call.text());
            return metadata == null ? error(400, "Invalid JSON payload received.", "INVALID_ARGUMENT")
                    : create(user, metadata, null, null);
        }
        if (call.path.equals("/upload/drive/v3/files") && call.method.equals("POST")) {
            String uploadType = call.query.getOrDefault("uploadType", "");
            if (uploadType.equals("multipart")) return multipart(user, call);
            if (uploadType.equals("resumable")) return beginUpload(user, call);
            return error(400, "Invalid uploadType: " + uploadType, "INVALID_ARGUMENT");
        }
        if (call.path.startsWith("/drive/v3/files/") && call.method.equals("GET")) {
            String id = call.path.substring("/drive/v3/files/".length());
            JsonObject file = files().getAsJsonObject(id);
            if (file == null || !file.get("owner").getAsString().equals(user)) return notFound(id);
            // Any fields parameter is ignored, so a file always comes back as kind, id, name and
            // mimeType only. Drive returns whatever fields the request asks for.
            return "media".equals(call.param("alt")) ? download(id) : StubBackend.Reply.json(200, resource(file));
        }
        return error(404, "Not Found", "NOT_FOUND");
    }

    private StubBackend.Reply list(String user, String q) {
        Predicate<JsonObject> match;
        try {
            // Only the terms the Query class takes are understood here; anything else, such as
            // contains or modifiedTime, gives 400. Drive accepts a much larger query grammar.
            match = q == null || q.isBlank() ? f -> true : new Query(q).parse();
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid Value", "INVALID_ARGUMENT");
        }
        JsonArray found = new JsonArray();
        for (Map.Entry<String, JsonElement> e : files().entrySet()) {
            JsonObject file = e.getValue().getAsJsonObject();
            if (file.get("owner").getAsString().equals(user) && match.test(file)) found.add(resource(file));
        }
        JsonObject out = new JsonObject();
        out.addProperty("kind", "drive#fileList");
        out.addProperty("incompleteSearch", false);
        out.add("files", found);
        return StubBackend.Reply.json(200, out);
    }

    private StubBackend.Reply create(String owner, JsonObject metadata, String mediaType, byte[] content) {
        // Without parents the file is stored with an empty parents list. Drive itself places such
        // a file in the account's My Drive root and lists that root folder as its parent, so a
        // "'root' in parents" query never matches it here.
        JsonArray parents = metadata.has("parents") ? metadata.getAsJsonArray("parents") : new JsonArray();
        for (JsonElement parent : parents) {
            JsonObject folder = files().getAsJsonObject(parent.getAsString());
            if (folder == null || !folder.get("owner").getAsString().equals(owner)
                    || !folder.get("mimeType").getAsString().equals(FOLDER)) {
                return notFound(parent.getAsString());
            }
        }
        StringBuilder id = new StringBuilder("1");
        for (int i = 0; i < 32; i++) id.append(ID_CHARS.charAt(StubBackend.RANDOM.nextInt(ID_CHARS.length())));
        JsonObject file = new JsonObject();
        file.addProperty("id", id.toString());
        file.addProperty("name", metadata.has("name") ? metadata.get("name").getAsString() : "Untitled");
        file.addProperty("mimeType", metadata.has("mimeType") ? metadata.get("mimeType").getAsString()
                : mediaType != null ? mediaType : "application/octet-stream");
        file.add("parents", parents);
        file.addProperty("trashed", false);
        file.addProperty("owner", owner);
        file.addProperty("createdTime", Instant.now().toString());
        if (content != null) {
            file.addProperty("size", String.valueOf(content.length));
            file.addProperty("content", Base64.getEncoder().encodeToString(content));
        }
        files().add(id.toString(), file);
        backend.save();
        return StubBackend.Reply.json(200, resource(file));
    }

    /** uploadType=multipart: a multipart/related body of the JSON metadata and then the media. */
    private StubBackend.Reply multipart(String owner, StubBackend.Call call) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(call.header("Content-Type")));
        if (!boundary.find()) return error(400, "Missing multipart boundary.", "INVALID_ARGUMENT");
        // ISO-8859-1 maps each byte to one char, so the media bytes come back unchanged.
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        List<String[]> parts = new ArrayList<>();
        int at = body.indexOf(delimiter);
        while (at >= 0 && !body.startsWith("--", at + delimiter.length())) {
            int start = body.indexOf("\r\n", at) + 2;
            int end = body.indexOf("\r\n" + delimiter, start);
            if (start < 2 || end < 0) break;
            String part = body.substring(start, end);
            int split = part.startsWith("\r\n") ? 0 : part.indexOf("\r\n\r\n");
            if (split < 0) break;
            parts.add(new String[]{part.substring(0, split), part.substring(split == 0 ? 2 : split + 4)});
            at = end + 2;
        }
        if (parts.size() != 2) return error(400, "A multipart upload needs metadata and media parts.", "INVALID_ARGUMENT");
        JsonObject metadata = metadata(new String(parts.get(0)[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        if (metadata == null) return error(400, "Invalid JSON payload received.", "INVALID_ARGUMENT");
        Matcher type = Pattern.compile("(?im)^content-type:\\s*(\\S+?)\\s*$").matcher(parts.get(1)[0]);
        return create(owner, metadata, type.find() ? type.group(1) : null, parts.get(1)[1].getBytes(StandardCharsets.ISO_8859_1));
    }

    /** uploadType=resumable: takes the metadata and answers the session URL the bytes go to. */
    private StubBackend.Reply beginUpload(String owner, StubBackend.Call call) {
        JsonObject metadata = call.body.length == 0 ? new JsonObject() : metadata(call.text());
        if (metadata == null) return error(400, "Invalid JSON payload received.", "INVALID_ARGUMENT");
        String uploadId = Accounts.randomString(32);
        uploads.put(uploadId, new Upload(owner, metadata, call.header("X-Upload-Content-Type"), new ByteArrayOutputStream()));
        return new StubBackend.Reply(200, null, new byte[0])
                .header("Location", call.origin + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
    }

    /** A PUT of bytes to a resumable session; 308 with the stored Range until the last byte comes. */
    private StubBackend.Reply continueUpload(StubBackend.Call call) {
        Upload upload = uploads.get(call.param("upload_id"));
        if (upload == null) return error(404, "No such upload session.", "NOT_FOUND");
        String range = call.header("Content-Range");
        long total;
        if (range == null) {
            upload.bytes.writeBytes(call.body);
            total = upload.bytes.size();
        } else {
            Matcher m = CONTENT_RANGE.matcher(range.trim());
            if (!m.matches()) return error(400, "Invalid Content-Range: " + range, "INVALID_ARGUMENT");
            // A chunk starting where the stored bytes end is taken; any other start is answered
            // with the stored range so the client resends from there.
            if (m.group(2) != null && Long.parseLong(m.group(2)) == upload.bytes.size()) upload.bytes.writeBytes(call.body);
            total = m.group(4).equals("*") ? -1 : Long.parseLong(m.group(4));
        }
        if (total >= 0 && upload.bytes.size() >= total) {
            uploads.remove(call.param("upload_id"));
            return create(upload.owner, upload.metadata, upload.mediaType, upload.bytes.toByteArray());
        }
        StubBackend.Reply incomplete = new StubBackend.Reply(308, null, new byte[0]);
        return upload.bytes.size() == 0 ? incomplete : incomplete.header("Range", "bytes=0-" + (upload.bytes.size() - 1));
    }

    /**
     * Any stored file is served by its id alone, with no check of owner or sharing. Drive serves a
     * file at these anonymous addresses only when its sharing settings allow it.
     */
    private StubBackend.Reply download(String id) {
        JsonObject file = id == null ? null : files().getAsJsonObject(id);
        if (file == null) return notFound(id);
        if (!file.has("content")) {
            return error(403, "Only files with binary content can be downloaded.", "PERMISSION_DENIED");
        }
        return new StubBackend.Reply(200, file.get("mimeType").getAsString(),
                Base64.getDecoder().decode(file.get("content").getAsString()));
    }

    private JsonObject files() {
        return backend.state.getAsJsonObject("drive");
    }

    private static JsonObject resource(JsonObject file) {
        JsonObject out = new JsonObject();
        out.addProperty("kind", "drive#file");
        for (String field : new String[]{"id", "name", "mimeType"}) out.add(field, file.get(field));
        return out;
    }

    private static JsonObject metadata(String text) {
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static StubBackend.Reply notFound(String id) {
        return error(404, "File not found: " + id + ".", "NOT_FOUND");
    }

    private static StubBackend.Reply error(int code, String message, String status) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.addProperty("status", status);
        JsonObject out = new JsonObject();
        out.add("error", error);
        return StubBackend.Reply.json(code, out);
    }

    /**
     * The q forms files.list takes here: name, mimeType (= or != a 'quoted' value),
     * trashed (= or != true/false) and 'id' in parents, joined by and / or, with parentheses.
     */
    private static final class Query {
        private final List<String> tokens = new ArrayList<>();
        private int next;

        Query(String q) {
            int i = 0;
            while (i < q.length()) {
                char c = q.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    // A quoted value keeps its leading quote as a marker; \' and \\ are escapes.
                    StringBuilder value = new StringBuilder("'");
                    i++;
                    while (i < q.length() && q.charAt(i) != '\'') {
                        if (q.charAt(i) == '\\' && i + 1 < q.length()) i++;
                        value.append(q.charAt(i++));
                    }
                    if (i++ >= q.length()) throw new IllegalArgumentException("Unclosed quote");
                    tokens.add(value.toString());
                } else if (c == '(' || c == ')' || c == '=') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (q.startsWith("!=", i)) {
                    tokens.add("!=");
                    i += 2;
                } else if (Character.isLetter(c)) {
                    int start = i;
                    while (i < q.length() && Character.isLetter(q.charAt(i))) i++;
                    tokens.add(q.substring(start, i));
                } else {
                    throw new IllegalArgumentException("Unexpected " + c);
                }
            }
        }

        Predicate<JsonObject> parse() {
            Predicate<JsonObject> p = or();
            if (next != tokens.size()) throw new IllegalArgumentException("Unexpected " + tokens.get(next));
            return p;
        }

        private Predicate<JsonObject> or() {
            Predicate<JsonObject> p = and();
            while (accept("or")) p = p.or(and());
            return p;
        }

        private Predicate<JsonObject> and() {
            Predicate<JsonObject> p = term();
            while (accept("and")) p = p.and(term());
            return p;
        }

        private Predicate<JsonObject> term() {
            if (accept("(")) {
                Predicate<JsonObject> p = or();
                expect(")");
                return p;
            }
            String first = take();
            if (first.startsWith("'")) {
                String parent = first.substring(1);
                expect("in");
                expect("parents");
                return f -> f.getAsJsonArray("parents").contains(new JsonPrimitive(parent));
            }
            String op = take();
            if (!op.equals("=") && !op.equals("!=")) throw new IllegalArgumentException("Unexpected " + op);
            String value = take();
            Predicate<JsonObject> p;
            if (first.equals("name") || first.equals("mimeType")) {
                if (!value.startsWith("'")) throw new IllegalArgumentException("Expected a quoted value");
                p = f -> f.get(first).getAsString().equals(value.substring(1));
            } else if (first.equals("trashed") && (value.equals("true") || value.equals("false"))) {
                p = f -> f.get("trashed").getAsBoolean() == Boolean.parseBoolean(value);
            } else {
                throw new IllegalArgumentException("Unsupported " + first);
            }
            return op.equals("=") ? p : p.negate();
        }

        private boolean accept(String token) {
            if (next < tokens.size() && tokens.get(next).equals(token)) {
                next++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) throw new IllegalArgumentException("Expected " + token);
        }

        private String take() {
            if (next >= tokens.size()) throw new IllegalArgumentException("Unexpected end");
            return tokens.get(next++);
        }
    }
}
