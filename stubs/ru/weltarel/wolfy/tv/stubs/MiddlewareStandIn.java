/*
 * Runs an HTTP server on the loopback address with four daemon threads, and serve() picks the
 * route by path. Image paths, stream paths and the payment page are answered directly. Every other
 * path goes through answer(), which gives 404 outside ENDPOINTS; otherwise it logs the parameters,
 * then checks for a failing endpoint, the device, and the client or auth key before it builds a
 * JSON map. All data is read from middleware.json into nested maps and lists and changed in place.
 * The test setters and the state work of each request are synchronized on the instance.
 */
package ru.weltarel.wolfy.tv.stubs;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The middleware stand-in: a small replacement of the operator's TV middleware server, for the
 * tests and the start command. It answers every endpoint the app calls from its data file
 * middleware.json, keeps all state in memory, and serves the stream, image and payment page URLs
 * its answers name. It never puts money on an account; only test code can (setBalance).
 */
public final class MiddlewareStandIn {

    // Error codes, chosen once. Every answer carries "error"; 0 is success.
    public static final int ERROR_NONE = 0;
    /** Missing or unknown auth key (also after logout). */
    public static final int ERROR_NOT_AUTHORISED = 10;
    /** Login: unknown login or wrong password. */
    public static final int ERROR_WRONG_CREDENTIALS = 11;
    /** Login and account status: the account is blocked (also a registered account past its 7 days). */
    public static final int ERROR_ACCOUNT_BLOCKED = 12;
    /** Login and account status: the account is blocked for debt. */
    public static final int ERROR_ACCOUNT_DEBT = 13;
    /** Login and account status: the account waits for activation. */
    public static final int ERROR_ACCOUNT_WAITING = 14;
    /** Any endpoint: the device parameter is not "android". */
    public static final int ERROR_DEVICE_NOT_SUPPORTED = 15;
    /** Portal settings, client list, login, register: unknown client_id or wrong api_key. */
    public static final int ERROR_UNKNOWN_CLIENT = 16;
    /** A missing or invalid parameter, or an unknown channel, category, program, genre or film. */
    public static final int ERROR_BAD_REQUEST = 20;
    /** Merchant URL and payment create: the amount is not a positive number. */
    public static final int ERROR_BAD_AMOUNT = 21;
    /** The endpoint was set failing by test code (setFailing). */
    public static final int ERROR_SERVICE_FAILURE = 50;

    // Video action answers, as VideoActionLoader reads them.
    public static final int ACTION_DONE = 0;
    public static final int ACTION_PAYMENT_ERROR = 1;
    public static final int ACTION_LOW_BALANCE = 2;
    public static final int ACTION_TOO_EARLY = 3;
    /** The purchase action the film details offer for a film with a price. */
    public static final String ACTION_BUY = "buy";

    // Account status values of the account status endpoint: 0 is active, else the login error.
    public static final int STATUS_ACTIVE = 0;

    public static final String ACCOUNT_STATUS = "/tvmiddleware/api/account/status/";
    public static final String CLIENT_LIST = "/tvmiddleware/api/portal/client/list/";
    public static final String STATISTICS = "/reports/api/stat/push/";
    public static final String LOGOUT = "/tvmiddleware/api/logout/";
    public static final String PORTAL_SETTINGS = "/tvmiddleware/api/portal/settings/list/";
    public static final String CATEGORIES = "/tvmiddleware/api/categories/list/";
    public static final String CHANNELS = "/tvmiddleware/api/channels/list/";
    public static final String CHANNEL_URL = "/tvmiddleware/api/channel/url/";
    public static final String PROGRAMS = "/tvmiddleware/api/programs/list/";
    public static final String PROGRAM_URL = "/tvmiddleware/api/program/url/";
    public static final String LOGIN = "/tvmiddleware/api/login/";
    public static final String GENRES = "/tvmiddleware/api/genre/list/";
    public static final String VIDEOS = "/tvmiddleware/api/video/list/";
    public static final String PROGRAM_CATEGORIES = "/tvmiddleware/api/program/category/list/";
    public static final String CUSTOMER_INFO = "/tvmiddleware/api/customer/info/";
    public static final String MERCHANT_URL = "/tvmiddleware/api/payment/merchant_url/";
    public static final String VIDEO_DETAIL = "/tvmiddleware/api/video/detail/";
    public static final String VIDEO_ACTION = "/tvmiddleware/api/video/action/";
    public static final String PROGRAM_CATEGORY_CHANNELS = "/tvmiddleware/api/program/category/channel/list/";
    public static final String REGISTER = "/tvmiddleware/api/account/register/";
    public static final String PAYMENT_CREATE = "/tvmiddleware/api/payment/create/";
    private static final List<String> ENDPOINTS = Arrays.asList(ACCOUNT_STATUS, CLIENT_LIST, STATISTICS, LOGOUT,
            PORTAL_SETTINGS, CATEGORIES, CHANNELS, CHANNEL_URL, PROGRAMS, PROGRAM_URL, LOGIN, GENRES, VIDEOS,
            PROGRAM_CATEGORIES, CUSTOMER_INFO, MERCHANT_URL, VIDEO_DETAIL, VIDEO_ACTION, PROGRAM_CATEGORY_CHANNELS,
            REGISTER, PAYMENT_CREATE);

