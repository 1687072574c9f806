/*
 * Stand-in for Meta's WhatsApp Cloud API (the Graph API's business phone number), with the server
 * root in place of https://graph.facebook.com: GET /{version}/{phoneNumberId} (fields
 * display_phone_number, verified_name) and POST /{version}/{phoneNumberId}/messages (type text or
 * template), each with "Authorization: Bearer <access token>". One business number is served; its
 * settings (system property / environment variable, default):
 *   stub.waPhoneNumberId / STUB_WA_PHONE_NUMBER_ID  100000000000001
 *   stub.waAccessToken   / STUB_WA_ACCESS_TOKEN     stub-wa-token
 *   stub.waDisplayNumber / STUB_WA_DISPLAY_NUMBER   +91 90000 00001
 *   stub.waName          / STUB_WA_NAME             Stub School
 *   stub.waTemplates     / STUB_WA_TEMPLATES        school_message:en   (approved templates, name:language, comma-separated)
 * Errors are Meta-shaped ({"error": {message, type, code, error_data, fbtrace_id}}): 190 for a bad
 * token, 100 for a bad object or parameter, 131026 for a number that cannot be a WhatsApp number
 * (not 8-15 digits, or starting with 0), 132001 for a template not approved in that language, and
 * 131047 for free-form text: no customer has written to this business, so no 24-hour window is
 * open and only templates can start a conversation. Accepted messages are kept under
 * "whatsapp_messages" in the stand-in's JSON file.
 */
package stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.HashSet;
import java.util.Set;

final class WhatsAppCloud {
    private final StubBackend backend;
    private final String phoneNumberId;
    private final String accessToken;
    private final String displayNumber;
    private final String verifiedName;
    private final Set<String> templates = new HashSet<>();

    WhatsAppCloud(StubBackend backend) {
        this.backend = backend;
        this.phoneNumberId = StubBackend.setting("stub.waPhoneNumberId", "STUB_WA_PHONE_NUMBER_ID", "100000000000001");
        this.accessToken = StubBackend.setting("stub.waAccessToken", "STUB_WA_ACCESS_TOKEN", "stub-wa-token");
        this.displayNumber = StubBackend.setting("stub.waDisplayNumber", "STUB_WA_DISPLAY_NUMBER", "+91 90000 00001");
        this.verifiedName = StubBackend.setting("stub.waName", "STUB_WA_NAME", "Stub School");
        for (String t : StubBackend.setting("stub.waTemplates", "STUB_WA_TEMPLATES", "school_message:en").split(",")) {
            if (!t.isBlank()) templates.add(t.trim());
        }
        if (!backend.state.has("whatsapp_messages")) backend.state.add("whatsapp_messages", new JsonObject());
    }

    String phoneNumberId() {
        return phoneNumberId;
    }

    String accessToken() {
        return accessToken;
    }

