/*
 * Stand-in for the RPdb server, which can't be had here. It keeps users' API keys, attributes and
 * entries in memory, serves the REST API of app/client/RpdbApi.java on localhost and commands the
 * clients connected to its WebSocket (no_db entries, execution requests, updates). Every answer is
 * computed from what the clients sent.
 *
 * Start: StubServer PORT USER:PASSWORD [USER:PASSWORD ...] [--version VERSION] [--installer FILE]
 */
package rpdbstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class StubServer extends Dispatcher {

    static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final String PARAMETER_ANY = "<#~NotNULL~Any~#>";
    static final String EMPTY_ARRAY = "~~~~~~#EmptyArray!!NotNull#~~~~~~~";

    private final Gson gson = new Gson();
    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, JsonObject> keys = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final AtomicLong noDbIds = new AtomicLong();
    private final String version;
    private final Path installer;

    /** The data of one user */
    static final class Account {
        final Map<Long, JsonObject> attributes = new LinkedHashMap<>();
        final Map<Long, JsonObject> entries = new LinkedHashMap<>();
        final List<JsonObject> changes = new ArrayList<>();
        final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
        final Map<Long, CompletableFuture<JsonObject>> executions = new ConcurrentHashMap<>();
        long version = 0;
    }

    public StubServer(Map<String, String> users, String version, Path installer) {
        this.passwords.putAll(users);
        users.keySet().forEach(user -> accounts.put(user, new Account()));
        this.version = version;
        this.installer = installer;
        server.setDispatcher(this);
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
    }

    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> users = new HashMap<>();
        String version = "1.0.0";
        Path installer = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--version")) {
                version = args[++i];
            } else if (args[i].equals("--installer")) {
                installer = Path.of(args[++i]);
            } else {
                users.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
            }
        }
        StubServer stub = new StubServer(users, version, installer);
        stub.start(Integer.parseInt(args[0]));
        System.out.println("RPdb server stand-in on http://127.0.0.1:" + stub.getPort() + "/ (WebSocket ws://127.0.0.1:" + stub.getPort() + "/socket)");
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            return handle(request);
        } catch (Exception e) {
            return error(400, "BAD_REQUEST", String.valueOf(e));
        }
    }

    private MockResponse handle(RecordedRequest request) throws Exception {
        HttpUrl url = request.getRequestUrl();
        String method = request.getMethod();
        List<String> path = url.pathSegments().stream().filter(s -> !s.isEmpty()).toList();
        String first = path.isEmpty() ? "" : path.get(0);
        Map<String, String> form = parseForm(request.getBody());

        // Calls that need no key
        if (first.equals("healthz")) {
            return new MockResponse().setResponseCode(200);
        }
        if (first.equals("info")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("version", version);
            answer.addProperty("version_date", LocalDateTime.now().format(FORMAT));
            return json(200, answer);
        }
        if (first.equals("download")) {
            if (installer == null || !Files.exists(installer)) {
                return error(404, "NOT_FOUND", "No installer available");
            }
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(installer)));
        }
        if (first.equals("api-key") && path.size() == 1 && method.equals("POST")) {
            return createKey(request, form);
        }

        JsonObject key = request.getHeader("X-Api-Key") == null ? null : keys.get(request.getHeader("X-Api-Key"));
        if (key == null) {
            return error(401, "AUTH_TOKEN_INCORRECT", "The API key is not valid");
        }
        String user = key.get("username").getAsString();
        Account account = accounts.get(user);
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(socketListener(account));
        }
        synchronized (account) {
            switch (first) {
                case "api-key":
                    return apiKey(method, path, form, account);
                case "attribute":
                    return attribute(method, path, form, account);
                case "entry":
                    return entry(method, path, url, form, account);
                case "update":
                    return update(Long.parseLong(path.get(1)), url.queryParameter("later_than"), account);
                case "profile":
                    return profiles(account);
                default:
                    return error(404, "NOT_FOUND", "Unknown path " + url.encodedPath());
            }
        }
    }

    // ------------------------------------------------------------------ API keys

    private MockResponse createKey(RecordedRequest request, Map<String, String> form) {
        String user = request.getHeader("Username");
        String password = request.getHeader("Password");
        if (user == null || password == null || !password.equals(passwords.get(user))) {
            return error(401, "AUTH_USER_PASSWORD_INCORRECT", "Wrong user name or password");
        }
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        StringBuilder token = new StringBuilder();
        for (byte b : random) {
            token.append(String.format("%02x", b));
        }
        JsonObject key = new JsonObject();
        key.addProperty("id", ids.incrementAndGet());
        key.addProperty("username", user);
        key.addProperty("api-key", token.toString());
        key.addProperty("alias", form.get("alias"));
        key.addProperty("os", form.get("os"));
        key.addProperty("os_version", form.get("os_version"));
        key.addProperty("create_date", LocalDateTime.now().format(FORMAT));
        keys.put(token.toString(), key);
        return json(200, key);
    }

    private MockResponse apiKey(String method, List<String> path, Map<String, String> form, Account account) {
        if (method.equals("PROPFIND")) {
            JsonObject found = keys.get(form.get("x-api-key"));
            return found == null ? error(404, "NOT_FOUND", "No such API key") : json(200, found);
        }
        if (method.equals("DELETE") && path.size() == 2) {
            return keys.remove(path.get(1)) == null ? error(404, "NOT_FOUND", "No such API key") : message(200, "The API key was deleted");
        }
        if (method.equals("POST") && path.size() == 2 && path.get(1).equals("execution")) {
            // Marks executed 'execute always' entries; each item carries its id as data
            JsonArray items = new JsonArray();
            int successful = 0;
            for (int i = 0; form.containsKey("bulk[" + i + "]"); i++) {
                long id = Long.parseLong(form.get("bulk[" + i + "]"));
                JsonObject entry = account.entries.get(id);
                if (entry != null) {
                    entry.addProperty("executed", true);
                    successful++;
                }
                items.add(bulkItem(entry != null, entry != null ? gson.toJsonTree(id) : null, "No entry with id " + id));
            }
            return bulk(items, successful, "Executed entries were registered");
        }
        return error(405, "METHOD_NOT_ALLOWED", method + " is not allowed here");
    }

    // ------------------------------------------------------------------ attributes

    private MockResponse attribute(String method, List<String> path, Map<String, String> form, Account account) {
        if (method.equals("GET")) {
            JsonArray list = new JsonArray();
            account.attributes.values().forEach(list::add);
            return json(200, list);
        }
        if (method.equals("POST")) {
            String name = form.get("name");
            if (name == null || name.isBlank()) {
                return error(400, "ATTRIBUTE_NAME_MISSING", "The attribute needs a name");
            }
            if (account.attributes.values().stream().anyMatch(a -> a.get("name").getAsString().equals(name))) {
                return error(409, "ATTRIBUTE_EXISTS", "An attribute with the name '" + name + "' exists already");
            }
            JsonObject attribute = new JsonObject();
            attribute.addProperty("id", ids.incrementAndGet());
            attribute.addProperty("name", name);
            attribute.addProperty("executeAlways", Boolean.parseBoolean(form.get("execute_always")));
            attribute.addProperty("noDB", Boolean.parseBoolean(form.get("no_db")));
            JsonObject execResponse = new JsonObject();
            execResponse.addProperty("enabled", Boolean.parseBoolean(form.get("exec_response")));
            execResponse.addProperty("allowDelayedExecution", false);
            attribute.add("execResponse", execResponse);
            attribute.add("parameters", new JsonArray());
            attribute.addProperty("rights", "all");
            account.attributes.put(attribute.get("id").getAsLong(), attribute);
            change(account, "attribute", "created", attribute, List.of());
            return json(200, withMessage(attribute, "The attribute '" + name + "' was created"));
        }
        if (method.equals("DELETE") && path.size() == 2) {
            JsonObject removed = account.attributes.remove(Long.parseLong(path.get(1)));
            if (removed == null) {
                return error(404, "NOT_FOUND", "No attribute with id " + path.get(1));
            }
            List<JsonObject> entries = account.entries.values().stream()
                    .filter(e -> e.getAsJsonObject("attribute").get("id").equals(removed.get("id"))).toList();
            entries.forEach(e -> account.entries.remove(e.get("id").getAsLong()));
            change(account, "attribute", "deleted", removed, entries);
            return message(200, "The attribute '" + removed.get("name").getAsString() + "' was deleted");
        }
        return error(405, "METHOD_NOT_ALLOWED", method + " is not allowed here");
    }

    // ------------------------------------------------------------------ entries

    private MockResponse entry(String method, List<String> path, HttpUrl url, Map<String, String> form, Account account) throws Exception {
        if (method.equals("GET") && path.size() == 2) {
            JsonObject entry = account.entries.get(Long.parseLong(path.get(1)));
            return entry == null ? error(404, "NOT_FOUND", "No entry with id " + path.get(1)) : json(200, entry);
        }
        if (method.equals("GET") || method.equals("DELETE")) {
            for (int i = 0; url.queryParameter("executed[" + i + "]") != null; i++) {
                JsonObject executed = account.entries.get(Long.parseLong(url.queryParameter("executed[" + i + "]")));
                if (executed != null) {
                    executed.addProperty("executed", true);
                }
            }
            List<JsonObject> found = filter(account, url);
            if (method.equals("GET")) {
                JsonArray list = new JsonArray();
                found.forEach(list::add);
                return json(200, list);
            }
            JsonArray deletedIds = new JsonArray();
            found.forEach(e -> {
                account.entries.remove(e.get("id").getAsLong());
                deletedIds.add(e.get("id"));
            });
            if (!found.isEmpty()) {
                change(account, "entry", "deleted", null, found);
            }
            JsonObject answer = withMessage(new JsonObject(), found.size() + " entries were deleted");
            answer.addProperty("count", found.size());
            answer.add("ids", deletedIds);
            return json(200, answer);
        }
        if (method.equals("POST")) {
            return createEntry(form, account);
        }
        if (method.equals("PATCH") && path.size() == 2) {
            JsonObject entry = account.entries.get(Long.parseLong(path.get(1)));
            if (entry == null) {
                return error(404, "NOT_FOUND", "No entry with id " + path.get(1));
            }
            String problem = applyFields(entry, form, "", account);
            if (problem != null) {
                return error(400, "INVALID_VALUE", problem);
            }
            change(account, "entry", "updated", entry, List.of());
            return json(200, withMessage(entry.deepCopy(), "The entry was updated"));
        }
        if (method.equals("PATCH")) {
            JsonArray items = new JsonArray();
            int successful = 0;
            for (int i = 0; form.containsKey("bulk[" + i + "][id]"); i++) {
                JsonObject entry = account.entries.get(Long.parseLong(form.get("bulk[" + i + "][id]")));
                String problem = entry == null ? "No entry with id " + form.get("bulk[" + i + "][id]")
                        : applyFields(entry, form, "bulk[" + i + "]", account);
                if (problem == null) {
                    successful++;
                    change(account, "entry", "updated", entry, List.of());
                }
                items.add(bulkItem(problem == null, problem == null ? entry.deepCopy() : null, problem));
            }
            return bulk(items, successful, successful + " entries were updated");
        }
        return error(405, "METHOD_NOT_ALLOWED", method + " is not allowed here");
    }

    private MockResponse createEntry(Map<String, String> form, Account account) throws Exception {
        JsonObject attribute = form.get("attribute") == null ? null : account.attributes.get(Long.parseLong(form.get("attribute")));
        if (attribute == null) {
            return error(404, "ATTRIBUTE_NOT_FOUND", "No attribute with id " + form.get("attribute"));
        }
        JsonObject entry = new JsonObject();
        entry.add("attribute", attribute.deepCopy());
        entry.addProperty("creationTimeString", LocalDateTime.now().format(FORMAT));
        entry.add("parameters", new JsonArray());
        String problem = applyFields(entry, form, "", account);
        if (problem == null && !entry.has("dateTimeString")) {
            problem = "The entry needs a date, an offset or a date pattern";
        }
        if (problem != null) {
            return error(400, "INVALID_VALUE", problem);
        }
        JsonObject execResponse = attribute.getAsJsonObject("execResponse");
        if (execResponse.get("enabled").getAsBoolean()) {
            // Asks the connected clients to execute the entry and answers with the first response
            entry.addProperty("id", ids.incrementAndGet());
            int timeout = form.get("timeout") != null ? Integer.parseInt(form.get("timeout"))
                    : execResponse.has("defaultTimeout") ? execResponse.get("defaultTimeout").getAsInt() : 10;
            CompletableFuture<JsonObject> answer = new CompletableFuture<>();
            account.executions.put(entry.get("id").getAsLong(), answer);
            send(account, "exec_response", entry);
            try {
                // Waiting releases the account, so the answering client can be served meanwhile
                long deadline = System.currentTimeMillis() + timeout * 1000L;
                while (!answer.isDone() && System.currentTimeMillis() < deadline) {
                    account.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
                if (!answer.isDone()) {
                    return error(504, "NO_CLIENT_ANSWERED", "No client answered within " + timeout + " seconds");
                }
                return json(200, withMessage(answer.get(), "The entry was executed"));
            } finally {
                account.executions.remove(entry.get("id").getAsLong());
            }
        }
        if (attribute.get("noDB").getAsBoolean()) {
            // Not stored: only the connected clients get it
            entry.addProperty("id", -noDbIds.incrementAndGet());
            JsonArray list = new JsonArray();
            list.add(entry);
            send(account, "no_db", list);
            return json(200, withMessage(entry.deepCopy(), "The entry was sent to the clients"));
        }
        entry.addProperty("id", ids.incrementAndGet());
        account.entries.put(entry.get("id").getAsLong(), entry);
        change(account, "entry", "created", entry, List.of());
        return json(200, withMessage(entry.deepCopy(), "The entry was created"));
    }

    /**
     * Applies the form fields (with the given prefix) to the entry; returns a problem or null
     */
    private String applyFields(JsonObject entry, Map<String, String> form, String prefix, Account account) {
        String attributeId = form.get(prefix + (prefix.isEmpty() ? "attribute" : "[attribute]"));
        if (attributeId != null) {
            JsonObject attribute = account.attributes.get(Long.parseLong(attributeId));
            if (attribute == null) {
                return "No attribute with id " + attributeId;
            }
            entry.add("attribute", attribute.deepCopy());
        }
        String dateTime = form.get(field(prefix, "date_time"));
        String offset = form.get(field(prefix, "offset"));
        String pattern = form.get(field(prefix, "offset_pattern"));
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        LocalDateTime date = null;
        try {
            if (dateTime != null) {
                date = LocalDateTime.parse(dateTime, FORMAT);
            } else if (pattern != null) {
                date = fromPattern(pattern, now, Boolean.parseBoolean(form.get(field(prefix, "keep_date_on_overflow"))));
            } else if (offset != null) {
                date = now.plusSeconds(offsetSeconds(offset));
                if (Boolean.parseBoolean(form.get(field(prefix, "full_minutes")))) {
                    date = date.truncatedTo(ChronoUnit.MINUTES);
                }
            }
        } catch (Exception e) {
            return "Invalid date, offset or pattern: " + e.getMessage();
        }
        if (date != null) {
            entry.addProperty("dateTimeString", date.format(FORMAT));
            entry.addProperty("dateTimeExecutionString", date.format(FORMAT));
        }
        String parameters = field(prefix, "parameters");
        if (EMPTY_ARRAY.equals(form.get(parameters))) {
            entry.add("parameters", new JsonArray());
        } else if (form.keySet().stream().anyMatch(k -> k.startsWith(parameters + "["))) {
            JsonArray list = new JsonArray();
            while (form.keySet().stream().anyMatch(k -> k.startsWith(parameters + "[" + list.size() + "]"))) {
                JsonObject parameter = new JsonObject();
                String position = parameters + "[" + list.size() + "]";
                parameter.addProperty("value", form.get(position + "[value]"));
                parameter.addProperty("preset", form.get(position + "[preset]"));
                if (form.get(position + "[parameter_id]") != null) {
                    parameter.addProperty("parameterId", Long.parseLong(form.get(position + "[parameter_id]")));
                }
                list.add(parameter);
            }
            entry.add("parameters", list);
        }
        return null;
    }

    private static String field(String prefix, String name) {
        return prefix.isEmpty() ? name : prefix + "[" + name + "]";
    }

    /** An offset like 90, 10m, 1h30m or 2d (seconds without unit) */
    static long offsetSeconds(String offset) {
        long seconds = 0;
        java.util.regex.Matcher part = java.util.regex.Pattern.compile("(\\d+)([dhms]?)").matcher(offset.replace("+", "").strip());
        int end = 0;
        while (part.find() && part.start() == end) {
            long value = Long.parseLong(part.group(1));
            seconds += switch (part.group(2)) {
                case "d" -> value * 86400;
                case "h" -> value * 3600;
                case "m" -> value * 60;
                default -> value;
            };
            end = part.end();
        }
        if (end == 0 || end != offset.replace("+", "").strip().length()) {
            throw new IllegalArgumentException("offset '" + offset + "'");
        }
        return seconds;
    }

    /**
     * A full date, or a time HH:mm[:ss] of today; a time that has passed moves to tomorrow unless
     * the date is kept
     */
    static LocalDateTime fromPattern(String pattern, LocalDateTime now, boolean keepDate) {
        if (pattern.contains("T")) {
            return LocalDateTime.parse(pattern, FORMAT);
        }
        String[] parts = pattern.split(":");
        LocalDateTime date = now.withHour(Integer.parseInt(parts[0])).withMinute(Integer.parseInt(parts[1]))
                .withSecond(parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
        return date.isBefore(now) && !keepDate ? date.plusDays(1) : date;
    }

    /** The entries matching the filters of the query, earliest date first */
    private List<JsonObject> filter(Account account, HttpUrl url) {
        List<String> entryIds = indexed(url, "ids");
        List<String> attributeIds = indexed(url, "attribute");
        List<String> parameters = indexed(url, "parameters");
        String earlierThan = url.queryParameter("earlier_than");
        String laterThan = url.queryParameter("later_than");
        String pattern = url.queryParameter("pattern");
        boolean onlyNew = "false".equals(url.queryParameter("old_dates"));
        String now = LocalDateTime.now().format(FORMAT);
        int max = url.queryParameter("max_entries") == null ? Integer.MAX_VALUE : Integer.parseInt(url.queryParameter("max_entries"));
        return account.entries.values().stream().filter(e -> {
            String date = e.get("dateTimeString").getAsString();
            if (e.has("executed") || !entryIds.isEmpty() && !entryIds.contains(e.get("id").getAsString())
                    || !attributeIds.isEmpty() && !attributeIds.contains(e.getAsJsonObject("attribute").get("id").getAsString())
                    || earlierThan != null && date.compareTo(earlierThan) >= 0 || laterThan != null && date.compareTo(laterThan) <= 0
                    || pattern != null && !date.startsWith(pattern) || onlyNew && date.compareTo(now) < 0) {
                return false;
            }
            JsonArray values = e.getAsJsonArray("parameters");
            for (int i = 0; i < parameters.size(); i++) {
                if (parameters.get(i).equals(PARAMETER_ANY)) {
                    continue;
                }
                JsonElement value = i < values.size() ? values.get(i).getAsJsonObject().get("value") : null;
                if (value == null || value.isJsonNull() || !value.getAsString().equals(parameters.get(i))) {
                    return false;
                }
            }
            return true;
        }).sorted(Comparator.comparing(e -> e.get("dateTimeString").getAsString())).limit(max).map(JsonObject::deepCopy).toList();
    }

    private static List<String> indexed(HttpUrl url, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; url.queryParameter(name + "[" + i + "]") != null; i++) {
            values.add(url.queryParameter(name + "[" + i + "]"));
        }
        return values;
    }

    // ------------------------------------------------------------------ changes and profiles

    /**
     * Records a change under a new version and sends it to the connected clients
     */
    private void change(Account account, String kind, String operation, JsonObject object, List<JsonObject> deletedEntries) {
        account.version++;
        JsonObject change = new JsonObject();
        change.addProperty("version", account.version);
        change.addProperty("time", LocalDateTime.now().format(FORMAT));
        change.addProperty("kind", kind);
        change.addProperty("operation", operation);
        if (object != null) {
            change.add("object", object.deepCopy());
        }
        JsonArray entries = new JsonArray();
        deletedEntries.forEach(entries::add);
        change.add("entries", entries);
        account.changes.add(change);
        send(account, "update", buildUpdate(account, List.of(change)));
    }

    private MockResponse update(long fromVersion, String laterThan, Account account) {
        List<JsonObject> changes = account.changes.stream()
                .filter(c -> c.get("version").getAsLong() > fromVersion)
                .filter(c -> fromVersion >= 0 || laterThan == null || c.get("time").getAsString().compareTo(laterThan) >= 0)
                .toList();
        if (changes.isEmpty()) {
            return new MockResponse().setResponseCode(204);
        }
        return json(200, buildUpdate(account, changes));
    }

    private JsonObject buildUpdate(Account account, List<JsonObject> changes) {
        JsonObject update = new JsonObject();
        update.addProperty("version", account.version);
        update.addProperty("versionDateString", LocalDateTime.now().format(FORMAT));
        for (String kind : new String[] { "entry", "attribute" }) {
            JsonObject details = new JsonObject();
            for (String list : new String[] { "deleted", "deletedPre", "updated", "created" }) {
                details.add(list, new JsonArray());
            }
            for (JsonObject change : changes) {
                String operation = change.get("operation").getAsString();
                if (change.get("kind").getAsString().equals(kind)) {
                    if (operation.equals("deleted") && change.has("object")) {
                        details.getAsJsonArray("deleted").add(change.getAsJsonObject("object").get("id"));
                    } else if (!operation.equals("deleted")) {
                        details.getAsJsonArray(operation).add(change.get("object"));
                    }
                }
                if (kind.equals("entry")) {
                    change.getAsJsonArray("entries").forEach(e -> {
                        details.getAsJsonArray("deleted").add(e.getAsJsonObject().get("id"));
                        details.getAsJsonArray("deletedPre").add(e);
                    });
                }
            }
            update.add(kind, details);
        }
        return update;
    }

    /** One profile of all attributes of the user */
    private MockResponse profiles(Account account) {
        JsonObject profile = new JsonObject();
        profile.addProperty("id", 1);
        profile.addProperty("name", "All");
        profile.addProperty("sortOrder", 0);
        JsonArray attributeIds = new JsonArray();
        account.attributes.keySet().forEach(attributeIds::add);
        profile.add("attributes", attributeIds);
        JsonArray list = new JsonArray();
        list.add(profile);
        return json(200, list);
    }

    // ------------------------------------------------------------------ WebSocket

    private void send(Account account, String type, JsonElement payload) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.add(type.equals("no_db") ? "noDB" : type, payload);
        account.sockets.forEach(socket -> socket.send(message.toString()));
    }

    private WebSocketListener socketListener(Account account) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                account.sockets.add(webSocket);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // A SocketResponse answers an execution request
                JsonObject response = gson.fromJson(text, JsonObject.class).getAsJsonObject("exec_response");
                if (response != null && response.has("entryId")) {
                    CompletableFuture<JsonObject> waiting = account.executions.get(response.get("entryId").getAsLong());
                    synchronized (account) {
                        if (waiting != null) {
                            waiting.complete(response);
                        }
                        account.notifyAll();
                    }
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                account.sockets.remove(webSocket);
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                account.sockets.remove(webSocket);
            }
        };
    }

    // ------------------------------------------------------------------ answers

    private static Map<String, String> parseForm(Buffer body) {
        Map<String, String> form = new LinkedHashMap<>();
        String text = body.readUtf8();
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int split = pair.indexOf('=');
                form.put(URLDecoder.decode(split < 0 ? pair : pair.substring(0, split), StandardCharsets.UTF_8),
                        split < 0 ? "" : URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static JsonObject withMessage(JsonObject object, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("client", text);
        object.add("message", message);
        return object;
    }

    private static MockResponse message(int code, String text) {
        return json(code, withMessage(new JsonObject(), text));
    }

    private static MockResponse error(int code, String id, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("message", text);
        error.addProperty("id", id);
        error.addProperty("code", code);
        JsonObject container = new JsonObject();
        container.add("error", error);
        return json(code, container);
    }

    private JsonObject bulkItem(boolean success, JsonElement data, String problem) {
        JsonObject item = new JsonObject();
        item.addProperty("status", success ? "success" : "error");
        item.addProperty("code", success ? 200 : 404);
        if (success) {
            item.add("data", data);
        } else {
            JsonObject error = new JsonObject();
            error.addProperty("message", problem);
            error.addProperty("id", "NOT_FOUND");
            error.addProperty("code", 404);
            item.add("error", error);
        }
        return item;
    }

    private static MockResponse bulk(JsonArray items, int successful, String text) {
        JsonObject overview = new JsonObject();
        overview.addProperty("successful", successful);
        overview.addProperty("errors", items.size() - successful);
        overview.addProperty("exists", 0);
        JsonObject answer = withMessage(new JsonObject(), text);
        answer.add("overview", overview);
        answer.add("response", items);
        return json(successful == items.size() ? 200 : 400, answer);
    }
}