    private static final String DEVICE = "android";
    private static final long HOUR = 3600;
    private static final long DAY = 24 * HOUR;
    /** Programs are one hour long; a program id is channel id * PROGRAM_ID_BASE + hours since 1970. */
    private static final long PROGRAM_ID_BASE = 1000000;
    private static final int REGISTERED_ACTIVE_DAYS = 7;
    private static final long TRAILER_MINUTES = 2;
    /** A 1x1 PNG served for every image URL (logos, channel icons, posters). */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    private static MiddlewareStandIn current;

    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Object> data;
    /** Auth key to session. */
    private final Map<String, Session> sessions = new HashMap<>();
    /** Transaction id to session id of the payments created, for the merchant page. */
    private final Map<String, String> transactions = new HashMap<>();
    private final Map<String, List<Map<String, String>>> requests = new HashMap<>();
    private final Set<String> failing = new HashSet<>();
    private boolean childClients;
    private boolean deviceSupported = true;
    private long nextLogin = 70001;
    private long nextAccountId = 2001;
    private long nextPaymentId = 1;

    private static final class Session {
        final Map<String, Object> account;
        boolean messageDelivered;

        Session(Map<String, Object> account) {
            this.account = account;
        }
    }

    private MiddlewareStandIn(int port) throws IOException {
        data = readData();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "middleware-stand-in");
                // Daemon threads, so a test JVM that forgets stop() still exits.
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /**
     * Starts a fresh stand-in (data read anew) on 127.0.0.1 at the port, stopping the one this class
     * started before.
     */
    public static synchronized MiddlewareStandIn start(int port) throws IOException {
        if (current != null) {
            current.stop();
        }
        current = new MiddlewareStandIn(port);
        return current;
    }

    /** The running stand-in, or null. */
    public static synchronized MiddlewareStandIn current() {
        return current;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (MiddlewareStandIn.class) {
            if (current == this) {
                current = null;
            }
        }
    }

    /** Picks the portal settings variant: has_child_clients 1 and a client list, or neither. */
    public synchronized void setChildClients(boolean on) {
        childClients = on;
    }

    /** While false, every endpoint answers ERROR_DEVICE_NOT_SUPPORTED, as to a device the operator does not serve. */
    public synchronized void setDeviceSupported(boolean supported) {
        deviceSupported = supported;
    }

    /** Test code only: the stand-in itself never adds money. */
    public synchronized void setBalance(String login, double balance) {
        account(login).put("balance", balance);
    }

    public synchronized double getBalance(String login) {
        return ((Number) account(login).get("balance")).doubleValue();
    }

    /** While set, the endpoint (a path constant) answers ERROR_SERVICE_FAILURE. */
    public synchronized void setFailing(String path, boolean fail) {
        if (fail) {
            failing.add(path);
        } else {
            failing.remove(path);
        }
    }

    /** Empties the video library (genres stay). */
    public synchronized void clearFilms() {
        list(data, "films").clear();
    }

