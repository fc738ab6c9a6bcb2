/*
 * Keeps all sockets and records in one copy of the class: start, setHelloAnswers and stored get
 * from home() the class as the system class loader loads it and forward to it by reflection, so
 * the sandboxes share it. answer picks each HTTP reply by path, with the caller taken from the
 * s-auth-id header and the body read as JSON; an unknown path gives null, which reply sends as an
 * empty 404. store returns a record's 1-based position, which serves as the feedback, scan and
 * invite id. Each UDP echo and TCP accept loop runs on a daemon thread until an IOException.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's backend and VPN servers, on loopback addresses only: the HTTP API, an
 * ip-api style /json and the house ads' images on 127.0.0.1:8080, and for each server of
 * servers.json a hello.txt on port 81, UDP echo on the config's udp2 ports and TCP accept on its
 * tcp ports. A test can stop one server's hello.txt answering (setHelloAnswers). What it stores is kept by kind ("device", "feedback", "scan", "invite", "session"),
 * one JSON text per record.
 */
public class StandInServer {
    private static final Map<String, List<String>> records = new HashMap<>();
    private static final Random random = new Random();
    // Servers whose hello.txt closes the connection unanswered.
    private static final Set<String> silent = ConcurrentHashMap.newKeySet();
    private static boolean started = false;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server: http://127.0.0.1:8080/");
    }

    /**
     * Starts the servers once per JVM. Each Robolectric sandbox loads this class again, so the
     * call goes to the copy of the application class loader when there is one.
     */
    public static void start() throws Exception {
        Class<?> home = home();
        if (home != StandInServer.class) {
            home.getMethod("start").invoke(null);
            return;
        }
        synchronized (records) {
            if (started) return;
            InputStream in = StandInServer.class.getResourceAsStream("servers.json");
            JsonObject data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
            api.createContext("/", exchange -> reply(exchange, answer(exchange, data)));
            // The house ads' images named by the remote-config defaults, PNG files beside this class.
            for (String png : new String[]{"house_icon.png", "house_image.png"}) {
                byte[] bytes = readAll(StandInServer.class.getResourceAsStream(png));
                api.createContext("/" + png, exchange -> {
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                    exchange.close();
                });
            }
            api.start();
            JsonObject config = data.getAsJsonObject("config");
            for (JsonElement server : data.getAsJsonArray("server")) {
                String ip = server.getAsJsonObject().get("ip").getAsString();
                HttpServer hello = HttpServer.create(new InetSocketAddress(ip, 81), 0);
                hello.createContext("/hello.txt", exchange -> {
                    if (silent.contains(ip)) {
                        exchange.close();
                    } else {
                        reply(exchange, "signal!\n");
                    }
                });
                hello.start();
                for (JsonElement port : config.getAsJsonArray("udp2")) {
                    echo(ip, port.getAsInt());
                }
                for (JsonElement port : config.getAsJsonArray("tcp")) {
                    ServerSocket socket = new ServerSocket();
                    socket.bind(new InetSocketAddress(ip, port.getAsInt()));
                    loop(() -> socket.accept().close());
                }
            }
            started = true;
        }
    }

    /**
     * Whether the server's hello.txt answers, as it does from the start.
     */
    public static void setHelloAnswers(String ip, boolean answers) throws Exception {
        Class<?> home = home();
        if (home != StandInServer.class) {
            home.getMethod("setHelloAnswers", String.class, boolean.class).invoke(null, ip, answers);
        } else if (answers) {
            silent.remove(ip);
        } else {
            silent.add(ip);
        }
    }

    /**
     * A copy of the records of one kind, oldest first.
     */
    @SuppressWarnings("unchecked")
    public static List<String> stored(String kind) throws Exception {
        Class<?> home = home();
        if (home != StandInServer.class) {
            return (List<String>) home.getMethod("stored", String.class).invoke(null, kind);
        }
        synchronized (records) {
            return new ArrayList<>(list(kind));
        }
    }

    private static Class<?> home() {
        try {
            return Class.forName(StandInServer.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return StandInServer.class;
        }
    }

    private static String answer(HttpExchange exchange, JsonObject data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JsonObject in = body.isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
        JsonElement caller = new JsonParser().parse(String.valueOf(exchange.getRequestHeaders().getFirst("s-auth-id")));
        JsonObject out = new JsonObject();
        synchronized (records) {
            switch (path) {
                case "/v1/device/": {
                    // A device that registers again gets its first ids back.
                    JsonObject device = find("device", "dev_id", in.get("dev_id"));
                    if (device == null) {
                        device = in;
                        device.addProperty("auth_id", list("device").size() + 1);
                        device.addProperty("auth_token", random.nextLong() & Long.MAX_VALUE);
                        store("device", device);
                    }
                    out.add("auth_id", device.get("auth_id"));
                    out.add("auth_token", device.get("auth_token"));
                    break;
                }
                case "/v1/server/":
                    out.add("config", data.get("config"));
                    out.add("server", data.get("server"));
                    break;
                case "/v1/version/":
                    out = data.getAsJsonObject("version");
                    break;
                case "/v1/feedback/":
                    out.addProperty("feedback_id", store("feedback", in));
                    break;
                case "/v1/scan/":
                    out.addProperty("scan_id", store("scan", in));
                    break;
                case "/v1/invite/": {
                    // The invited device is the caller; its model is what the inviter's list shows.
                    JsonObject device = find("device", "auth_id", caller);
                    in.add("invitee", caller);
                    in.addProperty("phone", device == null ? "" : device.get("dev_model").getAsString());
                    in.addProperty("time", System.currentTimeMillis());
                    in.addProperty("is_received", false);
                    in.addProperty("id", list("invite").size() + 1);
                    out.addProperty("invite_id", store("invite", in));
                    break;
                }
                case "/v1/invite_list/": {
                    JsonArray result = new JsonArray();
                    int skip = Integer.parseInt(query.get("start"));
                    for (String text : list("invite")) {
                        JsonObject invite = new JsonParser().parse(text).getAsJsonObject();
                        if (caller.equals(invite.get("inviter"))
                                && new JsonPrimitive(query.get("action")).equals(invite.get("action"))
                                && skip-- <= 0 && result.size() < Integer.parseInt(query.get("count"))) {
                            JsonObject item = new JsonObject();
                            for (String key : new String[]{"id", "is_received", "phone", "time"}) {
                                item.add(key, invite.get(key));
                            }
                            result.add(item);
                        }
                    }
                    out.add("result", result);
                    break;
                }
                case "/v1/invite_received/": {
                    JsonArray processed = new JsonArray();
                    List<String> invites = list("invite");
                    for (JsonElement id : in.getAsJsonArray("ids")) {
                        int index = id.getAsInt() - 1;
                        if (index < 0 || index >= invites.size()) continue;
                        JsonObject invite = new JsonParser().parse(invites.get(index)).getAsJsonObject();
                        if (caller.equals(invite.get("inviter"))) {
                            invite.addProperty("is_received", true);
                            invites.set(index, invite.toString());
                            processed.add(id);
                        }
                    }
                    out.add("processed", processed);
                    break;
                }
                case "/json":
                    out = data.getAsJsonObject("network").deepCopy();
                    out.addProperty("status", "success");
                    out.addProperty("query", exchange.getRemoteAddress().getAddress().getHostAddress());
                    break;
                default:
                    return null;
            }
        }
        return out.toString();
    }

    /**
     * UDP echo. A tunnel opens with "H<user id> <user token> <key>", kept as a session.
     */
    private static void echo(String ip, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, port));
        byte[] buf = new byte[65536];
        loop(() -> {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            if (buf[0] == 'H') {
                String[] hello = new String(buf, 1, packet.getLength() - 1, StandardCharsets.UTF_8).split(" ", 3);
                JsonObject session = new JsonObject();
                session.addProperty("server", ip);
                session.addProperty("port", port);
                session.addProperty("user_id", Long.parseLong(hello[0]));
                session.addProperty("user_token", Long.parseLong(hello[1]));
                session.addProperty("key", hello[2]);
                synchronized (records) {
                    store("session", session);
                }
            }
            socket.send(packet);
        });
    }

    private interface Step {
        void run() throws IOException;
    }

    private static void loop(Step step) {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    step.run();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static List<String> list(String kind) {
        return records.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /**
     * Returns the record's number, counted from 1.
     */
    private static int store(String kind, JsonObject record) {
        list(kind).add(record.toString());
        return list(kind).size();
    }

    private static JsonObject find(String kind, String key, JsonElement value) {
        for (String text : list(kind)) {
            JsonObject record = new JsonParser().parse(text).getAsJsonObject();
            if (record.get(key).equals(value)) return record;
        }
        return null;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(text == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }
}
