/*
 * Stand-in for the Firebase Realtime Database REST API, with the server root as the database URL:
 * /{path}.json with GET (shallow=true; orderBy "$key", "$value" or a child path with equalTo,
 * startAt, endAt, limitToFirst, limitToLast; timeout accepted), PUT, PATCH (keys may be paths,
 * null deletes), POST (push id, answers {"name": id}) and DELETE. Every request needs
 * auth=<an ID token from Accounts>, else 401 {"error": "Permission denied"}. A write that would set
 * licenseStatus or licenseExpiry anywhere is refused, as a security rule would; no licence data
 * is ever stored here. The data lives under "db" in the stand-in's JSON file.
 */
package stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

final class Rtdb {
    private static final Set<String> LICENCE_FIELDS = Set.of("licenseStatus", "licenseExpiry");
    private static final List<String> FILTERS = List.of("equalTo", "startAt", "endAt", "limitToFirst", "limitToLast");
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final StubBackend backend;
    private long lastPushTime;
    private final int[] lastPushRandom = new int[12];

    Rtdb(StubBackend backend) {
        this.backend = backend;
    }

    StubBackend.Reply handle(StubBackend.Call call) {
        if (backend.accounts.firebaseUid(call.param("auth")) == null) return error(401, "Permission denied");
        // Path segments are taken as they are. Keys holding '.', '#', '$', '[' or ']' are stored
        // here, whereas the database rejects them with 400.
        List<String> path = segments(call.path.substring(0, call.path.length() - ".json".length()));
        // Any timeout parameter is ignored, and so are print=silent, format=export and the ETag
        // headers. With print=silent the database answers a write with 204 and no body, but here
        // every write still answers with its data.
        if (call.method.equals("GET")) return read(path, call);
        if (call.method.equals("DELETE")) {
            if (touchesLicence(path, null)) return error(403, "Permission denied");
            write(path, null);
            backend.save();
            return StubBackend.Reply.json(200, "null");
        }
        if (!List.of("PUT", "PATCH", "POST").contains(call.method)) return error(405, "Method not allowed");
        JsonElement body;
        try {
            body = parseStrict(call.text());
        } catch (IOException | RuntimeException e) {
            return error(400, "Invalid data; couldn't parse JSON object, array, or value.");
        }
        if (call.method.equals("PATCH")) {
            if (!body.isJsonObject()) return error(400, "Invalid data; couldn't parse JSON object.");
            List<Map.Entry<List<String>, JsonElement>> updates = new ArrayList<>();
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet()) {
                List<String> target = new ArrayList<>(path);
                target.addAll(segments(e.getKey()));
                if (touchesLicence(target, e.getValue())) return error(403, "Permission denied");
                updates.add(Map.entry(target, e.getValue()));
            }
            for (Map.Entry<List<String>, JsonElement> u : updates) write(u.getKey(), u.getValue());
            backend.save();
            return StubBackend.Reply.json(200, body);
        }
        if (call.method.equals("POST")) {
            path = new ArrayList<>(path);
            path.add(pushId());
        }
        if (touchesLicence(path, body)) return error(403, "Permission denied");
        JsonElement stored = write(path, body);
        backend.save();
        if (call.method.equals("POST")) {
            JsonObject name = new JsonObject();
            name.addProperty("name", path.get(path.size() - 1));
            return StubBackend.Reply.json(200, name);
        }
        return StubBackend.Reply.json(200, export(stored));
    }

    private StubBackend.Reply read(List<String> path, StubBackend.Call call) {
        JsonElement node = backend.state.get("db");
        for (String key : path) {
            node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
        }
        boolean shallow = "true".equals(call.param("shallow"));
        boolean filtered = FILTERS.stream().anyMatch(call.query::containsKey);
        String orderBy = call.param("orderBy");
        if (shallow && (orderBy != null || filtered)) {
            return error(400, "Mixing 'shallow' and querying parameters is not supported");
        }
        if (orderBy == null && filtered) return error(400, "orderBy must be defined when other query parameters are defined");
        if (shallow && node != null && node.isJsonObject()) {
            JsonObject keys = new JsonObject();
            for (String key : node.getAsJsonObject().keySet()) keys.addProperty(key, true);
            node = keys;
        }
        // Ordering by a child path works here without any ".indexOn" rule. The database answers
        // such a query with 400 "Index not defined" until the security rules declare that index.
        if (orderBy != null) {
            try {
                node = query(node, call);
            } catch (IllegalArgumentException e) {
                return error(400, e.getMessage());
            }
        }
        return StubBackend.Reply.json(200, export(node));
    }

    /** The children of node that pass the query's filters, in its order; null when none pass. */
    private JsonElement query(JsonElement node, StubBackend.Call call) {
        JsonElement orderBy = param(call, "orderBy");
        if (!orderBy.isJsonPrimitive() || !orderBy.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("orderBy must be a valid JSON encoded path");
        }
        String by = orderBy.getAsString();
        boolean byKey = by.equals("$key");
        List<String> childPath = segments(by);
        Function<Map.Entry<String, JsonElement>, JsonElement> valueOf = e -> {
            if (byKey) return new JsonPrimitive(e.getKey());
            if (by.equals("$value")) return e.getValue();
            JsonElement v = e.getValue();
            for (String key : childPath) v = v != null && v.isJsonObject() ? v.getAsJsonObject().get(key) : null;
            return v;
        };
        Comparator<JsonElement> compare = byKey
                ? (a, b) -> compareKeys(a.getAsString(), b.getAsString())
                : Rtdb::compareValues;
        List<Map.Entry<String, JsonElement>> children = new ArrayList<>();
        if (node != null && node.isJsonObject()) children.addAll(node.getAsJsonObject().entrySet());
        children.sort(Comparator.<Map.Entry<String, JsonElement>, JsonElement>comparing(valueOf, compare)
                .thenComparing(Map.Entry::getKey, Rtdb::compareKeys));
        for (String filter : List.of("equalTo", "startAt", "endAt")) {
            if (!call.query.containsKey(filter)) continue;
            JsonElement bound = param(call, filter);
            if (byKey && !(bound.isJsonPrimitive() && bound.getAsJsonPrimitive().isString())) {
                throw new IllegalArgumentException(filter + " must be a string when ordering by $key");
            }
            children.removeIf(e -> {
                int c = compare.compare(valueOf.apply(e), bound);
                return filter.equals("equalTo") ? c != 0 : filter.equals("startAt") ? c < 0 : c > 0;
            });
        }
        if (call.query.containsKey("limitToFirst")) {
            children = children.subList(0, Math.min(children.size(), limit(call, "limitToFirst")));
        }
        if (call.query.containsKey("limitToLast")) {
            children = children.subList(Math.max(0, children.size() - limit(call, "limitToLast")), children.size());
        }
        if (children.isEmpty()) return null;
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : children) out.add(e.getKey(), e.getValue());
        return out;
    }

    private static JsonElement param(StubBackend.Call call, String name) {
        try {
            JsonElement value = parseStrict(call.param(name));
            if (value.isJsonObject() || value.isJsonArray()) throw new IOException();
            return value;
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException(name + " must be a JSON primitive");
        }
    }

    private static int limit(StubBackend.Call call, String name) {
        try {
            int n = Integer.parseInt(call.param(name));
            if (n > 0) return n;
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new IllegalArgumentException(name + " must be a positive integer");
    }

    /** Stores value (null deletes) at path and drops emptied parents; returns what was stored. */
    private JsonElement write(List<String> path, JsonElement value) {
        // Server values such as {".sv": "timestamp"} are stored here as ordinary objects. The
        // database replaces them with the server's value before storing.
        JsonElement stored = normalize(value);
        JsonElement root = writeIn(backend.state.get("db"), path, 0, stored);
        backend.state.add("db", root == null ? new JsonObject() : root);
        return stored;
    }

    private static JsonElement writeIn(JsonElement node, List<String> path, int i, JsonElement value) {
        if (i == path.size()) return value;
        boolean isObject = node != null && node.isJsonObject();
        // Deleting beneath a leaf leaves the leaf alone.
        if (value == null && !isObject) return node;
        JsonObject object = isObject ? node.getAsJsonObject() : new JsonObject();
        JsonElement child = writeIn(object.get(path.get(i)), path, i + 1, value);
        if (child == null) object.remove(path.get(i));
        else object.add(path.get(i), child);
        return object.size() == 0 ? null : object;
    }

    /** Arrays are stored as objects keyed "0", "1", ...; nulls and empty objects are not stored. */
    private static JsonElement normalize(JsonElement value) {
        if (value == null || value.isJsonNull()) return null;
        if (value.isJsonPrimitive()) return value;
        JsonObject out = new JsonObject();
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonElement child = normalize(array.get(i));
                if (child != null) out.add(String.valueOf(i), child);
            }
        } else {
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                JsonElement child = normalize(e.getValue());
                if (child != null) out.add(e.getKey(), child);
            }
        }
        return out.size() == 0 ? null : out;
    }

    /** As the database answers: an object whose keys are mostly the indexes 0..max comes back as an array. */
    private static JsonElement export(JsonElement value) {
        if (value == null) return JsonNull.INSTANCE;
        if (!value.isJsonObject()) return value;
        JsonObject object = value.getAsJsonObject();
        if (object.size() == 0) return JsonNull.INSTANCE;
        int max = -1;
        for (String key : object.keySet()) {
            if (!key.matches("0|[1-9][0-9]{0,8}")) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, Integer.parseInt(key));
        }
        if (max != Integer.MAX_VALUE && object.size() * 2 > max + 1) {
            JsonArray array = new JsonArray();
            for (int i = 0; i <= max; i++) array.add(export(object.get(String.valueOf(i))));
            return array;
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) out.add(e.getKey(), export(e.getValue()));
        return out;
    }

    private static boolean touchesLicence(List<String> path, JsonElement value) {
        for (String key : path) if (LICENCE_FIELDS.contains(key)) return true;
        return setsLicence(normalize(value));
    }

    private static boolean setsLicence(JsonElement value) {
        if (value == null || !value.isJsonObject()) return false;
        for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
            if (LICENCE_FIELDS.contains(e.getKey()) || setsLicence(e.getValue())) return true;
        }
        return false;
    }

    /** The database's order: null, false, true, numbers, strings, objects. */
    private static int compareValues(JsonElement a, JsonElement b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (rank(a) == 3) return new BigDecimal(a.getAsString()).compareTo(new BigDecimal(b.getAsString()));
        if (rank(a) == 4) return a.getAsString().compareTo(b.getAsString());
        return 0;
    }

    private static int rank(JsonElement v) {
        if (v == null || v.isJsonNull()) return 0;
        if (v.isJsonObject() || v.isJsonArray()) return 5;
        JsonPrimitive p = v.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean() ? 2 : 1;
        return p.isNumber() ? 3 : 4;
    }

    /** Keys that read as 32-bit integers come first, in numeric order; then the rest as strings. */
    private static int compareKeys(String a, String b) {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? (int) n : null;
    }

    /** A push id: 8 characters of the time in ms, then 12 random ones counted up within one ms. */
    private String pushId() {
        long now = System.currentTimeMillis();
        boolean sameMillisecond = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameMillisecond) {
            for (int i = 0; i < 12; i++) lastPushRandom[i] = StubBackend.RANDOM.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastPushRandom[i] == 63) lastPushRandom[i--] = 0;
            if (i >= 0) lastPushRandom[i]++;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        return new String(id);
    }

    private static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    /** One JSON value and nothing after it, without Gson's lenient extras. */
    private static JsonElement parseStrict(String text) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(text));
        JsonElement value = StubBackend.GSON.getAdapter(JsonElement.class).read(reader);
        if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("Trailing data");
        return value;
    }

    private static StubBackend.Reply error(int status, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("error", message);
        return StubBackend.Reply.json(status, out);
    }
}