    /**
     * The parameters of every request the endpoint got so far, oldest first, each with the server's
     * "time" (UTC seconds) added; for STATISTICS these are the recorded viewing reports.
     */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> got = requests.get(path);
        return got == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(got);
    }

    private Map<String, Object> account(String login) {
        Map<String, Object> account = findAccount(login);
        if (account == null) {
            throw new IllegalArgumentException("No account " + login);
        }
        return account;
    }

    private Map<String, Object> findAccount(String login) {
        for (Object account : list(data, "accounts")) {
            if (str(account, "login").equals(login)) {
                return cast(account);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        readForm(exchange.getRequestURI().getRawQuery(), params);
        readForm(new String(readAll(exchange.getRequestBody()), "UTF-8"), params);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.startsWith("/images/")) {
            send(exchange, 200, "image/png", PNG);
        } else if (path.startsWith("/streams/")) {
            int code;
            synchronized (this) {
                code = streamStatus(path, params);
                long seconds = code == 200 ? streamSeconds(path) : 0;
                if (seconds > 0) {
                    exchange.getResponseHeaders().set("X-Content-Duration", String.valueOf(seconds));
                }
            }
            send(exchange, code, "video/mp2t", code == 200 ? streamBytes() : new byte[0]);
        } else if (path.equals("/pay/")) {
            boolean known;
            synchronized (this) {
                String session = transactions.get(params.get("transaction"));
                known = session != null && session.equals(params.get("session"));
            }
            send(exchange, known ? 200 : 404, "text/html; charset=utf-8", ("<html><body>Stand-in payment page for transaction "
                    + params.get("transaction") + ". No money is moved here.</body></html>").getBytes("UTF-8"));
        } else {
            Map<String, Object> answer;
            synchronized (this) {
                answer = answer(path, params, base);
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/json; charset=utf-8", toJson(answer));
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static void readForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** About 4 KB of MPEG-TS null packets: enough for a player to start on. */
    private static byte[] streamBytes() {
        byte[] bytes = new byte[188 * 20];
        Arrays.fill(bytes, (byte) 0xFF);
        for (int i = 0; i < bytes.length; i += 188) {
            bytes[i] = 0x47;
            bytes[i + 1] = 0x1F;
            bytes[i + 3] = 0x10;
        }
        return bytes;
    }

    // ---------------------------------------------------------------- endpoints

    private Map<String, Object> answer(String path, Map<String, String> p, String base) {
        if (!ENDPOINTS.contains(path)) {
            return null;
        }
        Map<String, String> logged = new LinkedHashMap<>(p);
        logged.put("time", String.valueOf(now()));
        if (!requests.containsKey(path)) {
            requests.put(path, new ArrayList<Map<String, String>>());
        }
        requests.get(path).add(logged);
        if (failing.contains(path)) {
            return error(path, ERROR_SERVICE_FAILURE, "Service failure");
        }
        if (!deviceSupported || !DEVICE.equals(p.get("device"))) {
            return error(path, ERROR_DEVICE_NOT_SUPPORTED, "This device is not supported");
        }
        if (path.equals(PORTAL_SETTINGS) || path.equals(CLIENT_LIST) || path.equals(LOGIN) || path.equals(REGISTER)) {
            boolean apiKeyNeeded = !path.equals(PORTAL_SETTINGS);
            if (!clientIds().contains(p.get("client_id"))
                    || (apiKeyNeeded && !str(map(data, "client"), "api_key").equals(p.get("api_key")))) {
                return error(path, ERROR_UNKNOWN_CLIENT, "Unknown client");
            }
            if (path.equals(PORTAL_SETTINGS)) {
                return portalSettings(base);
            } else if (path.equals(CLIENT_LIST)) {
                return obj("error", ERROR_NONE, "clients", childClients ? list(data, "child_clients") : new ArrayList<Object>());
            }
            return path.equals(LOGIN) ? login(p) : register(p);
        }
        Session session = sessions.get(p.get("authkey"));
        if (session == null) {
            return error(path, ERROR_NOT_AUTHORISED, "Not authorised");
        }
        Map<String, Object> account = session.account;
        long now = now();
        switch (path) {
            case LOGOUT:
                sessions.remove(p.get("authkey"));
                return obj("error", ERROR_NONE);
            case ACCOUNT_STATUS:
                return accountStatus(session);
            case CUSTOMER_INFO:
                return customerInfo(account);
            case CATEGORIES:
                List<Object> categories = new ArrayList<>();
                for (Object c : list(data, "categories")) {
                    categories.add(obj("id", num(c, "id"), "name", str(c, "name"), "color", str(c, "color"),
                            "channels_count", channelsOf(num(c, "id")).size()));
                }
                return obj("error", ERROR_NONE, "categories", categories);
            case PROGRAM_CATEGORIES:
                List<Object> programCategories = new ArrayList<>();
                for (Object c : list(data, "categories")) {
                    programCategories.add(obj("id", num(c, "id"), "name", str(c, "name"), "icon_type", str(c, "icon_type")));
                }
                return obj("error", ERROR_NONE, "categories", programCategories);
            case CHANNELS:
                return obj("error", ERROR_NONE, "channels", channelList(list(data, "channels"), null, base, now));
            case PROGRAM_CATEGORY_CHANNELS:
                // The synthetic "display all" category -1 lists every channel.
                Long categoryId = number(p.get("category_id"));
                if (categoryId == null || (categoryId != -1 && find("categories", categoryId) == null)) {
                    return error(path, ERROR_BAD_REQUEST, "Unknown category");
                }
                List<Object> inCategory = categoryId == -1 ? list(data, "channels") : channelsOf(categoryId);
                return obj("error", ERROR_NONE, "programs", channelList(inCategory, categoryId == -1 ? null : categoryId, base, now));
            case CHANNEL_URL:
                Map<String, Object> channel = find("channels", number(p.get("channel_id")));
                if (channel == null) {
                    return error(path, ERROR_BAD_REQUEST, "Unknown channel");
                }
                return obj("error", ERROR_NONE, "uri", liveUrl(channel, base));
            case PROGRAMS:
                return programs(p, base, now);
            case PROGRAM_URL:
                return programUrl(p, base, now);
            case STATISTICS:
                if (number(p.get("channel_id")) == null || p.get("report_id") == null) {
                    return error(path, ERROR_BAD_REQUEST, "channel_id and report_id needed");
                }
                return obj("error", ERROR_NONE);
            case GENRES:
                if (!"films".equals(p.get("categories"))) {
                    return error(path, ERROR_BAD_REQUEST, "Unknown categories");
                }
                List<Object> genres = new ArrayList<>();
                for (Object g : list(data, "genres")) {
                    genres.add(obj("id", num(g, "id"), "name", str(g, "name"), "count", filmsOf(num(g, "id"), p).size()));
                }
                return obj("error", ERROR_NONE, "genres", genres);
            case VIDEOS:
                return videos(p, base);
            case VIDEO_DETAIL:
                Map<String, Object> film = find("films", number(p.get("video_id")));
                if (film == null) {
                    return error(path, ERROR_BAD_REQUEST, "Unknown video");
                }
                return videoDetail(film, account, base);
            case VIDEO_ACTION:
                return obj("error", videoAction(find("films", number(p.get("video_id"))), p.get("action"), account));
            case MERCHANT_URL:
                if (amount(p) <= 0) {
                    return error(path, ERROR_BAD_AMOUNT, "The amount must be a positive number");
                }
                return obj("error", ERROR_NONE, "merchant_name", "Stand-in card payments",
                        "url", base + "/pay/?transaction=%transaction_id%&session=%session_id%");
            case PAYMENT_CREATE:
                if (amount(p) <= 0) {
                    return error(path, ERROR_BAD_AMOUNT, "The amount must be a positive number");
                }
                if (p.get("template") != null && !"card".equals(p.get("template"))) {
                    return error(path, ERROR_BAD_REQUEST, "Unknown payment template");
                }
                // A payment is only created; nothing is paid, so the balance stays as it is.
                String transactionId = randomHex(8);
                String sessionId = randomHex(16);
                transactions.put(transactionId, sessionId);
                return obj("error", ERROR_NONE, "payment_id", String.valueOf(nextPaymentId++),
                        "transaction_id", transactionId, "session_id", sessionId);
            default:
                return null;
        }
    }

    /**
     * Login and account status tell the reason as status_reason, payments as error_message. The
     * account status parser drops "error", so there the code goes in "status" too.
     */
    private static Map<String, Object> error(String path, int code, String text) {
        if (path.equals(LOGIN)) {
            return obj("error", code, "status_reason", text);
        } else if (path.equals(ACCOUNT_STATUS)) {
            return obj("error", code, "status", code, "status_reason", text);
        } else if (path.equals(MERCHANT_URL) || path.equals(PAYMENT_CREATE)) {
            return obj("error", code, "error_message", text);
        }
        return obj("error", code);
    }

    private Set<String> clientIds() {
        Set<String> ids = new HashSet<>();
        ids.add(str(map(data, "client"), "id"));
        if (childClients) {
            for (Object client : list(data, "child_clients")) {
                ids.add(String.valueOf(num(client, "id")));
            }
        }
        return ids;
    }

    private Map<String, Object> portalSettings(String base) {
        Map<String, Object> settings = obj("error", ERROR_NONE);
        for (Map.Entry<String, Object> entry : map(data, "portal").entrySet()) {
            Object value = entry.getValue();
            // Logo paths of the data are served by the stand-in itself.
            settings.put(entry.getKey(), value instanceof String && ((String) value).startsWith("/") ? base + value : value);
        }
        settings.put("has_child_clients", childClients ? 1 : 0);
        return settings;
    }

    private Map<String, Object> login(Map<String, String> p) {
        Map<String, Object> account = findAccount(p.get("abonement"));
        if (account == null || !str(account, "password").equals(p.get("password"))) {
            return error(LOGIN, ERROR_WRONG_CREDENTIALS, "Wrong login or password");
        }
        int status = status(account);
        if (status != STATUS_ACTIVE) {
            return error(LOGIN, status, statusReason(status));
        }
        String authKey = randomHex(16);
        sessions.put(authKey, new Session(account));
        Map<String, Object> answer = obj("error", ERROR_NONE, "authkey", authKey, "account_id", num(account, "account_id"),
                "abonement", str(account, "login"), "contract_number", str(account, "contract_number"),
                "firstname", str(account, "firstname"), "lastname", str(account, "lastname"),
                "parent_code", str(account, "parent_code"), "utc_time", now());
        if (account.containsKey("active_until")) {
            answer.put("activation_days_left", (num(account, "active_until") - now() + DAY - 1) / DAY);
        }
        if (p.get("device_uid") != null) {
            answer.put("device_uid", p.get("device_uid"));
        }
        return answer;
    }

    /** 0 for an active account, else the login error code its status gives. */
    private int status(Map<String, Object> account) {
        String status = str(account, "status");
        if (status.equals("blocked") || (account.containsKey("active_until") && now() > num(account, "active_until"))) {
            return ERROR_ACCOUNT_BLOCKED;
        } else if (status.equals("debt")) {
            return ERROR_ACCOUNT_DEBT;
        } else if (status.equals("waiting")) {
            return ERROR_ACCOUNT_WAITING;
        }
        return STATUS_ACTIVE;
    }

    private static String statusReason(int status) {
        switch (status) {
            case ERROR_ACCOUNT_BLOCKED:
                return "The account is blocked";
            case ERROR_ACCOUNT_DEBT:
                return "The account is blocked for debt";
            case ERROR_ACCOUNT_WAITING:
                return "The account waits for activation";
            default:
                return "";
        }
    }

    private Map<String, Object> register(Map<String, String> p) {
        if ("1".equals(p.get("send_sms"))) {
            return error(REGISTER, ERROR_BAD_REQUEST, "No SMS service");
        }
        String login = String.valueOf(nextLogin++);
        String password = String.valueOf(100000 + random.nextInt(900000));
        Map<String, Object> account = obj("login", login, "password", password, "firstname", "", "lastname", "",
                "account_id", nextAccountId++, "contract_number", "R-" + login, "balance", 0.0, "monthly_fee", 300,
                "debt", 0, "parent_code", "0000", "status", "active", "active_until", now() + REGISTERED_ACTIVE_DAYS * DAY,
                "tariffs", new ArrayList<>(Arrays.<Object>asList(1L)), "payments", new ArrayList<Object>());
        list(data, "accounts").add(account);
        return obj("error", ERROR_NONE, "abonement", login, "password", password);
    }

    private Map<String, Object> accountStatus(Session session) {
        int status = status(session.account);
        Map<String, Object> answer = obj("error", ERROR_NONE, "status", status, "utc_time", now());
        if (status != STATUS_ACTIVE) {
            answer.put("status_reason", statusReason(status));
        }
        // The app stores each message it gets and shows it once, so a message goes out once per session.
        Object message = session.account.get("message");
        boolean deliver = message != null && !session.messageDelivered;
        answer.put("has_new_messages", deliver ? 1 : 0);
        if (deliver) {
            answer.put("message", obj("subject", str(message, "subject"), "text", str(message, "text")));
            session.messageDelivered = true;
        }
        return answer;
    }

    private Map<String, Object> customerInfo(Map<String, Object> account) {
        List<Object> tariffs = new ArrayList<>();
        for (Object t : list(data, "tariffs")) {
            tariffs.add(obj("id", num(t, "id"), "name", str(t, "name"), "channels_count", num(t, "channels_count"),
                    "price", str(t, "price"), "period", str(t, "period"),
                    "is_assigned", list(account, "tariffs").contains(num(t, "id")) ? 1 : 0));
        }
        double monthly = ((Number) account.get("monthly_fee")).doubleValue();
        return obj("error", ERROR_NONE, "balance", ((Number) account.get("balance")).doubleValue(),
                "monthly_payment", monthly, "annual_payment", monthly * 12,
                "current_debt_amount", ((Number) account.get("debt")).doubleValue(),
                "tariffs", tariffs, "payments", list(account, "payments"));
    }

    // ---------------------------------------------------------------- channels and programs

    private List<Object> channelsOf(long categoryId) {
        List<Object> channels = new ArrayList<>();
        for (Object c : list(data, "channels")) {
            if (list(c, "categories").contains(categoryId)) {
                channels.add(c);
            }
        }
        return channels;
    }

    /** Channel entries with their current program; category_id is the asked one or the first. */
    private List<Object> channelList(List<Object> channels, Long categoryId, String base, long now) {
        List<Object> answer = new ArrayList<>();
        for (Object c : channels) {
            Map<String, Object> program = program(cast(c), now / HOUR * HOUR, now, base);
            answer.add(obj("id", num(c, "id"), "name", str(c, "name"), "icon", base + "/images/channel_" + num(c, "id") + ".png",
                    "url", liveUrl(cast(c), base), "has_record", num(c, "has_record"),
                    "max_archive_duration", String.valueOf(num(c, "archive_days")),
                    "is_parent_control", num(c, "parental"), "is_hidden", 0, "is_favorited", 0,
                    "category_id", categoryId != null ? categoryId : list(c, "categories").get(0),
                    "program_id", program.get("id"), "program_name", program.get("name"),
                    "program_description", program.get("description"),
                    "program_begin_time", program.get("begin_time"), "program_end_time", program.get("end_time")));
        }
        return answer;
    }

    private static String liveUrl(Map<String, Object> channel, String base) {
        return base + "/streams/live/" + str(channel, "stream") + ".ts";
    }

    private Map<String, Object> programs(Map<String, String> p, String base, long now) {
        Map<String, Object> channel = find("channels", number(p.get("channel_id")));
        Long from = number(p.get("time_from"));
        Long to = number(p.get("time_to"));
        if (channel == null || from == null || to == null || from >= to || to - from > 31 * DAY) {
            return error(PROGRAMS, ERROR_BAD_REQUEST, "Unknown channel or bad time window");
        }
        List<Object> programs = new ArrayList<>();
        for (long begin = from / HOUR * HOUR; begin < to; begin += HOUR) {
            programs.add(program(channel, begin, now, base));
        }
        return obj("error", ERROR_NONE, "programs", programs);
    }

    /** The one-hour program starting at begin: titles cycle by the hour; past ones are recorded when the channel records. */
    private static Map<String, Object> program(Map<String, Object> channel, long begin, long now, String base) {
        List<Object> titles = list(channel, "programs");
        Object title = titles.get((int) ((begin / HOUR) % titles.size()));
        long id = num(channel, "id") * PROGRAM_ID_BASE + begin / HOUR;
        boolean recorded = isRecorded(channel, begin, now);
        return obj("id", id, "name", str(title, "name"), "description", str(title, "description"),
                "rating", num(channel, "rating"), "begin_time", begin, "end_time", begin + HOUR,
                "has_record", recorded ? 1 : 0, "url", recorded ? archiveUrl(channel, id, base) : "");
    }

    private static boolean isRecorded(Map<String, Object> channel, long begin, long now) {
        return num(channel, "has_record") == 1 && begin + HOUR <= now && begin >= now - num(channel, "archive_days") * DAY;
    }

    private static String archiveUrl(Map<String, Object> channel, long programId, String base) {
        return base + "/streams/archive/" + num(channel, "id") + "/" + programId + ".ts";
    }

    private Map<String, Object> programUrl(Map<String, String> p, String base, long now) {
        Map<String, Object> channel = find("channels", number(p.get("channel_id")));
        Long programId = number(p.get("program_id"));
        Long start = number(p.get("start"));
        if (channel == null || programId == null || start == null || programId / PROGRAM_ID_BASE != num(channel, "id")) {
            return error(PROGRAM_URL, ERROR_BAD_REQUEST, "Unknown channel or program");
        }
        long begin = programId % PROGRAM_ID_BASE * HOUR;
        if (!isRecorded(channel, begin, now) || start < begin || start > begin + HOUR) {
            return error(PROGRAM_URL, ERROR_BAD_REQUEST, "Not in the archive");
        }
        return obj("error", ERROR_NONE, "uri", archiveUrl(channel, programId, base) + "?start=" + start);
    }

    /** 200 for a stream of a known channel, recorded program or film; 503 for an offline channel; else 404. */
    private int streamStatus(String path, Map<String, String> p) {
        String[] parts = path.substring("/streams/".length()).replace(".ts", "").split("/");
        if (parts[0].equals("live") && parts.length == 2) {
            for (Object c : list(data, "channels")) {
                if (str(c, "stream").equals(parts[1])) {
                    return num(c, "offline") == 1 ? 503 : 200;
                }
            }
        } else if (parts[0].equals("archive") && parts.length == 3) {
            Map<String, Object> channel = find("channels", number(parts[1]));
            Long programId = number(parts[2]);
            long begin = programId == null ? 0 : programId % PROGRAM_ID_BASE * HOUR;
            Long start = p.containsKey("start") ? number(p.get("start")) : Long.valueOf(begin);
            if (channel != null && programId != null && start != null && programId / PROGRAM_ID_BASE == num(channel, "id")
                    && isRecorded(channel, begin, now()) && start >= begin && start <= begin + HOUR) {
                return 200;
            }
        } else if ((parts[0].equals("video") || parts[0].equals("trailer")) && parts.length >= 2) {
            Map<String, Object> film = find("films", number(parts[1]));
            if (film != null) {
                long episodes = num(film, "episodes");
                Long episode = parts.length == 3 ? number(parts[2]) : null;
                boolean known = parts[0].equals("trailer") ? parts.length == 2 && num(film, "trailer") == 1
                        : num(film, "announced") == 0 && (episodes == 0 ? parts.length == 2
                        : episode != null && episode >= 1 && episode <= episodes);
                if (known) {
                    return 200;
                }
            }
        }
        return 404;
    }

    /** The length of a film, episode or trailer stream in seconds, as a player reads it from the file; else 0. */
    private long streamSeconds(String path) {
        String[] parts = path.substring("/streams/".length()).replace(".ts", "").split("/");
        Map<String, Object> film = parts[0].equals("video") || parts[0].equals("trailer") ? find("films", number(parts[1])) : null;
        return film == null ? 0 : (parts[0].equals("trailer") ? TRAILER_MINUTES : num(film, "duration")) * 60;
    }

    // ---------------------------------------------------------------- video library

    /** Films of the genre; the package and announcement filters, when "1", keep only those kinds. */
    private List<Object> filmsOf(long genreId, Map<String, String> p) {
        List<Object> films = new ArrayList<>();
        for (Object f : list(data, "films")) {
            if (list(f, "genres").contains(genreId) && (!"1".equals(p.get("announcement")) || num(f, "announced") == 1)
                    && (!"1".equals(p.get("package")) || num(f, "episodes") > 0)) {
                films.add(f);
            }
        }
        return films;
    }

    private Map<String, Object> videos(Map<String, String> p, String base) {
        Long genre = number(p.get("genre"));
        Long limit = number(p.get("limit"));
        Long page = number(p.get("page"));
        if (genre == null || find("genres", genre) == null || limit == null || limit < 1 || page == null || page < 1) {
            return error(VIDEOS, ERROR_BAD_REQUEST, "Unknown genre or bad page");
        }
        List<Object> films = filmsOf(genre, p);
        List<Object> videos = new ArrayList<>();
        for (long i = (page - 1) * limit; i < films.size() && i < page * limit; i++) {
            Object f = films.get((int) i);
            videos.add(obj("id", num(f, "id"), "name", str(f, "name"), "thumbnail_small", poster(f, base),
                    "year", num(f, "year"), "genres", genreNames(f), "provider", provider(f)));
        }
        return obj("error", ERROR_NONE, "count", films.size(), "videos", videos);
    }

    private String genreNames(Object film) {
        StringBuilder names = new StringBuilder();
        for (Object id : list(film, "genres")) {
            names.append(names.length() > 0 ? ", " : "").append(str(find("genres", (Long) id), "name"));
        }
        return names.toString();
    }

    private static String poster(Object film, String base) {
        return base + "/images/film_" + num(film, "id") + ".png";
    }

    private static String provider(Object film) {
        return str(film, "provider").isEmpty() ? "Stand-in Studio" : str(film, "provider");
    }

    private Map<String, Object> videoDetail(Map<String, Object> film, Map<String, Object> account, String base) {
        long id = num(film, "id");
        String duration = String.valueOf(num(film, "duration"));
        String videoUrl = base + "/streams/video/" + id;
        List<Object> actions = new ArrayList<>();
        if (num(film, "price") == 0 || list(account, "purchased").contains(id)) {
            long episodes = num(film, "episodes");
            if (episodes == 0) {
                actions.add(obj("action", "get_video_url", "caption", str(film, "name"), "url", videoUrl + ".ts",
                        "video_id", id, "file_id", 1, "duration", duration));
            }
            for (long n = 1; n <= episodes; n++) {
                actions.add(obj("action", "get_video_url", "caption", "Episode " + n, "url", videoUrl + "/" + n + ".ts",
                        "video_id", id, "file_id", n, "duration", duration));
            }
        } else {
            actions.add(obj("action", ACTION_BUY, "caption", "Buy for " + num(film, "price"), "price", num(film, "price"),
                    "video_id", id, "url", "", "duration", duration));
        }
        if (num(film, "trailer") == 1) {
            actions.add(obj("action", "get_trailer_url", "caption", "Trailer", "url", base + "/streams/trailer/" + id + ".ts",
                    "video_id", id, "duration", String.valueOf(TRAILER_MINUTES)));
        }
        // "id" goes first: the app's parser links the actions to the id read before them.
        return obj("error", ERROR_NONE, "id", id, "name", str(film, "name"), "name_orig", str(film, "name_orig"),
                "thumbnail_small", poster(film, base), "thumbnail_big", poster(film, base),
                "description", str(film, "description"), "year", num(film, "year"), "genres", genreNames(film),
                "countries", str(film, "countries"), "provider", provider(film), "is_parent_control", num(film, "parental"),
                "is_season", num(film, "episodes") > 0 ? 1 : 0, "is_announcement", num(film, "announced"), "is_package", 0,
                "rating", num(film, "rating"), "kinopoisk_rating", dbl(film, "kinopoisk_rating"),
                "imdb_rating", dbl(film, "imdb_rating"), "duration", num(film, "duration"), "position", 0,
                "actors_info", list(film, "actors_info"), "actions", actions);
    }

    /** Buys the film from the account's balance. */
    private int videoAction(Map<String, Object> film, String action, Map<String, Object> account) {
        if (film == null || !ACTION_BUY.equals(action) || num(film, "price") <= 0 || list(account, "purchased").contains(num(film, "id"))) {
            return ACTION_PAYMENT_ERROR;
        }
        if (num(film, "announced") == 1) {
            return ACTION_TOO_EARLY;
        }
        double balance = ((Number) account.get("balance")).doubleValue();
        long price = num(film, "price");
        if (balance < price) {
            return ACTION_LOW_BALANCE;
        }
        account.put("balance", balance - price);
        list(account, "purchased").add(num(film, "id"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        list(account, "payments").add(obj("datetime", format.format(new Date(now() * 1000)),
                "comment", "Purchase: " + str(film, "name"), "amount", String.valueOf(-price)));
        return ACTION_DONE;
    }

    // ---------------------------------------------------------------- data helpers

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static double amount(Map<String, String> p) {
        try {
            return Double.parseDouble(p.get("amount"));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Long number(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Map<String, Object> find(String collection, Long id) {
        for (Object item : list(data, collection)) {
            if (id != null && num(item, "id") == id) {
                return cast(item);
            }
        }
        return null;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }

    private static Map<String, Object> map(Object map, String key) {
        return cast(cast(map).get(key));
    }

    /** The list under the key, created empty when absent. */
    @SuppressWarnings("unchecked")
    private static List<Object> list(Object map, String key) {
        if (!cast(map).containsKey(key)) {
            cast(map).put(key, new ArrayList<Object>());
        }
        return (List<Object>) cast(map).get(key);
    }

    private static String str(Object map, String key) {
        Object value = cast(map).get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static long num(Object map, String key) {
        Object value = cast(map).get(key);
        return value == null ? 0 : ((Number) value).longValue();
    }

    private static double dbl(Object map, String key) {
        Object value = cast(map).get(key);
        return value == null ? 0 : ((Number) value).doubleValue();
    }

    // ---------------------------------------------------------------- JSON

    private static Map<String, Object> readData() throws IOException {
        InputStream in = MiddlewareStandIn.class.getResourceAsStream("middleware.json");
        if (in == null) {
            throw new IOException("middleware.json is not on the classpath");
        }
        try {
            JsonParser parser = new JsonFactory().createParser(in);
            parser.nextToken();
            return cast(read(parser));
        } finally {
            in.close();
        }
    }

    /** Reads the value at the current token: objects to maps, arrays to lists, integers to Long. */
    private static Object read(JsonParser parser) throws IOException {
        JsonToken token = parser.currentToken();
        if (token == JsonToken.START_OBJECT) {
            Map<String, Object> map = new LinkedHashMap<>();
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String name = parser.currentName();
                parser.nextToken();
                map.put(name, read(parser));
            }
            return map;
        } else if (token == JsonToken.START_ARRAY) {
            List<Object> list = new ArrayList<>();
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                list.add(read(parser));
            }
            return list;
        } else if (token == JsonToken.VALUE_STRING) {
            return parser.getText();
        } else if (token == JsonToken.VALUE_NUMBER_INT) {
            return parser.getLongValue();
        } else if (token == JsonToken.VALUE_NUMBER_FLOAT) {
            return parser.getDoubleValue();
        } else if (token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE) {
            return parser.getBooleanValue();
        }
        return null;
    }

    private static byte[] toJson(Object value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonGenerator generator = new JsonFactory().createGenerator(out);
        write(generator, value);
        generator.close();
        return out.toByteArray();
    }

    private static void write(JsonGenerator generator, Object value) throws IOException {
        if (value instanceof Map) {
            generator.writeStartObject();
            for (Map.Entry<String, Object> entry : cast(value).entrySet()) {
                generator.writeFieldName(entry.getKey());
                write(generator, entry.getValue());
            }
            generator.writeEndObject();
        } else if (value instanceof List) {
            generator.writeStartArray();
            for (Object item : (List<?>) value) {
                write(generator, item);
            }
            generator.writeEndArray();
        } else if (value instanceof Integer || value instanceof Long) {
            generator.writeNumber(((Number) value).longValue());
        } else if (value instanceof Number) {
            generator.writeNumber(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            generator.writeBoolean((Boolean) value);
        } else if (value == null) {
            generator.writeNull();
        } else {
            generator.writeString(String.valueOf(value));
        }
    }
}
