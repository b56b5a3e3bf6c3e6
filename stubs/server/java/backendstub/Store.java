// Stand-in for the app's backend server (outside service): its in-memory data, loaded from seed.json.
package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/** Accounts, companies, queues, chats, channels and uploads, all kept in memory. */
public final class Store {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private final AtomicLong counter = new AtomicLong(1000);

    public static final class Group {
        public String id, name, info;
    }

    public static final class Company {
        public String code, id, name, address, info, pin, skinModified;
        public boolean chatAllowed = true, anonymousAllowed = true, queueAllowed = true, queueLists;
        public final List<Group> groups = new ArrayList<>();
        public final List<String> phones = new ArrayList<>();
        public final List<ObjectNode> privacyOptions = new ArrayList<>();
        public final Map<String, ObjectNode> workflows = new LinkedHashMap<>();
        public ObjectNode skin;
        public int skinInstalls;
        /** Customers waiting in this company's queue, in arrival order, by customer code. */
        final Map<String, QueueEntry> queue = new LinkedHashMap<>();
    }

    public static final class Customer {
        public String code, username, password, firstname = "", lastname = "", phone, webtoken, pushToken;
        public boolean guest, validated = true, marketing, social, glasses;
        public Date lastConnection;
        /** Set when this customer account belongs to an expert (expert acting as customer). */
        public Expert expert;
    }

    public static final class Expert {
        public String username, password, firstname = "", lastname = "", id, numeriqid, companyCode, license, device;
        public LocalDate licenseValidUntil;
        public boolean validated = true;
        public String webtoken, pushToken;
        public Customer customer;
    }

    static final class QueueEntry {
        Customer customer;
        String groupId, expertEmail, audioRoomId, pausedBy;
        Date since = new Date(), pausedSince;
    }

    public static final class RoomMessage {
        public String id, type, state = "Server", date, text, thumb, fileName;
        public boolean fromOperator;
        public Expert operator;
        public ObjectNode workflow, workflowExecution, translation;
        public byte[] blob;
    }

    /** A customer ↔ company chat room. */
    public static final class Room {
        public String companyCode, stickyCode, companyLang, customerLang;
        public final List<RoomMessage> messages = new ArrayList<>();
    }

    public static final class ChannelMessage {
        public String id, channelId, date, type, text, thumb;
        public Expert sender;
        public byte[] blob;
    }

    public static final class Channel {
        public String id, name, description = "", companyCode;
        public boolean isPublic;
        /** Member e-mail → admin flag. */
        public final Map<String, Boolean> members = new LinkedHashMap<>();
        public final Map<String, Integer> unread = new HashMap<>();
        public final List<ChannelMessage> messages = new ArrayList<>();
    }

    public static final class Invitation {
        public String sessionCode, companyCode, expertUsername, phoneNumber, link, platform;
        public Date expiration;
        public boolean sms;
    }

    /** Photos, videos and audio tracks uploaded during assistances, by assistance id then item id. */
    public final Map<String, Map<String, byte[]>> assistanceMedia = new HashMap<>();
    public final Map<String, Company> companies = new LinkedHashMap<>();
    public final Map<String, Customer> customers = new LinkedHashMap<>();
    public final Map<String, Expert> experts = new LinkedHashMap<>();
    public final Map<String, String> smsCodes = new HashMap<>();
    public final Map<String, Customer> socialAccounts = new HashMap<>();
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    public final Map<String, Channel> channels = new LinkedHashMap<>();
    public final Map<String, Invitation> invitations = new LinkedHashMap<>();
    /** Workflow executions by id: {_id, isSubmitted, workflow{_id,name}} plus the company code. */
    public final Map<String, ObjectNode> executions = new LinkedHashMap<>();
    public final Set<String> bannedCustomers = new HashSet<>();
    public final List<ObjectNode> feedbacks = new ArrayList<>();
    public final List<JsonNode> uploadedLogs = new ArrayList<>();
    public final List<String> passwordResetRequests = new ArrayList<>();
    /** Texts asked of the tts route. */
    public final List<String> spokenTexts = new ArrayList<>();
    public JsonNode languages = JSON.createArrayNode();
    public JsonNode plans = JSON.createObjectNode();

