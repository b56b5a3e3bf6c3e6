// Stand-in for the app's backend server (outside service): the socket.io commands of /fecliio and /feopeio.
package backendstub;

import backendstub.Store.Channel;
import backendstub.Store.ChannelMessage;
import backendstub.Store.Company;
import backendstub.Store.Customer;
import backendstub.Store.Expert;
import backendstub.Store.QueueEntry;
import backendstub.Store.Room;
import backendstub.Store.RoomMessage;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers the socket.io commands of a customer namespace and an expert namespace, keeping one Conn
 * per client keyed by namespace name and session id. Each event runs under a lock on the shared
 * Store, first through the commands common to both sides, then through that side's own; a
 * RuntimeException is logged, not sent back. Customers sign in, register and queue at companies;
 * experts log on, offer assistances that a customer may accept or deny until a 20-second timeout
 * drops the offer, and chat with customers in rooms and with each other in channels. detach
 * unwinds queue places, pending offers and a running assistance when a connection signs out or
 * drops.
 */
final class SocketApi {
    static final String[] COMMON = { "ack", "alive", "ackstartsession", "ackdenysession", "sendmsg", "acdclosesession",
            "sendchatmsgcompany", "chatmsgcompanystatus", "forgotpassword", "pushid", "logoff", "glasses" };
    static final String[] CUSTOMER = { "connectuser", "connectid", "idask", "register", "registerbysms", "registersocial",
            "sessionidcheck", "getcompanyinfo", "searchcompany", "getcompanyqueuelists", "validatequeuepin", "acdenterqueue",
            "acdexitqueue", "sendavfeedback", "sendfeedback", "deleteuser" };
    static final String[] EXPERT = { "logon", "acdstartsession", "acdkickuser", "acdpausesession", "acdmeetstart", "acdmeetstop",
            "enteredchatmsgcompany", "exitedchatmsgcompany", "getchattranslation", "setchattranslation", "chatcreatechannel",
            "chatdeletechannel", "chatenterchannel", "chatexitchannel", "chatjoinchannel", "chatquitchannel", "chatinfochannel",
            "chatlistchannels", "chatsearchchannels", "chatgetcompanyoperators", "chatlistchannelmessages", "chatinvitechannel",
            "chatkickchannel", "chatupdatechannel", "chatrenamechannel", "sendmsgchatchannel" };

    /** One socket.io connection in one namespace. */
    static final class Conn {
        SocketIOClient client;
        boolean expertSide;
        Customer customer;
        Expert expert;
        ObjectNode device = Store.object();
        final Set<String> enteredRooms = new HashSet<>();
        final Set<String> enteredChannels = new HashSet<>();
        final Set<String> pinCompanies = new HashSet<>();
        Assistance assistance;
        final Map<String, Assistance> pendingStarts = new LinkedHashMap<>();
        String queuedCompany;
    }

    static final class Assistance {
        String id, meetingId;
        Conn expert, customer;
        boolean started;
        JsonNode videoParm;
        ScheduledFuture<?> timeout;
    }

    private final Store store;
    private final ScheduledExecutorService timer;
    private final Map<String, Conn> conns = new LinkedHashMap<>();
    private final AtomicLong serverMessageIds = new AtomicLong();

    SocketApi(Store store, ScheduledExecutorService timer) {
        this.store = store;
        this.timer = timer;
    }

    void register(SocketIONamespace namespace, boolean expertSide) {
        namespace.addConnectListener(client -> {
            synchronized (store) {
                Conn conn = new Conn();
                conn.client = client;
                conn.expertSide = expertSide;
                conns.put(key(client), conn);
            }
        });
        namespace.addDisconnectListener(client -> {
            synchronized (store) {
                Conn conn = conns.remove(key(client));
                if (conn != null) detach(conn);
            }
        });
        List<String> names = new ArrayList<>(List.of(COMMON));
        names.addAll(List.of(expertSide ? EXPERT : CUSTOMER));
        for (String name : names) {
            namespace.addEventListener(name, JsonNode.class, (client, data, ackRequest) -> {
                synchronized (store) {
                    Conn conn = conns.get(key(client));
                    if (conn == null) return;
                    try {
                        handle(conn, name, data);
                    } catch (RuntimeException e) {
                        System.err.println("backendstub: " + name + " failed: " + e);
                    }
                }
            });
        }
    }

    private static String key(SocketIOClient client) {
        return client.getNamespace().getName() + "#" + client.getSessionId();
    }

    // ---------------------------------------------------------------- plumbing

    private static void send(Conn conn, String event, JsonNode payload) {
        if (payload == null) conn.client.sendEvent(event);
        else conn.client.sendEvent(event, payload);
    }

    /** Sends a reply, echoing the request's msgid when it had one. */
    private static void reply(Conn conn, String event, ObjectNode payload, JsonNode request) {
        String msgid = str(request, "msgid");
        if (msgid != null) payload.put("msgid", msgid);
        send(conn, event, payload);
    }

    private String serverMessageId() {
        return "SV-" + serverMessageIds.incrementAndGet();
    }

    /** First non-empty string among the keys (numbers are taken as text too). */
    static String str(JsonNode data, String... keys) {
        if (data == null || !data.isObject()) return null;
        for (String key : keys) {
            JsonNode value = data.get(key);
            if (value != null && !value.isNull() && (value.isTextual() || value.isNumber()) && !value.asText().isEmpty()) {
                return value.asText();
            }
        }
        return null;
    }

    static boolean bool(JsonNode data, String... keys) {
        if (data == null) return false;
        for (String key : keys) {
            JsonNode value = data.get(key);
            if (value != null && !value.isNull()) return value.asBoolean();
        }
        return false;
    }

