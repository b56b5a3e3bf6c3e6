// Stand-in for the app's backend server (outside service): the HTTPS routes under /fecli, /feope, /wsope and /workf.
package backendstub;

import backendstub.Store.Channel;
import backendstub.Store.ChannelMessage;
import backendstub.Store.Company;
import backendstub.Store.Customer;
import backendstub.Store.Expert;
import backendstub.Store.Invitation;
import backendstub.Store.Room;
import backendstub.Store.RoomMessage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class HttpApi {
    static final class Part {
        String fileName, contentType;
        byte[] data;
    }

    static final class Request {
        String method, path, host;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> fields = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, JsonNode node) {
            return new Response(status, "application/json; charset=utf-8", node.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response json(JsonNode node) {
            return json(200, node);
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Response bytes(byte[] data, String type) {
            return new Response(200, type, data);
        }
    }

    private static final long JWT_LIFETIME_SECONDS = 3600;
    private final Store store;
    private final SocketApi sockets;
    private final byte[] jwtSecret = Store.newToken().getBytes(StandardCharsets.UTF_8);

    HttpApi(Store store, SocketApi sockets) {
        this.store = store;
        this.sockets = sockets;
    }

    Response handle(Request r) {
        synchronized (store) {
            String[] p = r.path.replaceAll("^/+", "").split("/");
            try {
                switch (p[0]) {
                    case "fecli": return fecli(r, p);
                    case "feope": return feope(r, p);
                    case "wsope": return wsope(r, p);
                    case "workf": return workf(r, p);
                    default: return notFound();
                }
            } catch (RuntimeException e) {
                return Response.json(400, Store.error(400, String.valueOf(e)));
            }
        }
    }

    private static Response notFound() {
        return Response.json(404, Store.error(404, "Not found."));
    }

    private static Response unauthorized() {
        return Response.json(401, Store.error(401, "Wrong x-acty-user / x-acty-token."));
    }

    private static boolean is(String[] p, String method, Request r, String... parts) {
        if (!r.method.equals(method) || p.length != parts.length + 1) return false;
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].equals("*") && !parts[i].equals(p[i + 1])) return false;
        }
        return true;
    }

    /** Customer auth: a customer code and its web token, or an expert's customer code and customer token. */
    private Customer customer(Request r) {
        Customer customer = store.customers.get(String.valueOf(r.header("x-acty-user")));
        String token = r.header("x-acty-token");
        return customer != null && customer.webtoken != null && customer.webtoken.equals(token) ? customer : null;
    }

    private Expert expert(Request r) {
        Expert expert = store.experts.get(String.valueOf(r.header("x-acty-user")));
        String token = r.header("x-acty-token");
        return expert != null && expert.webtoken != null && expert.webtoken.equals(token) ? expert : null;
    }

    private static JsonNode jsonBody(Request r) {
        try {
            return r.body.length == 0 ? Store.object() : Store.JSON.readTree(r.body);
        } catch (Exception e) {
            return Store.object();
        }
    }

    private static JsonNode jsonField(Request r, String name) {
        try {
            String value = r.fields.get(name);
            return value == null ? Store.object() : Store.JSON.readTree(value);
        } catch (Exception e) {
            return Store.object();
        }
    }

    // ---------------------------------------------------------------- /fecli

    private Response fecli(Request r, String[] p) {
        if (is(p, "GET", r, "server", "*")) {
            // Enabled when the host names this server: localhost or the loopback address, at its port.
            String loopbackHost = r.host.replace("localhost", InetAddress.getLoopbackAddress().getHostAddress());
            boolean enabled = p[2].equalsIgnoreCase(r.host) || p[2].equals(loopbackHost);
            ObjectNode out = Store.object();
            out.put("enabled", enabled);
            out.put("validUntil", LocalDate.now().plusDays(enabled ? 30 : -1).toString());
            return Response.json(out);
        }
        if (p.length >= 3 && p[1].equals("company")) {
            Company company = store.companies.get(p[2]);
            if (company == null) return notFound();
            if (is(p, "GET", r, "company", "*", "personalization")) {
                if (company.skin == null) return notFound();
                ObjectNode out = Store.object();
                out.put("code", 200);
                out.put("lastModifiedDate", company.skinModified != null ? company.skinModified : Store.iso(new Date(0)));
                return Response.json(out);
            }
            if (is(p, "GET", r, "company", "*", "assets", "android")) {
                return company.skin == null ? notFound() : Response.json(company.skin);
            }
            if (is(p, "POST", r, "company", "*", "skinapp")) {
                if (customer(r) == null) return unauthorized();
                company.skinInstalls++;
                return Response.json(Store.object());
            }
            return notFound();
        }
        Customer customer = customer(r);
        if (customer == null) return unauthorized();
        if (is(p, "POST", r, "photo")) return uploadAssistancePhoto(r);
        if (is(p, "POST", r, "tts")) return textToSpeech(r);
        if (is(p, "POST", r, "stt")) return speechToText(r);
        if (is(p, "POST", r, "report", "bug")) {
            ObjectNode log = Store.object();
            log.put("user", customer.code);
            log.set("logs", jsonBody(r));
            store.uploadedLogs.add(log);
            return Response.json(Store.object());
        }
        if (is(p, "GET", r, "getjwttoken")) {
            Company company = store.companies.get(String.valueOf(r.query.get("company")));
            if (company == null) return notFound();
            ObjectNode out = Store.object();
            out.put("token", newJwt(customer.code, company.code, JWT_LIFETIME_SECONDS));
            return Response.json(out);
        }
        if (is(p, "POST", r, "chatphoto") || is(p, "POST", r, "chatfile")) {
            boolean photo = p[1].equals("chatphoto");
            JsonNode msg = jsonField(r, "msg");
            Company company = store.companies.get(String.valueOf(SocketApi.str(msg, "company_code")));
            Part file = r.files.get("file");
            if (company == null || file == null) return Response.json(400, Store.error(400, "Missing company_code or file."));
            Room room = store.room(company.code, customer.code, true);
            RoomMessage message = newRoomMessage(msg, file, photo);
            if (!photo) message.text = file.fileName + " https://" + r.host + "/fecli/chatphoto/download/" + company.code + "/" + message.id;
            room.messages.add(message);
            sockets.deliver(room, message);
            ObjectNode out = Store.object();
            out.put("chatmsgid", message.id);
            if (photo) out.put("thumbnail", message.thumb);
            else out.put("text_genereted", message.text);
            return Response.json(out);
        }
        if (is(p, "GET", r, "chatphoto", "download", "*", "*")) {
            Room room = store.room(p[3], customer.code, false);
            return blobOf(room, p[4]);
        }
        return notFound();
    }

    private RoomMessage newRoomMessage(JsonNode msg, Part file, boolean photo) {
        RoomMessage message = new RoomMessage();
        message.id = store.newId("cm-");
        message.type = photo ? "Image" : "Text";
        message.date = SocketApi.str(msg, "date") != null ? SocketApi.str(msg, "date") : Store.iso(new Date());
        message.blob = file.data;
        message.fileName = file.fileName;
        if (photo) message.thumb = Base64.getEncoder().encodeToString(file.data);
        return message;
    }

    private static Response blobOf(Room room, String chatMessageId) {
        if (room != null) {
            for (RoomMessage message : room.messages) {
                if (message.id.equals(chatMessageId) && message.blob != null) {
                    return Response.bytes(message.blob, "Image".equals(message.type) ? "image/jpeg" : "application/octet-stream");
                }
            }
        }
        return notFound();
    }

    /** Body {audioConfig{audioEncoding}, input{text}, voice{clientLocale, languageCode}}: the spoken text as a WAV file. */
    private Response textToSpeech(Request r) {
        String text = SocketApi.str(jsonBody(r).get("input"), "text");
        if (text == null) return Response.json(400, Store.error(400, "Missing input.text."));
        store.spokenTexts.add(text);
        try {
            return Response.bytes(Speech.textToSpeech(text), "audio/wav");
        } catch (Exception e) {
            return Response.json(500, Store.error(500, String.valueOf(e)));
        }
    }

    /** Body {audio{content}, config{clientLocale, encoding, languageCode, sampleRateHertz}}: {"text"} heard. */
    private static Response speechToText(Request r) {
        JsonNode body = jsonBody(r);
        String content = SocketApi.str(body.get("audio"), "content");
        JsonNode rate = body.path("config").path("sampleRateHertz");
        if (content == null || !rate.canConvertToInt()) return Response.json(400, Store.error(400, "Missing audio.content or config.sampleRateHertz."));
        ObjectNode out = Store.object();
        out.put("text", Speech.speechToText(content, rate.asInt()));
        return Response.json(out);
    }

    private Response uploadAssistancePhoto(Request r) {
        String assistanceId = r.fields.get("assistanceid");
        Map<String, byte[]> media = assistanceId == null ? null : store.assistanceMedia.get(assistanceId);
        Part file = r.files.get("file");
        if (media == null || file == null) return Response.text(404, "Unknown assistance.");
        String id = store.newId("ph-");
        media.put(id, file.data);
        // The app passes this text on as it is (picture answer, photo sharing), and its readers want both ids.
        ObjectNode out = Store.object();
        out.put("assistance_id", assistanceId);
        out.put("attachment_id", id);
        return Response.text(200, out.toString());
    }

    // ---------------------------------------------------------------- /feope

    private Response feope(Request r, String[] p) {
        Expert expert = expert(r);
        if (expert == null) return unauthorized();
        if (is(p, "POST", r, "photo")) return uploadAssistancePhoto(r);
        if (is(p, "POST", r, "tts")) return textToSpeech(r);
        if (is(p, "POST", r, "stt")) return speechToText(r);
        JsonNode msg = jsonField(r, "msg");
        Part file = r.files.get("file");
        if (is(p, "POST", r, "chatphoto")) {
            Customer customer = store.customers.get(String.valueOf(SocketApi.str(msg, "sticky_code")));
            if (customer == null || file == null) return Response.json(400, Store.error(400, "Missing sticky_code or file."));
            Room room = store.room(expert.companyCode, customer.code, true);
            RoomMessage message = newRoomMessage(msg, file, true);
            message.fromOperator = true;
            message.operator = expert;
            room.messages.add(message);
            sockets.deliver(room, message);
            ObjectNode out = Store.object();
            out.put("chatmsgid", message.id);
            out.put("thumbnail", message.thumb);
            return Response.json(out);
        }
        if (is(p, "POST", r, "channelchatphoto")) {
            Channel channel = store.channels.get(String.valueOf(SocketApi.str(msg, "channelid")));
            if (channel == null || !channel.members.containsKey(expert.username) || file == null) {
                return Response.json(400, Store.error(400, "Unknown channel or missing file."));
            }
            ChannelMessage message = new ChannelMessage();
            message.id = store.newId("chm-");
            message.channelId = channel.id;
            message.type = "Image";
            message.date = SocketApi.str(msg, "date") != null ? SocketApi.str(msg, "date") : Store.iso(new Date());
            message.sender = expert;
            message.blob = file.data;
            message.thumb = Base64.getEncoder().encodeToString(file.data);
            sockets.deliverChannelMessage(channel, message);
            ObjectNode out = Store.object();
            out.put("chatmsgid", message.id);
            out.put("thumbnail", message.thumb);
            return Response.json(out);
        }
        return notFound();
    }

    // ---------------------------------------------------------------- /wsope

    private Response wsope(Request r, String[] p) {
        Expert expert = expert(r);
        if (expert == null) return unauthorized();
        Company company = store.companies.get(expert.companyCode);
        if (p.length == 5 && p[1].equals("attachment")) {
            Map<String, byte[]> media = store.assistanceMedia.get(p[2]);
            byte[] data = media == null ? null : media.get(p[3]);
            if (data == null) return notFound();
            if (r.method.equals("GET") && (p[4].equals("thumbnail") || p[4].equals("original"))) return Response.bytes(data, "image/jpeg");
            if (r.method.equals("POST") && p[4].equals("original")) return Response.bytes(data, "video/mp4");
            return notFound();
        }
        if (p.length >= 4 && p[1].equals("assistances") && p[2].equals("video") && r.method.equals("POST")) {
            boolean audio = p.length == 6 && (p[3].equals("addaudiomp4") || p[3].equals("addaudioinmp4"));
            String assistanceId = audio ? p[4] : p[3];
            Map<String, byte[]> media = store.assistanceMedia.get(assistanceId);
            if (media == null || (!audio && p.length != 4) || (audio && !media.containsKey(p[5]))) return notFound();
            String id = audio ? p[5] + (p[3].equals("addaudiomp4") ? "-audio" : "-inputaudio") : store.newId("vi-");
            media.put(id, r.body);
            ObjectNode out = Store.object();
            out.put("id", audio ? p[5] : id);
            out.put("assistanceid", assistanceId);
            out.put("size", r.body.length);
            // The app reads the stored video's id from attachment.attachid.
            out.putObject("attachment").put("attachid", audio ? p[5] : id);
            return Response.json(out);
        }
        if (is(p, "GET", r, "messages") || is(p, "GET", r, "messages", "")) {
            int limit = Integer.parseInt(r.query.getOrDefault("pagination", "30"));
            List<Room> rooms = new ArrayList<>();
            for (Room room : store.rooms.values()) {
                if (room.companyCode.equals(company.code) && !room.messages.isEmpty()) rooms.add(room);
            }
            rooms.sort(Comparator.comparing((Room room) -> room.messages.get(room.messages.size() - 1).date).reversed());
            ArrayNode out = Store.array();
            for (Room room : rooms.subList(0, Math.min(limit, rooms.size()))) out.add(roomSummary(store, room, expert));
            return Response.json(out);
        }
        if (is(p, "GET", r, "messages", "status")) return Response.json(sockets.roomsStatus(company.code));
        if (is(p, "GET", r, "messages", "*")) {
            Room room = store.room(company.code, p[2], false);
            int limit = Integer.parseInt(r.query.getOrDefault("pagination", "60"));
            ArrayNode out = Store.array();
            if (room != null) {
                List<RoomMessage> messages = room.messages.subList(Math.max(0, room.messages.size() - limit), room.messages.size());
                for (RoomMessage message : messages) out.add(messageJson(room, message));
            }
            return Response.json(out);
        }
        if (is(p, "GET", r, "messages", "photo", "*", "*")) return blobOf(store.room(company.code, p[3], false), p[4]);
        if (is(p, "GET", r, "messages", "channelphoto", "*", "*")) {
            Channel channel = store.channels.get(p[3]);
            if (channel != null && channel.members.containsKey(expert.username)) {
                for (ChannelMessage message : channel.messages) {
                    if (message.id.equals(p[4]) && message.blob != null) return Response.bytes(message.blob, "image/jpeg");
                }
            }
            return notFound();
        }
        if (is(p, "GET", r, "operators", "*")) {
            for (Expert e : store.experts.values()) {
                if (e.id.equals(p[2]) && e.companyCode.equals(company.code)) {
                    ObjectNode out = Store.object();
                    out.put("id", e.id);
                    out.put("first_name", e.firstname);
                    out.put("last_name", e.lastname);
                    out.put("initials", (e.firstname.isEmpty() ? "" : e.firstname.substring(0, 1)) + (e.lastname.isEmpty() ? "" : e.lastname.substring(0, 1)));
                    return Response.json(out);
                }
            }
            return notFound();
        }
        if (is(p, "GET", r, "chats", "languages-for-translation")) return Response.json(store.languages);
        if (is(p, "GET", r, "plans.json")) {
            ObjectNode out = store.plans.isObject() ? ((ObjectNode) store.plans).deepCopy() : Store.object();
            out.put("current", expert.license);
            // The app looks a licence's plan up by its id: licensingPlans.<licence>.functions.
            ObjectNode byLicence = out.putObject("licensingPlans");
            for (JsonNode plan : out.path("plans")) byLicence.set(plan.path("id").asText(), plan);
            if (expert.licenseValidUntil != null) out.put("valid_until", expert.licenseValidUntil.toString());
            return Response.json(out);
        }
        if (is(p, "POST", r, "sendsms")) return invite(r, expert, jsonBody(r));
        return notFound();
    }

    private Response invite(Request r, Expert expert, JsonNode body) {
        boolean bySms = !SocketApi.bool(body, "noSms");
        String phone = SocketApi.str(body, "phoneNumber");
        Invitation invitation = new Invitation();
        invitation.sessionCode = Store.newDigits(6);
        while (store.invitations.containsKey(invitation.sessionCode)) invitation.sessionCode = Store.newDigits(6);
        invitation.companyCode = expert.companyCode;
        invitation.expertUsername = expert.username;
        invitation.phoneNumber = phone;
        invitation.sms = bySms;
        invitation.platform = SocketApi.str(body, "platform") != null ? SocketApi.str(body, "platform") : "app";
        Date expiration = Store.parseIso(SocketApi.str(body, "dateExpiration"));
        invitation.expiration = expiration != null ? expiration : new Date(System.currentTimeMillis() + 24L * 3600 * 1000);
        invitation.link = "https://" + r.host + "/fecli/invite/" + invitation.sessionCode;
        ObjectNode out = Store.object();
        out.put("inviteClientLink", invitation.link);
        if (bySms) {
            if (phone == null || !phone.matches("\\+?[0-9 ]{6,20}")) {
                out.put("code", "400");
                return Response.json(out);
            }
            out.put("id", store.newId("sms-"));
        }
        store.invitations.put(invitation.sessionCode, invitation);
        return Response.json(out);
    }

    static ObjectNode roomSummary(Store store, Room room, Expert forExpert) {
        Company company = store.companies.get(room.companyCode);
        Customer customer = store.customers.get(room.stickyCode);
        RoomMessage last = room.messages.isEmpty() ? null : room.messages.get(room.messages.size() - 1);
        int unread = 0;
        Expert operator = forExpert;
        for (RoomMessage message : room.messages) {
            if (SocketApi.unread(message)) unread++;
            if (message.operator != null) operator = message.operator;
        }
        ObjectNode out = Store.object();
        out.put("_id", room.companyCode + "/" + room.stickyCode);
        out.put("__v", 0);
        out.put("unread_messages", unread);
        out.put("from_oper", last != null && last.fromOperator);
        out.put("last_message_text", last == null || last.text == null ? "" : last.text);
        out.put("last_message_date", last == null ? Store.iso(new Date()) : last.date);
        out.putObject("customer_company").put("name", company.name);
        ObjectNode c = out.putObject("customer");
        c.put("sticky_code", room.stickyCode);
        c.put("first_name", customer == null ? "" : customer.firstname);
        c.put("last_name", customer == null ? "" : customer.lastname);
        if (operator != null) {
            ObjectNode o = out.putObject("operator");
            o.put("operator_id", operator.id);
            o.put("email", operator.username);
            o.put("first_name", operator.firstname);
            o.put("last_name", operator.lastname);
        }
        if (room.companyLang != null && room.customerLang != null) {
            ObjectNode t = out.putObject("translation");
            t.put("company_lang", room.companyLang);
            t.put("customer_lang", room.customerLang);
        }
        return out;
    }

    private static ObjectNode messageJson(Room room, RoomMessage message) {
        ObjectNode out = Store.object();
        out.put("_id", message.id);
        out.put("type", message.type);
        out.put("state", message.state);
        out.put("date", message.date);
        if (message.operator != null) {
            ObjectNode o = out.putObject("operator");
            o.put("email", message.operator.username);
            o.put("first_name", message.operator.firstname);
            o.put("last_name", message.operator.lastname);
        }
        out.putObject("customer").put("sticky_code", room.stickyCode);
        if (message.text != null) out.put("text", message.text);
        if (message.translation != null) out.set("translation", message.translation);
        if (message.thumb != null) out.putObject("attachment").put("thumb_img", message.thumb);
        if (message.workflow != null) out.set("workflow", message.workflow);
        if (message.workflowExecution != null) {
            ObjectNode execution = out.putObject("workflow_execution");
            execution.put("_id", SocketApi.str(message.workflowExecution, "execution_id"));
            execution.put("name", message.workflowExecution.path("workflow").path("name").asText(""));
        }
        return out;
    }

    // ---------------------------------------------------------------- /workf and its JWT

    String newJwt(String subject, String companyCode, long lifetimeSeconds) {
        long now = System.currentTimeMillis() / 1000;
        ObjectNode header = Store.object();
        header.put("alg", "HS256");
        header.put("typ", "JWT");
        ObjectNode payload = Store.object();
        payload.put("sub", subject);
        payload.put("company", companyCode);
        payload.put("iat", now);
        payload.put("exp", now + lifetimeSeconds);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + b64.encodeToString(sign(unsigned));
    }

    private byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtSecret, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Response workf(Request r, String[] p) {
        String token = r.header("x-access-token");
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !java.security.MessageDigest.isEqual(
                Base64.getUrlEncoder().withoutPadding().encodeToString(sign(parts[0] + "." + parts[1])).getBytes(StandardCharsets.US_ASCII),
                parts[2].getBytes(StandardCharsets.US_ASCII))) {
            ObjectNode out = Store.object();
            out.put("code", "FAST_JWT_INVALID_SIGNATURE");
            return Response.json(401, out);
        }
        JsonNode claims;
        try {
            claims = Store.JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
        } catch (Exception e) {
            return Response.json(401, Store.error(401, "Bad token."));
        }
        if (claims.path("exp").asLong() <= System.currentTimeMillis() / 1000) {
            ObjectNode out = Store.object();
            out.put("code", "FAST_JWT_EXPIRED");
            return Response.json(401, out);
        }
        Company company = store.companies.get(claims.path("company").asText());
        if (company == null || !r.method.equals("GET")) return notFound();
        if (is(p, "GET", r, "v1", "workflows", "count")) {
            ObjectNode out = Store.object();
            out.put("tot", company.workflows.size());
            return Response.json(out);
        }
        if (is(p, "GET", r, "v1", "workflows", "*", "exists")) {
            ObjectNode out = Store.object();
            out.put("exists", company.workflows.containsKey(p[3]));
            return Response.json(out);
        }
        ObjectNode execution = p.length >= 4 ? store.executions.get(p[3]) : null;
        boolean mine = execution != null && company.code.equals(execution.path("company").asText());
        if (is(p, "GET", r, "v1", "executions", "*", "exists")) {
            ObjectNode out = Store.object();
            out.put("exists", mine);
            return Response.json(out);
        }
        if (is(p, "GET", r, "v1", "executions", "*")) {
            if (!mine) return notFound();
            ObjectNode out = execution.deepCopy();
            out.remove("company");
            return Response.json(out);
        }
        return notFound();
    }
}