    /** path is /{version}/{object}[/messages]. */
    StubBackend.Reply handle(StubBackend.Call call) {
        String[] parts = call.path.substring(1).split("/");
        String auth = call.header("Authorization");
        if (auth == null || !auth.equals("Bearer " + accessToken)) {
            return error(401, 190, "Invalid OAuth access token - Cannot parse access token", null);
        }
        boolean messages = parts.length == 3 && parts[2].equals("messages");
        if ((parts.length != 2 && !messages) || !parts[1].equals(phoneNumberId)) {
            String verb = call.method.equals("GET") ? "get" : "post";
            return error(400, 100, "Unsupported " + verb + " request. Object with ID '" + parts[parts.length > 1 ? 1 : 0]
                    + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation.", null);
        }
        if (!messages && call.method.equals("GET")) return phoneNumber(call.param("fields"));
        if (messages && call.method.equals("POST")) return send(call);
        return error(400, 100, "Unsupported request - method type: " + call.method.toLowerCase(), null);
    }

    private StubBackend.Reply phoneNumber(String fields) {
        JsonObject out = new JsonObject();
        Set<String> wanted = Set.of((fields == null || fields.isBlank() ? "display_phone_number,verified_name" : fields).split(","));
        if (wanted.contains("display_phone_number")) out.addProperty("display_phone_number", displayNumber);
        if (wanted.contains("verified_name")) out.addProperty("verified_name", verifiedName);
        out.addProperty("id", phoneNumberId);
        return StubBackend.Reply.json(200, out);
    }

    private StubBackend.Reply send(StubBackend.Call call) {
        JsonObject body;
        try {
            body = JsonParser.parseString(call.text()).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(400, 100, "(#100) Invalid parameter", null);
        }
        if (!"whatsapp".equals(text(body, "messaging_product"))) {
            return error(400, 100, "(#100) The parameter messaging_product is required.", null);
        }
        String to = text(body, "to");
        if (to == null || to.isBlank()) return error(400, 100, "(#100) The parameter to is required.", null);
        String waId = to.replaceAll("[\\s()+-]", "");
        if (!waId.matches("[1-9][0-9]{7,14}")) {
            return error(400, 131026, "(#131026) Message Undeliverable.",
                    "Unable to deliver the message. " + to + " is not a valid WhatsApp phone number.");
        }
        String type = body.has("type") ? text(body, "type") : "text";
        JsonObject stored = new JsonObject();
        stored.addProperty("to", waId);
        stored.addProperty("type", type);
        if ("text".equals(type)) {
            JsonObject textPart = body.has("text") && body.get("text").isJsonObject() ? body.getAsJsonObject("text") : null;
            if (textPart == null || text(textPart, "body") == null || text(textPart, "body").isEmpty()) {
                return error(400, 100, "(#100) The parameter text['body'] is required.", null);
            }
            // Free-form text is always refused with 131047 in this stub, since no customer message
            // is ever recorded, whereas the real Cloud API accepts text while a customer's 24-hour
            // service window is open.
            return error(400, 131047, "(#131047) Re-engagement message",
                    "Message failed to send because more than 24 hours have passed since the customer last replied to this number.");
        } else if ("template".equals(type)) {
            JsonObject template = body.has("template") && body.get("template").isJsonObject() ? body.getAsJsonObject("template") : null;
            String name = template == null ? null : text(template, "name");
            JsonObject language = template != null && template.has("language") && template.get("language").isJsonObject()
                    ? template.getAsJsonObject("language") : null;
            String code = language == null ? null : text(language, "code");
            if (name == null || code == null) return error(400, 100, "(#100) The parameter template['name'] is required.", null);
            // Only the name:language pair is checked here; the components stored below are never
            // compared with the template's parameters, which the real Cloud API checks and rejects
            // on a mismatch.
            if (!templates.contains(name + ":" + code)) {
                return error(400, 132001, "(#132001) Template name does not exist in the translation",
                        "template name (" + name + ") does not exist in " + code);
            }
            stored.addProperty("template", name);
            JsonArray components = template.has("components") ? template.getAsJsonArray("components") : new JsonArray();
            stored.add("components", components);
        } else {
            return error(400, 100, "(#100) Param type must be one of {TEXT, TEMPLATE}", null);
        }
        String id = "wamid.stub" + Accounts.randomString(24);
        stored.addProperty("timestamp", System.currentTimeMillis());
        // An accepted message is only recorded in the state file: nothing is delivered and no
        // status webhook (sent, delivered, read) ever follows, unlike the real Cloud API.
        backend.state.getAsJsonObject("whatsapp_messages").add(id, stored);
        backend.save();

        JsonObject contact = new JsonObject();
        contact.addProperty("input", to);
        contact.addProperty("wa_id", waId);
        JsonArray contacts = new JsonArray();
        contacts.add(contact);
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        JsonArray sent = new JsonArray();
        sent.add(message);
        JsonObject out = new JsonObject();
        out.addProperty("messaging_product", "whatsapp");
        out.add("contacts", contacts);
        out.add("messages", sent);
        return StubBackend.Reply.json(200, out);
    }

    private static String text(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static StubBackend.Reply error(int status, int code, String message, String details) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", "OAuthException");
        error.addProperty("code", code);
        if (details != null) {
            JsonObject data = new JsonObject();
            data.addProperty("messaging_product", "whatsapp");
            data.addProperty("details", details);
            error.add("error_data", data);
        }
        error.addProperty("fbtrace_id", Accounts.randomString(23));
        JsonObject out = new JsonObject();
        out.add("error", error);
        return StubBackend.Reply.json(status, out);
    }
}