    static Store load(File seedFile) throws IOException {
        Store store = new Store();
        JsonNode seed = JSON.readTree(seedFile);
        for (JsonNode c : seed.path("companies")) {
            Company company = new Company();
            company.code = c.path("code").asText();
            company.id = c.path("id").asText(company.code);
            company.name = c.path("name").asText(company.code);
            company.address = c.path("address").asText("");
            company.info = c.path("info").asText("");
            company.pin = c.hasNonNull("pin") ? c.get("pin").asText() : null;
            company.chatAllowed = c.path("chat_allowed").asBoolean(true);
            company.anonymousAllowed = c.path("anonymous_allowed").asBoolean(true);
            company.queueAllowed = c.path("queue_allowed").asBoolean(true);
            company.queueLists = c.path("queue_lists").asBoolean(false);
            for (JsonNode p : c.path("phones")) company.phones.add(p.asText());
            for (JsonNode g : c.path("groups")) {
                Group group = new Group();
                group.id = g.path("id").asText();
                group.name = g.path("name").asText();
                group.info = g.path("info").asText("");
                company.groups.add(group);
            }
            for (JsonNode p : c.path("privacy_options")) company.privacyOptions.add((ObjectNode) p);
            for (JsonNode w : c.path("workflows")) company.workflows.put(w.path("_id").asText(), (ObjectNode) w);
            company.skin = c.has("skin") ? (ObjectNode) c.get("skin") : null;
            company.skinModified = c.path("skin_modified").asText(null);
            store.companies.put(company.code, company);
            for (JsonNode e : c.path("executions")) {
                ObjectNode workflow = company.workflows.get(e.path("workflow").asText());
                store.addExecution(e.path("_id").asText(), company.code, workflow, e.path("isSubmitted").asBoolean(false));
            }
        }
        for (JsonNode c : seed.path("customers")) {
            Customer customer = new Customer();
            customer.code = c.path("code").asText();
            customer.username = c.path("username").asText(null);
            customer.password = c.path("password").asText(null);
            customer.firstname = c.path("firstname").asText("");
            customer.lastname = c.path("lastname").asText("");
            customer.phone = c.path("phone").asText(null);
            customer.guest = c.path("guest").asBoolean(false);
            customer.validated = c.path("validated").asBoolean(true);
            store.customers.put(customer.code, customer);
        }
        for (JsonNode e : seed.path("experts")) {
            Expert expert = new Expert();
            expert.username = e.path("username").asText();
            expert.password = e.path("password").asText();
            expert.firstname = e.path("firstname").asText("");
            expert.lastname = e.path("lastname").asText("");
            expert.id = e.path("id").asText(expert.username);
            expert.numeriqid = e.path("numeriqid").asText(store.newCode());
            expert.companyCode = e.path("company").asText();
            expert.license = e.hasNonNull("license") ? e.get("license").asText() : null;
            expert.licenseValidUntil = e.hasNonNull("license_valid_until") ? LocalDate.parse(e.get("license_valid_until").asText()) : null;
            expert.device = e.path("device").asText(null);
            expert.validated = e.path("validated").asBoolean(true);
            Customer customer = new Customer();
            customer.code = expert.numeriqid;
            customer.username = expert.username;
            customer.firstname = expert.firstname;
            customer.lastname = expert.lastname;
            customer.expert = expert;
            expert.customer = customer;
            store.customers.put(customer.code, customer);
            store.experts.put(expert.username, expert);
        }
        seed.path("sms_codes").fields().forEachRemaining(f -> store.smsCodes.put(f.getKey(), f.getValue().asText()));
        if (seed.has("languages")) store.languages = seed.get("languages");
        if (seed.has("plans")) store.plans = seed.get("plans");
        return store;
    }

    ObjectNode addExecution(String id, String companyCode, ObjectNode workflow, boolean submitted) {
        ObjectNode execution = JSON.createObjectNode();
        execution.put("_id", id);
        execution.put("isSubmitted", submitted);
        if (workflow != null) execution.set("workflow", workflow.deepCopy());
        execution.put("company", companyCode);
        executions.put(id, execution);
        return execution;
    }

    /** Licence state of an expert: null when valid, else the failure event name. */
    static String licenceFailure(Expert expert) {
        if (expert.license == null || expert.license.isEmpty()) return "logonnolicense";
        if (expert.licenseValidUntil != null && expert.licenseValidUntil.isBefore(LocalDate.now())) return "logonlicenseexpired";
        return null;
    }

    String newId(String prefix) {
        return prefix + Long.toHexString(System.currentTimeMillis()) + counter.incrementAndGet();
    }

    /** A fresh numeric customer code, nine digits as the expert's keypad and recent codes take them. */
    String newCode() {
        String code;
        do {
            code = String.valueOf(100000000 + RANDOM.nextInt(900000000));
        } while (customers.containsKey(code));
        return code;
    }

    static String newToken() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String newDigits(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) builder.append(RANDOM.nextInt(10));
        return builder.toString();
    }

    static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Reads the ISO 8601 forms the app sends; null when unreadable. */
    static Date parseIso(String text) {
        if (text == null || text.isEmpty()) return null;
        for (String pattern : new String[]{ "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX" }) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (java.text.ParseException ignored) {
            }
        }
        return null;
    }

    Customer customerByUserName(String userName) {
        if (userName == null) return null;
        for (Customer customer : customers.values()) {
            if (customer.expert == null && userName.equalsIgnoreCase(customer.username)) return customer;
        }
        return null;
    }

    Room room(String companyCode, String stickyCode, boolean create) {
        String key = companyCode + "/" + stickyCode;
        Room room = rooms.get(key);
        if (room == null && create) {
            room = new Room();
            room.companyCode = companyCode;
            room.stickyCode = stickyCode;
            rooms.put(key, room);
        }
        return room;
    }

    RoomMessage roomMessage(String chatMessageId) {
        for (Room room : rooms.values()) {
            for (RoomMessage message : room.messages) {
                if (message.id.equals(chatMessageId)) return message;
            }
        }
        return null;
    }

    Room roomOf(RoomMessage message) {
        for (Room room : rooms.values()) {
            if (room.messages.contains(message)) return room;
        }
        return null;
    }

    static ObjectNode error(int code, String text) {
        ObjectNode node = JSON.createObjectNode();
        ObjectNode error = node.putObject("error");
        error.put("code", code);
        error.put("text", text);
        return node;
    }

    static ArrayNode array() {
        return JSON.createArrayNode();
    }

    static ObjectNode object() {
        return JSON.createObjectNode();
    }
}