    /** The claims of an ID token (header.claims.signature, base64url JSON; the signature is not checked), or null. */
    static JsonNode idTokenClaims(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        try {
            return parts.length == 3 ? Store.JSON.readTree(Base64.getUrlDecoder().decode(parts[1])) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The payload as an object: socket payloads may be an object or a string holding JSON. */
    static JsonNode asObject(JsonNode data) {
        if (data != null && data.isTextual()) {
            try {
                return Store.JSON.readTree(data.asText());
            } catch (Exception e) {
                return data;
            }
        }
        return data;
    }

    private List<Conn> connsOf(Customer customer) {
        List<Conn> result = new ArrayList<>();
        for (Conn conn : conns.values()) {
            if (conn.customer == customer && customer != null && (!conn.expertSide || customer.expert != null)) result.add(conn);
        }
        return result;
    }

    private Conn expertConn(String username) {
        for (Conn conn : conns.values()) {
            if (conn.expertSide && conn.expert != null && conn.expert.username.equalsIgnoreCase(username)) return conn;
        }
        return null;
    }

    private List<Conn> expertConnsOf(String companyCode) {
        List<Conn> result = new ArrayList<>();
        for (Conn conn : conns.values()) {
            if (conn.expertSide && conn.expert != null && conn.expert.companyCode.equals(companyCode)) result.add(conn);
        }
        return result;
    }

    /** The name a side of an assistance is known by: the expert's login, or the customer code. */
    private static String nameIn(Assistance assistance, Conn conn) {
        return conn == assistance.customer ? conn.customer.code : conn.expert.username;
    }

    private static String userName(Conn conn) {
        if (conn.assistance != null) return nameIn(conn.assistance, conn);
        if (conn.expert != null) return conn.expert.username;
        return conn.customer != null ? conn.customer.code : null;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(Conn conn, String name, JsonNode raw) {
        JsonNode data = "enteredchatmsgcompany".equals(name) || "exitedchatmsgcompany".equals(name) ? raw : asObject(raw);
        switch (name) {
            case "ack": return;
            case "alive": send(conn, "aliveok", Store.object()); return;
            case "pushid":
                if (conn.expert != null) conn.expert.pushToken = str(data, "pushtoken");
                else if (conn.customer != null) conn.customer.pushToken = str(data, "pushtoken");
                return;
            case "glasses":
                if (conn.customer != null) conn.customer.glasses = bool(data, "connected");
                if (str(data, "msgid") != null) reply(conn, "ack", Store.object(), data);
                return;
            case "forgotpassword": {
                String email = str(data, "email");
                if (store.customerByUserName(email) != null || store.experts.containsKey(email)) store.passwordResetRequests.add(email);
                return;
            }
            case "logoff":
                detach(conn);
                send(conn, "logoffdone", Store.object());
                return;
            case "ackstartsession": acceptStart(conn, data, true); return;
            case "ackdenysession": acceptStart(conn, data, false); return;
            case "sendmsg": relay(conn, data); return;
            case "acdclosesession": close(conn, data); return;
            case "sendchatmsgcompany": sendRoomMessage(conn, data); return;
            case "chatmsgcompanystatus": updateRoomMessage(conn, data); return;
            default:
        }
        if (conn.expertSide) handleExpert(conn, name, data);
        else handleCustomer(conn, name, data);
    }

    // ---------------------------------------------------------------- customers

    private void handleCustomer(Conn conn, String name, JsonNode data) {
        switch (name) {
            case "connectuser": {
                String userName = str(data, "username", "email", "login");
                String password = str(data, "password");
                Customer customer = store.customerByUserName(userName);
                if (customer == null) {
                    reply(conn, "connectusernouser", Store.error(404, "No such user."), data);
                } else if (!customer.password.equals(password)) {
                    reply(conn, "connectuserwrongpassword", Store.error(401, "Wrong password."), data);
                } else if (!customer.validated) {
                    ObjectNode out = Store.object();
                    out.put("firstname", customer.firstname);
                    out.put("lastname", customer.lastname);
                    reply(conn, "connectuserwaitingvalidation", out, data);
                } else {
                    signIn(conn, customer, data);
                    reply(conn, "connectuserok", customerJson(customer, true), data);
                }
                return;
            }
            case "connectid": {
                Customer customer = store.customers.get(String.valueOf(str(data, "numeriqid", "username", "code", "id", "customer_code")));
                String password = str(data, "password");
                if (customer == null || !customer.guest || !customer.password.equals(password)) {
                    reply(conn, "connectidwrongpassword", Store.error(401, "Wrong guest code or password."), data);
                } else {
                    signIn(conn, customer, data);
                    ObjectNode out = Store.object();
                    out.put("numeriqid", customer.code);
                    out.put("webtoken", customer.webtoken);
                    reply(conn, "connectidok", out, data);
                }
                return;
            }
            case "idask": {
                Customer customer = new Customer();
                customer.code = store.newCode();
                customer.guest = true;
                customer.password = str(data, "password") != null ? str(data, "password") : Store.newToken();
                customer.marketing = bool(data, "marketing", "marketing_accepted", "is_marketing_accepted");
                store.customers.put(customer.code, customer);
                ObjectNode out = Store.object();
                out.put("numeriqid", customer.code);
                out.put("password", customer.password);
                reply(conn, "idok", out, data);
                return;
            }
            case "register": {
                String email = str(data, "email", "username");
                String password = str(data, "password");
                if (email == null || password == null || !email.contains("@")) {
                    reply(conn, "registermissingdata", Store.error(400, "E-mail and password are needed."), data);
                    return;
                }
                Customer customer = store.customerByUserName(email);
                if (customer != null && customer.validated) {
                    if (customer.password.equals(password)) reply(conn, "registeralreadyvalidated", customerJson(customer, false), data);
                    else reply(conn, "registererror", Store.error(409, "This e-mail is already registered."), data);
                    return;
                }
                if (customer == null) {
                    customer = new Customer();
                    customer.code = store.newCode();
                    customer.username = email;
                    customer.validated = false;
                    store.customers.put(customer.code, customer);
                }
                customer.password = password;
                customer.phone = str(data, "phone");
                customer.firstname = str(data, "firstname");
                customer.lastname = str(data, "lastname");
                customer.marketing = bool(data, "marketing", "marketing_accepted", "is_marketing_accepted");
                reply(conn, "registerwaitingvalidation", customerJson(customer, false), data);
                return;
            }
            case "registerbysms": {
                String code = str(data, "smscode", "sms_code", "code");
                String phone = str(data, "phonenumber", "phoneNumber", "phone_number", "phone");
                // The app's SMS sign-up sends the code alone: the phone it was issued for is found by it.
                if (phone == null) for (Map.Entry<String, String> e : store.smsCodes.entrySet()) if (e.getValue().equals(code)) phone = e.getKey();
                if (code == null || phone == null || !code.equals(store.smsCodes.get(phone))) {
                    reply(conn, "registerbysmsnok", Store.error(401, "Wrong SMS code."), data);
                    return;
                }
                store.smsCodes.remove(phone);
                Customer customer = store.customerByUserName(phone);
                if (customer == null) {
                    customer = new Customer();
                    customer.code = store.newCode();
                    customer.username = phone;
                    customer.phone = phone;
                    store.customers.put(customer.code, customer);
                }
                customer.password = Store.newToken();
                customer.validated = true;
                customer.marketing = bool(data, "marketing", "marketing_accepted", "is_marketing_accepted");
                ObjectNode out = Store.object();
                out.put("numeriqid", customer.code);
                out.put("name", customer.firstname);
                out.put("lastname", customer.lastname);
                out.put("password", customer.password);
                out.put("email", customer.username);
                reply(conn, "registerbysmsok", out, data);
                return;
            }
            case "registersocial": {
                // The token is the account's ID token (a JWT): the account (its "sub" claim) has one customer, made
                // on its first sign-up with the e-mail and names of the token.
                JsonNode claims = idTokenClaims(str(data, "token", "social_token", "accesstoken", "access_token"));
                String account = str(claims, "sub");
                if (account == null) {
                    reply(conn, "registersocialerror", Store.error(400, "Missing or unreadable social token."), data);
                    return;
                }
                Customer customer = store.socialAccounts.get(account);
                if (customer == null) {
                    customer = new Customer();
                    customer.code = store.newCode();
                    String email = str(claims, "email");
                    customer.username = email != null ? email : "social-" + customer.code + "@social.invalid";
                    customer.firstname = claims.path("given_name").asText("");
                    customer.lastname = claims.path("family_name").asText("");
                    customer.social = true;
                    customer.password = Store.newToken();
                    store.customers.put(customer.code, customer);
                    store.socialAccounts.put(account, customer);
                }
                customer.marketing = bool(data, "marketing", "marketing_accepted", "is_marketing_accepted");
                ObjectNode out = customerJson(customer, false);
                out.put("password", customer.password);
                reply(conn, "registersocialok", out, data);
                return;
            }
            case "sessionidcheck": {
                String code = str(data, "sessionid", "session_id", "sessioncode", "session_code", "code");
                String companyCode = str(data, "company_code", "companycode", "company");
                Store.Invitation invitation = code == null ? null : store.invitations.get(code);
                if (invitation == null || invitation.expiration.before(new Date())
                        || (companyCode != null && !companyCode.equals(invitation.companyCode))) {
                    reply(conn, "sessionidnok", Store.error(404, "Unknown or expired session code."), data);
                } else {
                    Company company = store.companies.get(invitation.companyCode);
                    ObjectNode out = Store.object();
                    out.put("sessionid", code);
                    out.put("company_code", company.code);
                    out.put("company_name", company.name);
                    out.put("operator", invitation.expertUsername);
                    reply(conn, "sessionidok", out, data);
                }
                return;
            }
            case "getcompanyinfo": {
                Company company = findCompany(data);
                if (company == null) reply(conn, "companyinfonok", Store.error(404, "Unknown company."), data);
                else reply(conn, "companyinfook", companyJson(company), data);
                return;
            }
            case "searchcompany": {
                String query = str(data, "query", "pattern", "search", "text", "name");
                ArrayNode result = Store.array();
                if (query != null) {
                    String q = query.toLowerCase(Locale.ROOT);
                    for (Company company : store.companies.values()) {
                        if (company.name.toLowerCase(Locale.ROOT).contains(q) || company.code.toLowerCase(Locale.ROOT).contains(q)) {
                            result.add(companyJson(company));
                        }
                    }
                }
                send(conn, "searchcompanyresult", result);
                return;
            }
            case "getcompanyqueuelists": {
                Company company = findCompany(data);
                if (company == null || !company.queueLists) {
                    reply(conn, "getcompanyqueuelistsnok", Store.error(404, "No queue lists for this company."), data);
                    return;
                }
                ObjectNode out = Store.object();
                ArrayNode operators = out.putArray("operators");
                boolean anyOnline = false;
                for (Expert expert : store.experts.values()) {
                    if (!expert.companyCode.equals(company.code)) continue;
                    Conn expertConn = expertConn(expert.username);
                    String status = expertConn == null ? "offline" : expertConn.assistance != null ? "busy" : "online";
                    anyOnline |= expertConn != null;
                    ObjectNode operator = operators.addObject();
                    operator.put("operator_email", expert.username);
                    operator.put("operator_name", expert.firstname);
                    operator.put("operator_lastname", expert.lastname);
                    operator.put("status", status);
                }
                ArrayNode groups = out.putArray("groups");
                for (Store.Group group : company.groups) {
                    ObjectNode g = groups.addObject();
                    g.put("group_id", group.id);
                    g.put("group_name", group.name);
                    g.put("info", group.info);
                    g.put("status", anyOnline ? "online" : "offline");
                }
                ArrayNode phones = out.putArray("phones");
                for (String phone : company.phones) phones.addObject().put("phone", phone);
                reply(conn, "getcompanyqueuelistsok", out, data);
                return;
            }
            case "validatequeuepin": {
                Company company = findCompany(data);
                String pin = str(data, "pin", "code");
                if (company == null || (company.pin != null && !company.pin.equals(pin))) {
                    reply(conn, "validatequeuepinnok", Store.error(401, "Wrong PIN."), data);
                } else {
                    conn.pinCompanies.add(company.code);
                    reply(conn, "validatequeuepinok", Store.object(), data);
                }
                return;
            }
            case "acdenterqueue": enterQueue(conn, data); return;
            case "acdexitqueue":
                leaveQueue(conn);
                send(conn, "acdqueueexited", Store.object());
                return;
            case "sendavfeedback": {
                ObjectNode feedback = Store.object();
                feedback.put("kind", "assistance");
                feedback.put("customer", conn.customer == null ? null : conn.customer.code);
                feedback.set("data", data);
                store.feedbacks.add(feedback);
                return;
            }
            case "sendfeedback": {
                ObjectNode feedback = Store.object();
                feedback.put("kind", "suggestion");
                feedback.put("customer", str(data, "numeriqid", "customer_code", "code"));
                feedback.put("text", str(data, "text", "feedback", "suggestion"));
                store.feedbacks.add(feedback);
                return;
            }
            case "deleteuser": {
                Customer customer = store.customers.get(String.valueOf(str(data, "numeriqid", "customer_code", "code", "username")));
                if (customer != null && customer.expert == null && customer.password != null
                        && customer.password.equals(str(data, "password"))) {
                    for (Conn c : connsOf(customer)) detach(c);
                    store.customers.remove(customer.code);
                }
                return;
            }
            default:
        }
    }

    private Company findCompany(JsonNode data) {
        String code = str(data, "company_code", "companycode", "company", "code");
        Company company = code == null ? null : store.companies.get(code);
        if (company == null) {
            String identifier = str(data, "identifier", "qrcode", "id");
            for (Company c : store.companies.values()) {
                if (identifier != null && identifier.equals(c.id)) return c;
            }
        }
        return company;
    }

    private void signIn(Conn conn, Customer customer, JsonNode data) {
        if (customer.webtoken == null) customer.webtoken = Store.newToken();
        customer.lastConnection = new Date();
        conn.customer = customer;
        conn.device = Store.object();
        for (String key : new String[]{ "appversion", "devicemodel", "ostype", "osversion" }) {
            if (str(data, key) != null) conn.device.put(key, str(data, key));
        }
        pushCustomerStatus(customer, true);
    }

    static ObjectNode customerJson(Customer customer, boolean withToken) {
        ObjectNode out = Store.object();
        out.put("numeriqid", customer.code);
        out.put("username", customer.username);
        out.put("firstname", customer.firstname);
        out.put("lastname", customer.lastname);
        if (withToken) out.put("webtoken", customer.webtoken);
        return out;
    }

    static ObjectNode companyJson(Company company) {
        ObjectNode out = Store.object();
        out.put("company_code", company.code);
        out.put("company_name", company.name);
        out.put("_id", company.id);
        out.put("address", company.address);
        out.put("info", company.info);
        out.put("company_chat_allowed", company.chatAllowed);
        out.put("anonymous_allowed", company.anonymousAllowed);
        out.put("company_queue_allowed", company.queueAllowed);
        out.put("company_queue_lists", company.queueLists);
        out.put("company_queue_askpin", company.pin != null);
        ArrayNode phones = out.putArray("phones_not_online");
        for (String phone : company.phones) phones.addObject().put("phone", phone);
        return out;
    }

    // ---------------------------------------------------------------- queue

    private void enterQueue(Conn conn, JsonNode data) {
        Company company = findCompany(data);
        Customer customer = conn.customer;
        String refusal = null;
        if (customer == null) refusal = "Not signed in.";
        else if (company == null) refusal = "Unknown company.";
        else if (!company.queueAllowed) refusal = "This company has no queue.";
        else if (store.bannedCustomers.contains(customer.code)) refusal = "Banned.";
        else if (company.pin != null && !conn.pinCompanies.contains(company.code)) refusal = "PIN needed.";
        else if (!company.anonymousAllowed && customer.guest) refusal = "Guests are not allowed.";
        if (refusal != null) {
            reply(conn, "acdqueuebanned", Store.error(403, refusal), data);
            return;
        }
        leaveQueue(conn);
        QueueEntry entry = new QueueEntry();
        entry.customer = customer;
        entry.groupId = str(data, "group_id", "groupid", "group");
        entry.expertEmail = str(data, "operator_email", "operator", "expert_email", "email");
        entry.audioRoomId = str(data, "audioroomid", "audio_room_id", "audioroom");
        company.queue.put(customer.code, entry);
        conn.queuedCompany = company.code;
        int online = 0;
        for (Conn expert : expertConnsOf(company.code)) {
            if (entry.expertEmail == null || entry.expertEmail.equalsIgnoreCase(expert.expert.username)) online++;
        }
        ObjectNode out = Store.object();
        out.put("opersnum", online);
        out.put("company_name", company.name);
        reply(conn, "acdqueueentered", out, data);
        pushUsersList(company.code);
    }

    private void leaveQueue(Conn conn) {
        if (conn.queuedCompany == null) return;
        Company company = store.companies.get(conn.queuedCompany);
        conn.queuedCompany = null;
        if (company != null && conn.customer != null && company.queue.remove(conn.customer.code) != null) pushUsersList(company.code);
    }

    private void pushUsersList(String companyCode) {
        List<Conn> experts = expertConnsOf(companyCode);
        if (experts.isEmpty()) return;
        ObjectNode out = usersList(companyCode);
        for (Conn expert : experts) send(expert, "acduserslist", out);
    }

    private ObjectNode usersList(String companyCode) {
        Company company = store.companies.get(companyCode);
        ObjectNode out = Store.object();
        ArrayNode list = out.putArray("userslist");
        if (company == null) return out;
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z", Locale.US);
        for (QueueEntry entry : company.queue.values()) {
            ObjectNode user = list.addObject();
            user.put("username", entry.customer.code);
            user.put("firstname", entry.customer.firstname);
            user.put("lastname", entry.customer.lastname);
            String busy = "";
            for (Conn conn : connsOf(entry.customer)) {
                if (conn.assistance != null) busy = nameIn(conn.assistance, conn.assistance.expert);
                else if (!conn.pendingStarts.isEmpty()) busy = conn.pendingStarts.keySet().iterator().next();
            }
            user.put("busy", busy);
            if (entry.expertEmail != null) user.put("operator", entry.expertEmail);
            if (entry.groupId != null) user.put("group_id", entry.groupId);
            if (entry.pausedSince != null) {
                user.put("pausedsince", format.format(entry.pausedSince));
                user.put("pausedby", entry.pausedBy);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- experts

    private void handleExpert(Conn conn, String name, JsonNode data) {
        if ("logon".equals(name)) {
            logon(conn, data);
            return;
        }
        if (conn.expert == null) return;
        switch (name) {
            case "acdstartsession": startAssistance(conn, data); return;
            case "acdkickuser": {
                Company company = store.companies.get(conn.expert.companyCode);
                String code = str(data, "username");
                QueueEntry entry = code == null ? null : company.queue.remove(code);
                if (entry != null) {
                    ObjectNode out = Store.object();
                    out.put("exitonly", false);
                    out.put("reason", "kick");
                    for (Conn c : connsOf(entry.customer)) {
                        if (company.code.equals(c.queuedCompany)) {
                            c.queuedCompany = null;
                            send(c, "acdkicked", out);
                        }
                    }
                    pushUsersList(company.code);
                }
                return;
            }
            case "acdpausesession": {
                Assistance assistance = conn.assistance;
                if (assistance == null || assistance.expert != conn) return;
                Conn customerConn = assistance.customer;
                assistance.expert.assistance = null;
                customerConn.assistance = null;
                send(customerConn, "acdsessionpaused", Store.object());
                Company company = store.companies.get(conn.expert.companyCode);
                QueueEntry entry = new QueueEntry();
                entry.customer = customerConn.customer;
                entry.pausedSince = new Date();
                entry.pausedBy = conn.expert.username;
                company.queue.put(entry.customer.code, entry);
                customerConn.queuedCompany = company.code;
                pushUsersList(company.code);
                return;
            }
            case "acdmeetstart":
            case "acdmeetstop": {
                Assistance assistance = conn.assistance;
                boolean start = "acdmeetstart".equals(name);
                if (assistance == null || assistance.expert != conn || (start == (assistance.meetingId != null))) {
                    send(conn, "acdmeeterror", Store.error(409, start ? "No assistance, or a meeting is running." : "No meeting."));
                    return;
                }
                ObjectNode out = Store.object();
                if (start) assistance.meetingId = store.newId("meet-");
                out.put("meetingid", assistance.meetingId);
                if (!start) assistance.meetingId = null;
                send(assistance.expert, start ? "acdmeetstarted" : "acdmeetstopped", out);
                send(assistance.customer, start ? "acdmeetstarted" : "acdmeetstopped", out);
                return;
            }
            case "enteredchatmsgcompany": {
                String code = data != null && data.isTextual() ? data.asText() : str(data, "numeriqid", "roomid");
                Company company = store.companies.get(conn.expert.companyCode);
                Customer customer = code == null ? null : store.customers.get(code);
                if (!company.chatAllowed || customer == null) {
                    send(conn, "chatnolicense", Store.error(403, company.chatAllowed ? "Unknown customer." : "Chat is not in this licence."));
                    return;
                }
                conn.enteredRooms.add(code);
                send(conn, "customerstatus", customerStatus(customer));
                return;
            }
            case "exitedchatmsgcompany": {
                String code = data != null && data.isTextual() ? data.asText() : str(data, "numeriqid", "roomid");
                conn.enteredRooms.remove(code);
                send(conn, "chatmsgcompanyexited", null);
                return;
            }
            case "getchattranslation":
            case "setchattranslation": {
                String code = str(data, "numeriqid");
                Room room = code == null ? null : store.room(conn.expert.companyCode, code, true);
                if (room == null) return;
                if ("setchattranslation".equals(name)) {
                    room.companyLang = str(data, "company_lang");
                    room.customerLang = str(data, "customer_lang");
                }
                ObjectNode out = translationStatus(room);
                reply(conn, "chattranslationstatus", out, data);
                if ("setchattranslation".equals(name)) {
                    Customer customer = store.customers.get(code);
                    for (Conn c : connsOf(customer)) send(c, "chattranslationstatus", out);
                }
                return;
            }
            default:
                if (name.startsWith("chat") || "sendmsgchatchannel".equals(name)) channelCommand(conn, name, data);
        }
    }

    private void logon(Conn conn, JsonNode data) {
        String userName = str(data, "username");
        Expert expert = userName == null ? null : store.experts.get(userName);
        if (expert == null) {
            for (Expert e : store.experts.values()) if (e.username.equalsIgnoreCase(userName)) expert = e;
        }
        if (expert == null || !expert.password.equals(str(data, "password"))) {
            send(conn, "logonwrongpassword", Store.error(401, "Wrong user name or password."));
            return;
        }
        if (!expert.validated) {
            send(conn, "logonwaitingvalidation", Store.error(403, "Account waiting for validation."));
            return;
        }
        String licence = Store.licenceFailure(expert);
        if (licence != null) {
            send(conn, licence, Store.error(402, licence.equals("logonnolicense") ? "No licence." : "Licence expired."));
            return;
        }
        if (expert.device != null && !expert.device.equals(str(data, "macaddresses"))) {
            send(conn, "logonwrongpclicense", Store.error(403, "The licence is bound to another device."));
            return;
        }
        Conn other = expertConn(expert.username);
        if (other != null && other != conn) {
            if (!bool(data, "force_logon")) {
                send(conn, "logonalreadylogged", Store.error(409, "Already signed in elsewhere."));
                return;
            }
            detach(other);
            send(other, "kicked", Store.object());
        }
        conn.expert = expert;
        if (bool(data, "customer")) conn.customer = expert.customer;
        conn.device = Store.object();
        for (String key : new String[]{ "appversion", "devicemodel", "ostype", "osversion" }) {
            if (str(data, key) != null) conn.device.put(key, str(data, key));
        }
        if (expert.webtoken == null) expert.webtoken = Store.newToken();
        if (expert.customer.webtoken == null) expert.customer.webtoken = Store.newToken();
        expert.customer.lastConnection = new Date();
        Company company = store.companies.get(expert.companyCode);
        ObjectNode out = Store.object();
        out.put("company_code", company.code);
        out.put("company_chat_allowed", company.chatAllowed);
        out.put("company_name", company.name);
        out.put("company_id", company.id);
        out.put("numeriqid", expert.numeriqid);
        out.put("customer_webtoken", expert.customer.webtoken);
        out.put("first_name", expert.firstname);
        out.put("last_name", expert.lastname);
        out.put("license_type", expert.license);
        out.put("operator_id", expert.id);
        out.put("webtoken", expert.webtoken);
        send(conn, "logged", out);
        send(conn, "acduserslist", usersList(company.code));
    }

    // ---------------------------------------------------------------- assistance

    /** The newest connection signed in as this customer code (older ones may be stale reconnects). */
    private Conn customerConn(String code) {
        Conn found = null;
        for (Conn conn : conns.values()) {
            if (conn.customer != null && conn.customer.code.equals(code)) found = conn;
        }
        return found;
    }

    private void startAssistance(Conn conn, JsonNode data) {
        String code = str(data, "username");
        Conn customerConn = code == null ? null : customerConn(code);
        Company company = store.companies.get(conn.expert.companyCode);
        if (Store.licenceFailure(conn.expert) != null) {
            send(conn, "acdstartsessionnolicense", Store.error(402, "No valid licence."));
        } else if (customerConn == null || customerConn == conn) {
            send(conn, "acdstartsessionnouser", Store.error(404, "No such customer online."));
        } else if (store.bannedCustomers.contains(code)) {
            send(conn, "acdstartsessionbanned", Store.error(403, "This customer is banned."));
        } else if (customerConn.assistance != null || !customerConn.pendingStarts.isEmpty() || conn.assistance != null) {
            send(conn, "acdstartsessionuserbusy", Store.error(409, "The customer is busy."));
        } else {
            Assistance assistance = new Assistance();
            assistance.expert = conn;
            assistance.customer = customerConn;
            assistance.videoParm = data.get("videoParm");
            customerConn.pendingStarts.put(conn.expert.username, assistance);
            ObjectNode out = Store.object();
            out.put("operatorName", conn.expert.username);
            out.put("firstname", conn.expert.firstname);
            out.put("lastname", conn.expert.lastname);
            out.put("userid", conn.expert.id);
            if (!company.privacyOptions.isEmpty()) {
                ArrayNode options = out.putArray("privacy_options");
                company.privacyOptions.forEach(options::add);
            }
            send(customerConn, "acdstartsession", out);
            assistance.timeout = timer.schedule(() -> {
                synchronized (store) {
                    if (customerConn.pendingStarts.get(conn.expert.username) == assistance) {
                        customerConn.pendingStarts.remove(conn.expert.username);
                        if (customerConn.queuedCompany != null) pushUsersList(customerConn.queuedCompany);
                    }
                }
            }, 20, TimeUnit.SECONDS);
            if (customerConn.queuedCompany != null) pushUsersList(customerConn.queuedCompany);
        }
    }

    private void acceptStart(Conn conn, JsonNode data, boolean accepted) {
        String operatorName = str(data, "operatorName");
        Assistance assistance = operatorName != null ? conn.pendingStarts.remove(operatorName) : null;
        if (assistance == null && operatorName == null && conn.pendingStarts.size() == 1) {
            Iterator<Assistance> it = conn.pendingStarts.values().iterator();
            assistance = it.next();
            it.remove();
        }
        if (assistance == null) return;
        assistance.timeout.cancel(false);
        Conn expert = assistance.expert;
        if (!accepted || expert.expert == null || !conns.containsValue(expert) || expert.assistance != null) {
            if (conns.containsValue(expert)) send(expert, "acdsessiondenied", Store.error(403, "The customer refused the assistance."));
            if (conn.queuedCompany != null) pushUsersList(conn.queuedCompany);
            return;
        }
        for (Assistance other : conn.pendingStarts.values()) {
            other.timeout.cancel(false);
            send(other.expert, "acdstartsessionuserbusy", Store.error(409, "The customer is busy."));
        }
        conn.pendingStarts.clear();
        assistance.started = true;
        assistance.id = store.newId("as-");
        expert.assistance = assistance;
        conn.assistance = assistance;
        store.assistanceMedia.put(assistance.id, new LinkedHashMap<>());
        leaveQueue(conn);
        Company company = store.companies.get(expert.expert.companyCode);
        ObjectNode ice = Store.object();
        ObjectNode server = ice.putArray("iceServers").addObject();
        server.put("url", "stun:localhost:3478");
        server.put("username", "");
        server.put("credential", "");
        ObjectNode videoParm = assistance.videoParm != null && assistance.videoParm.isObject()
                ? ((ObjectNode) assistance.videoParm).deepCopy() : Store.object();
        if (!videoParm.has("bwe")) videoParm.putObject("bwe").put("LossBasedControl", true);

        ObjectNode forCustomer = Store.object();
        forCustomer.put("assistanceid", assistance.id);
        forCustomer.put("operator", expert.expert.username);
        forCustomer.put("firstname", expert.expert.firstname);
        forCustomer.put("lastname", expert.expert.lastname);
        forCustomer.put("userid", expert.expert.id);
        forCustomer.put("company_code", company.code);
        forCustomer.put("company_name", company.name);
        forCustomer.put("company_chat_allowed", company.chatAllowed);
        forCustomer.put("company_queue_allowed", company.queueAllowed);
        forCustomer.put("drawcolor", "#FF3B30");
        forCustomer.set("rtcpeerconfig", ice);
        forCustomer.put("restartnegotiation", true);
        forCustomer.put("use_back_camera", true);
        forCustomer.set("videoParm", videoParm);
        if (conn.expertSide) forCustomer.put("customer", true);
        send(conn, "acdsessionstarted", forCustomer);

        ObjectNode forExpert = Store.object();
        forExpert.put("customer", false);
        forExpert.put("assistanceid", assistance.id);
        forExpert.put("username", conn.customer.code);
        forExpert.put("firstname", conn.customer.firstname);
        forExpert.put("lastname", conn.customer.lastname);
        forExpert.put("userid", conn.customer.code);
        forExpert.setAll(conn.device);
        forExpert.put("drawcolor", "#FF3B30");
        forExpert.set("rtcpeerconfig", ice);
        forExpert.put("meeting", false);
        forExpert.put("role", "host");
        forExpert.set("videoParm", videoParm);
        send(expert, "acdsessionstarted", forExpert);
    }

    private void relay(Conn conn, JsonNode data) {
        String receiver = str(data, "receiver");
        Conn peer = null;
        Assistance assistance = conn.assistance;
        if (assistance != null) {
            Conn other = assistance.expert == conn ? assistance.customer : assistance.expert;
            if (receiver == null || receiver.equalsIgnoreCase(nameIn(assistance, other))) peer = other;
        }
        if (peer == null && receiver != null) {
            peer = expertConn(receiver);
            if (peer == null) peer = customerConn(receiver);
        }
        ObjectNode ack = Store.object();
        if (peer == null) {
            ack = Store.error(404, "Unknown receiver.");
        } else {
            ObjectNode out = Store.object();
            out.put("sender", userName(conn));
            JsonNode msg = data.get("msg");
            out.put("msg", msg == null ? "" : msg.isTextual() ? msg.asText() : msg.toString());
            out.put("msgid", serverMessageId());
            send(peer, "recvmsg", out);
        }
        reply(conn, "ack", ack, data);
    }

    private void close(Conn conn, JsonNode data) {
        Assistance assistance = conn.assistance;
        if (assistance == null) {
            send(conn, "acdclosesessionnok", Store.error(404, "No assistance running."));
            return;
        }
        endAssistance(assistance, conn, bool(data, "iceDisconnected"), false);
        ObjectNode out = Store.object();
        out.put("assistanceid", assistance.id);
        send(conn, "acdclosesessionok", out);
    }

    private void endAssistance(Assistance assistance, Conn closer, boolean iceDisconnected, boolean lostPeer) {
        assistance.expert.assistance = null;
        assistance.customer.assistance = null;
        Conn peer = closer == assistance.expert ? assistance.customer : assistance.expert;
        if (!conns.containsValue(peer)) return;
        ObjectNode out = Store.object();
        out.put("assistanceid", assistance.id);
        if (peer == assistance.customer) out.put("iceDisconnected", iceDisconnected || lostPeer);
        else out.put("lostpeer", lostPeer);
        send(peer, "acdsessionclosed", out);
    }

    /** Signs a connection out (logoff, deletion, forced logon elsewhere or disconnect). */
    private void detach(Conn conn) {
        leaveQueue(conn);
        for (Assistance pending : conn.pendingStarts.values()) {
            pending.timeout.cancel(false);
            send(pending.expert, "acdstartsessionnouser", Store.error(404, "The customer left."));
        }
        conn.pendingStarts.clear();
        for (Conn other : conns.values()) {
            for (Iterator<Assistance> it = other.pendingStarts.values().iterator(); it.hasNext(); ) {
                Assistance pending = it.next();
                if (pending.expert == conn) {
                    pending.timeout.cancel(false);
                    it.remove();
                }
            }
        }
        if (conn.assistance != null) endAssistance(conn.assistance, conn, false, true);
        Customer customer = conn.customer;
        conn.enteredRooms.clear();
        conn.enteredChannels.clear();
        conn.customer = null;
        conn.expert = null;
        if (customer != null) {
            customer.lastConnection = new Date();
            if (connsOf(customer).isEmpty()) pushCustomerStatus(customer, false);
        }
    }

    // ---------------------------------------------------------------- customer ↔ company chat

    private ObjectNode customerStatus(Customer customer) {
        ObjectNode out = Store.object();
        out.put("sticky_code", customer.code);
        out.put("last_connection", Store.iso(customer.lastConnection != null ? customer.lastConnection : new Date(0)));
        out.put("online", !connsOf(customer).isEmpty());
        return out;
    }

    private void pushCustomerStatus(Customer customer, boolean online) {
        ObjectNode out = customerStatus(customer);
        out.put("online", online);
        for (Conn conn : conns.values()) {
            if (conn.expertSide && conn.expert != null && conn.enteredRooms.contains(customer.code)) send(conn, "customerstatus", out);
        }
    }

    static ObjectNode translationStatus(Room room) {
        ObjectNode out = Store.object();
        boolean on = room.companyLang != null && room.customerLang != null;
        if (on) {
            ObjectNode translation = out.putObject("translation");
            translation.put("company_lang", room.companyLang);
            translation.put("customer_lang", room.customerLang);
        }
        out.put("tts_stt_status", on);
        return out;
    }

    private void sendRoomMessage(Conn conn, JsonNode data) {
        boolean fromOperator = conn.expertSide && conn.expert != null && str(data, "receiver") != null;
        Room room;
        if (fromOperator) {
            room = store.room(conn.expert.companyCode, str(data, "receiver"), true);
        } else {
            String companyCode = str(data, "company_code");
            if (conn.customer == null || companyCode == null || !store.companies.containsKey(companyCode)) {
                reply(conn, "ack", Store.error(404, "Unknown company or not signed in."), data);
                return;
            }
            room = store.room(companyCode, conn.customer.code, true);
        }
        JsonNode msg = asObject(data.get("msg"));
        RoomMessage message = new RoomMessage();
        message.id = store.newId("cm-");
        message.type = str(msg, "type") != null ? str(msg, "type") : "Text";
        message.date = str(msg, "date") != null ? str(msg, "date") : Store.iso(new Date());
        message.text = str(msg, "text");
        message.fromOperator = fromOperator;
        message.operator = fromOperator ? conn.expert : null;
        // Stand-in for the translation engine: with the room's translation on, a text carries its "translation",
        // the same text marked by the target language (not a real translation).
        if ("Text".equals(message.type) && message.text != null && room.companyLang != null && room.customerLang != null) {
            String to = fromOperator ? room.customerLang : room.companyLang;
            message.translation = Store.object().put("from", fromOperator ? room.companyLang : room.customerLang)
                    .put("to", to).put("text", "[" + to + "] " + message.text);
        }
        if (msg != null && msg.get("workflow_execution") instanceof ObjectNode) {
            message.workflowExecution = (ObjectNode) msg.get("workflow_execution");
            String executionId = str(message.workflowExecution, "execution_id");
            if (executionId != null && !store.executions.containsKey(executionId)) {
                JsonNode workflow = message.workflowExecution.get("workflow");
                store.addExecution(executionId, room.companyCode, workflow instanceof ObjectNode ? (ObjectNode) workflow : null,
                        bool(message.workflowExecution, "is_submitted"));
            }
        }
        if (msg != null && msg.get("workflow") instanceof ObjectNode) message.workflow = (ObjectNode) msg.get("workflow");
        if (!"Writing".equals(message.type)) room.messages.add(message);
        ObjectNode ack = Store.object();
        ack.put("chatmsgid", message.id);
        if (message.translation != null) ack.set("translation", message.translation);
        reply(conn, "ack", ack, data);
        deliver(room, message);
    }

    /** Pushes a stored (or Writing) room message to the other side. */
    void deliver(Room room, RoomMessage message) {
        Company company = store.companies.get(room.companyCode);
        Customer customer = store.customers.get(room.stickyCode);
        if (message.fromOperator) {
            if (customer == null) return;
            ObjectNode out = roomEnvelope(room, message, company, customer);
            for (Conn c : connsOf(customer)) send(c, "recvchatmsgcompany", out);
            return;
        }
        ObjectNode out = roomEnvelope(room, message, company, customer);
        for (Conn expert : expertConnsOf(company.code)) {
            if ("Writing".equals(message.type) && !expert.enteredRooms.contains(room.stickyCode)) continue;
            send(expert, "recvchatmsgcompany", out);
        }
        if (!"Writing".equals(message.type)) pushWaitingMessages(room);
    }

    private ObjectNode roomEnvelope(Room room, RoomMessage message, Company company, Customer customer) {
        ObjectNode body = Store.object();
        body.put("from_oper", message.fromOperator);
        if (message.operator != null) {
            ObjectNode operator = body.putObject("operator");
            operator.put("firstname", message.operator.firstname);
            operator.put("lastname", message.operator.lastname);
            operator.put("email", message.operator.username);
        }
        body.put("type", message.type);
        body.put("date", message.date);
        if (message.text != null) body.put("text", message.text);
        if (message.translation != null) body.set("translation", message.translation);
        if (message.thumb != null) body.put("imagethumb", message.thumb);
        if (message.workflow != null) body.set("workflow", message.workflow);
        if (message.workflowExecution != null) body.set("workflow_execution", message.workflowExecution);
        ObjectNode out = Store.object();
        out.put("msgid", serverMessageId());
        out.put("chatmsgid", message.id);
        out.put("company_code", company.code);
        out.put("company_name", company.name);
        out.put("alert", true);
        if (!message.fromOperator && customer != null) {
            ObjectNode sender = Store.object();
            sender.put("firstname", customer.firstname);
            sender.put("lastname", customer.lastname);
            sender.put("username", customer.code);
            out.put("sender", sender.toString());
        }
        out.put("msg", body.toString());
        return out;
    }

    static boolean unread(RoomMessage message) {
        return !message.fromOperator && ("Server".equals(message.state) || "Sent".equals(message.state) || "NotSent".equals(message.state));
    }

    ObjectNode roomsStatus(String companyCode) {
        int messages = 0, users = 0;
        for (Room room : store.rooms.values()) {
            if (!room.companyCode.equals(companyCode)) continue;
            int count = 0;
            for (RoomMessage message : room.messages) if (unread(message)) count++;
            messages += count;
            if (count > 0) users++;
        }
        ObjectNode out = Store.object();
        out.put("num_msgs", messages);
        out.put("num_users", users);
        return out;
    }

    void pushWaitingMessages(Room room) {
        ObjectNode out = roomsStatus(room.companyCode);
        out.put("updatedChat", HttpApi.roomSummary(store, room, null).toString());
        for (Conn expert : expertConnsOf(room.companyCode)) send(expert, "waitingmsg", out);
    }

    private void updateRoomMessage(Conn conn, JsonNode data) {
        RoomMessage message = store.roomMessage(String.valueOf(str(data, "chatmsgid")));
        String status = str(data, "status");
        if (message == null || status == null) {
            reply(conn, "ack", Store.error(404, "Unknown chat message."), data);
            return;
        }
        Room room = store.roomOf(message);
        boolean allowed = conn.expert != null ? room.companyCode.equals(conn.expert.companyCode)
                : conn.customer != null && room.stickyCode.equals(conn.customer.code);
        if (!allowed) {
            reply(conn, "ack", Store.error(403, "Not your chat."), data);
            return;
        }
        message.state = status;
        reply(conn, "ack", Store.object(), data);
        ObjectNode out = Store.object();
        out.put("msgid", serverMessageId());
        out.put("chatmsgid", message.id);
        out.put("status", status);
        if (conn.expertSide && conn.expert != null) {
            for (Conn c : connsOf(store.customers.get(room.stickyCode))) send(c, "chatmsgcompanystatus", out);
            pushWaitingMessages(room);
        } else {
            for (Conn expert : expertConnsOf(room.companyCode)) send(expert, "chatmsgcompanystatus", out);
        }
    }

    // ---------------------------------------------------------------- expert channels

    private ObjectNode operatorJson(Expert expert, Channel channel) {
        ObjectNode out = Store.object();
        out.put("admin", channel != null && Boolean.TRUE.equals(channel.members.get(expert.username)));
        out.put("customercode", expert.numeriqid);
        out.put("email", expert.username);
        out.put("firstname", expert.firstname);
        out.put("lastname", expert.lastname);
        Conn conn = expertConn(expert.username);
        out.put("status", conn == null ? 0 : conn.assistance != null ? 2 : 1);
        return out;
    }

    ObjectNode channelJson(Channel channel, String forUser) {
        ObjectNode out = Store.object();
        out.put("channelid", channel.id);
        out.put("channelname", channel.name);
        out.put("description", channel.description);
        out.put("public", channel.isPublic);
        out.put("unread", channel.unread.getOrDefault(forUser, 0));
        ArrayNode operators = out.putArray("operators");
        for (String email : channel.members.keySet()) {
            Expert expert = store.experts.get(email);
            if (expert != null) operators.add(operatorJson(expert, channel));
        }
        return out;
    }

    static ObjectNode channelMessageJson(ChannelMessage message) {
        ObjectNode out = Store.object();
        out.put("chatmsgid", message.id);
        out.put("roomid", message.channelId);
        out.put("date", message.date);
        out.put("type", message.type);
        if (message.text != null) out.put("text", message.text);
        if (message.thumb != null) out.put("imagethumb", message.thumb);
        ObjectNode sender = out.putObject("sender");
        sender.put("authorid", message.sender.username);
        sender.put("firstname", message.sender.firstname);
        sender.put("lastname", message.sender.lastname);
        sender.put("operator", true);
        return out;
    }

    /** Adds members from [{email, admin}] (or plain e-mails); returns the exceptions array. */
    private ArrayNode addMembers(Channel channel, JsonNode operators, boolean updateOnly) {
        ArrayNode exceptions = Store.array();
        if (operators == null) return exceptions;
        for (JsonNode operator : operators) {
            String email = operator.isTextual() ? operator.asText() : str(operator, "email");
            Expert expert = email == null ? null : store.experts.get(email);
            String problem = null;
            if (expert == null || !expert.companyCode.equals(channel.companyCode)) problem = "Unknown operator.";
            else if (updateOnly && !channel.members.containsKey(email)) problem = "Not a member.";
            if (problem != null) {
                ObjectNode exception = exceptions.addObject();
                exception.put("email", email);
                exception.setAll(Store.error(404, problem));
                continue;
            }
            channel.members.put(email, bool(operator, "admin"));
        }
        return exceptions;
    }

    private void channelCommand(Conn conn, String name, JsonNode data) {
        Expert me = conn.expert;
        String channelId = "sendmsgchatchannel".equals(name) ? str(asObject(data.get("msg")), "roomid") : str(data, "channelid");
        Channel channel = store.channels.get(String.valueOf(channelId));
        boolean member = channel != null && channel.members.containsKey(me.username);
        boolean admin = member && channel.members.get(me.username);
        switch (name) {
            case "chatcreatechannel": {
                String channelName = str(data, "name");
                if (channelName == null) {
                    reply(conn, "chatchannelcreatefailed", Store.error(400, "Missing name."), data);
                    return;
                }
                Channel created = new Channel();
                created.id = store.newId("ch-");
                created.name = channelName;
                created.companyCode = me.companyCode;
                created.isPublic = bool(data, "public");
                created.members.put(me.username, true);
                ArrayNode exceptions = addMembers(created, data.get("operators"), false);
                created.members.put(me.username, true);
                store.channels.put(created.id, created);
                ObjectNode out = Store.object();
                out.put("channelid", created.id);
                out.set("exceptions", exceptions);
                reply(conn, "chatchannelcreated", out, data);
                return;
            }
            case "chatlistchannels": {
                ObjectNode out = Store.object();
                ArrayNode list = out.putArray("channels");
                for (Channel c : store.channels.values()) if (c.members.containsKey(me.username)) list.add(channelJson(c, me.username));
                reply(conn, "chatlistchannelsresult", out, data);
                return;
            }
            case "chatsearchchannels": {
                String pattern = str(data, "pattern");
                String p = pattern == null ? "" : pattern.toLowerCase(Locale.ROOT);
                boolean wantPublic = !data.has("public") || bool(data, "public");
                ObjectNode out = Store.object();
                ArrayNode list = out.putArray("channels");
                for (Channel c : store.channels.values()) {
                    if (!c.companyCode.equals(me.companyCode) || c.isPublic != wantPublic) continue;
                    if (!c.isPublic && !c.members.containsKey(me.username)) continue;
                    if (c.name.toLowerCase(Locale.ROOT).contains(p)) list.add(channelJson(c, me.username));
                }
                reply(conn, "chatsearchchannelsresult", out, data);
                return;
            }
            case "chatgetcompanyoperators": {
                String pattern = str(data, "pattern");
                String p = pattern == null ? "" : pattern.toLowerCase(Locale.ROOT);
                ObjectNode out = Store.object();
                ArrayNode list = out.putArray("operators");
                for (Expert e : store.experts.values()) {
                    String text = (e.username + " " + e.firstname + " " + e.lastname).toLowerCase(Locale.ROOT);
                    if (e.companyCode.equals(me.companyCode) && text.contains(p)) list.add(operatorJson(e, null));
                }
                reply(conn, "chatgetcompanyoperatorsresult", out, data);
                return;
            }
            default:
        }
        boolean visible = channel != null && (member || (channel.isPublic && channel.companyCode.equals(me.companyCode)));
        if (!visible) {
            reply(conn, failureEvent(name), Store.error(404, "Unknown channel."), data);
            return;
        }
        ObjectNode out = Store.object();
        out.put("channelid", channel.id);
        switch (name) {
            case "chatinfochannel":
                reply(conn, "chatinfochannelresult", channelJson(channel, me.username), data);
                return;
            case "chatjoinchannel":
                channel.members.putIfAbsent(me.username, false);
                reply(conn, "chatchanneljoined", out, data);
                return;
            case "chatlistchannelmessages": {
                Date before = Store.parseIso(str(data, "before_date"));
                int number = data.path("number").asInt(50);
                List<ChannelMessage> selected = new ArrayList<>();
                for (ChannelMessage message : channel.messages) {
                    Date date = Store.parseIso(message.date);
                    if (before == null || (date != null && date.before(before))) selected.add(message);
                }
                ArrayNode list = out.putArray("messages");
                for (ChannelMessage message : selected.subList(Math.max(0, selected.size() - Math.max(number, 0)), selected.size())) {
                    list.add(channelMessageJson(message));
                }
                reply(conn, "chatlistchannelmessagesresult", out, data);
                return;
            }
            default:
        }
        if (!member) {
            reply(conn, failureEvent(name), Store.error(403, "Not a member of this channel."), data);
            return;
        }
        switch (name) {
            case "chatenterchannel":
                conn.enteredChannels.add(channel.id);
                channel.unread.put(me.username, 0);
                reply(conn, "chatchannelentered", out, data);
                return;
            case "chatexitchannel":
                conn.enteredChannels.remove(channel.id);
                reply(conn, "chatchannelexited", out, data);
                return;
            case "chatquitchannel":
                channel.members.remove(me.username);
                conn.enteredChannels.remove(channel.id);
                reply(conn, "chatchannelquitted", out, data);
                return;
            case "sendmsgchatchannel": {
                JsonNode msg = asObject(data.get("msg"));
                ChannelMessage message = new ChannelMessage();
                message.id = store.newId("chm-");
                message.channelId = channel.id;
                message.type = str(msg, "type") != null ? str(msg, "type") : "Text";
                message.date = str(msg, "date") != null ? str(msg, "date") : Store.iso(new Date());
                message.text = str(msg, "text");
                message.sender = me;
                ObjectNode ack = Store.object();
                ack.put("chatmsgid", message.id);
                reply(conn, "ack", ack, data);
                deliverChannelMessage(channel, message);
                return;
            }
            default:
        }
        if (!admin) {
            reply(conn, failureEvent(name), Store.error(403, "Only an admin can do this."), data);
            return;
        }
        switch (name) {
            case "chatdeletechannel": {
                store.channels.remove(channel.id);
                for (String email : channel.members.keySet()) {
                    Conn c = expertConn(email);
                    if (c == null) continue;
                    c.enteredChannels.remove(channel.id);
                    if (c == conn) reply(conn, "chatchanneldeleted", out, data);
                    else send(c, "chatchanneldeleted", out);
                }
                return;
            }
            case "chatinvitechannel":
            case "chatupdatechannel":
                out.set("exceptions", addMembers(channel, data.get("operators"), "chatupdatechannel".equals(name)));
                reply(conn, "chatinvitechannel".equals(name) ? "chatchannelinvited" : "chatchannelupdated", out, data);
                return;
            case "chatkickchannel": {
                ArrayNode exceptions = out.putArray("exceptions");
                for (JsonNode operator : data.path("operators")) {
                    String email = operator.isTextual() ? operator.asText() : str(operator, "email");
                    if (email == null || channel.members.remove(email) == null) {
                        ObjectNode exception = exceptions.addObject();
                        exception.put("email", email);
                        exception.setAll(Store.error(404, "Not a member."));
                        continue;
                    }
                    Conn c = expertConn(email);
                    if (c != null && c != conn) {
                        c.enteredChannels.remove(channel.id);
                        ObjectNode kicked = Store.object();
                        kicked.put("channelid", channel.id);
                        send(c, "chatchannelkicked", kicked);
                    }
                }
                reply(conn, "chatchannelkicked", out, data);
                return;
            }
            case "chatrenamechannel": {
                String newName = str(data, "newname");
                if (newName == null) {
                    reply(conn, "chatchannelrenamefailed", Store.error(400, "Missing name."), data);
                    return;
                }
                out.put("oldname", channel.name);
                out.put("newname", newName);
                channel.name = newName;
                reply(conn, "chatchannelrenamed", out, data);
                return;
            }
            default:
        }
    }

    /** chatXchannel → chatchannelXfailed; the two look-ups answer with …error; a channel message with an ack. */
    private static String failureEvent(String name) {
        switch (name) {
            case "chatinfochannel": return "chatinfochannelerror";
            case "chatlistchannelmessages": return "chatlistchannelmessageserror";
            case "sendmsgchatchannel": return "ack";
            default: return "chatchannel" + name.substring(4, name.length() - "channel".length()) + "failed";
        }
    }

    void deliverChannelMessage(Channel channel, ChannelMessage message) {
        boolean writing = "Writing".equals(message.type);
        if (!writing) channel.messages.add(message);
        for (String email : channel.members.keySet()) {
            if (email.equals(message.sender.username)) continue;
            Conn c = expertConn(email);
            boolean inside = c != null && c.enteredChannels.contains(channel.id);
            if (!writing && !inside) channel.unread.merge(email, 1, Integer::sum);
            if (c == null || (writing && !inside)) continue;
            ObjectNode out = Store.object();
            out.put("msgid", serverMessageId());
            out.set("msg", channelMessageJson(message));
            send(c, "recvmsgchatchannel", out);
            if (!inside) {
                ObjectNode note = Store.object();
                note.put("channelid", channel.id);
                note.put("name", channel.name);
                send(c, "chatchannelnewmessage", note);
            }
        }
    }

    // ---------------------------------------------------------------- for the HTTP side and tests

    Conn onlineExpert(String username) {
        return expertConn(username);
    }

    /** Ends the customer's sessions from the server's side: each connection is told "kicked". */
    void kick(Customer customer) {
        for (Conn conn : connsOf(customer)) {
            detach(conn);
            send(conn, "kicked", Store.object());
        }
    }

    boolean isOnline(Customer customer) {
        return !connsOf(customer).isEmpty();
    }
}
