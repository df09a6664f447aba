// Stand-in for the company's SignalR 2 hub "JobHud": negotiate, then the WebSocket transport
// (connect, reconnect, invocations and their results, server events, keep-alives) and abort.
package dispatchserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs a loopback-only HTTP listener that imitates a SignalR 2 hub named JobHud: a negotiate
 * request creates a Session keyed by a random token, and a connect or reconnect WebSocket upgrade
 * that carries that token attaches the socket's output stream to that Session. Each accepted
 * socket gets its own daemon thread, and client text frames are parsed as invocations, passed to
 * DispatchServer.hubInvoke and answered on the same socket, while Session.event pushes server
 * events. A keep-alive thread sends "{}" to every session every five seconds, abort removes the
 * session, and a failed write only detaches the stream.
 */
final class HubServer {
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /** One client connection; events reach it once its WebSocket is open. */
    static final class Session {
        final String token;
        volatile OutputStream out;
        volatile String driverNo;
        private final AtomicLong cursor = new AtomicLong();

        Session(String token) {
            this.token = token;
        }

        /** Invokes a client event: {"C":cursor,"M":[{"H":"JobHud","M":event,"A":args}]}. */
        void event(String method, JsonElement... args) {
            JsonObject call = new JsonObject();
            call.addProperty("H", "JobHud");
            call.addProperty("M", method);
            JsonArray a = new JsonArray();
            for (JsonElement arg : args) a.add(arg);
            call.add("A", a);
            JsonObject message = new JsonObject();
            message.addProperty("C", "c-" + cursor.incrementAndGet());
            JsonArray m = new JsonArray();
            m.add(call);
            message.add("M", m);
            send(message.toString());
        }

        synchronized void send(String text) {
            OutputStream o = out;
            if (o == null) return;
            try {
                byte[] payload = text.getBytes(StandardCharsets.UTF_8);
                o.write(0x81);
                if (payload.length < 126) {
                    o.write(payload.length);
                } else if (payload.length < 65536) {
                    o.write(126);
                    o.write(payload.length >> 8);
                    o.write(payload.length & 0xFF);
                } else {
                    o.write(127);
                    for (int i = 7; i >= 0; i--) o.write(i > 3 ? 0 : (payload.length >> (8 * i)) & 0xFF);
                }
                o.write(payload);
                o.flush();
            } catch (IOException e) {
                out = null;
            }
        }
    }

    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final DispatchServer server;
    private final ServerSocket socket;

    HubServer(DispatchServer server, int port) throws IOException {
        this.server = server;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "hub-accept");
        accept.setDaemon(true);
        accept.start();
        Thread keepAlive = new Thread(this::keepAliveLoop, "hub-keepalive");
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    void close() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> handle(client), "hub-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void keepAliveLoop() {
        while (!socket.isClosed()) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            for (Session s : sessions.values()) s.send("{}");
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery == null) return q;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private void handle(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String[] requestLine = readLine(in).split(" ");
            if (requestLine.length < 2) return;
            Map<String, String> headers = new HashMap<>();
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            String target = requestLine[1];
            int qm = target.indexOf('?');
            String path = qm < 0 ? target : target.substring(0, qm);
            Map<String, String> q = query(qm < 0 ? null : target.substring(qm + 1));
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            in.readNBytes(length);

            if (path.endsWith("/negotiate")) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, new Session(token));
                JsonObject n = new JsonObject();
                n.addProperty("Url", "/signalr");
                n.addProperty("ConnectionToken", token);
                // The connection id is the same string as the token here, unlike SignalR 2, where
                // the connection token is a protected value distinct from the connection id.
                n.addProperty("ConnectionId", token);
                n.addProperty("KeepAliveTimeout", 20.0);
                n.addProperty("DisconnectTimeout", 30.0);
                n.addProperty("TryWebSockets", true);
                n.addProperty("ProtocolVersion", "1.3");
                respond(out, 200, n.toString());
            } else if ((path.endsWith("/connect") || path.endsWith("/reconnect"))
                    && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                Session session = sessions.get(q.get("connectionToken"));
                if (session == null) {
                    respond(out, 404, "{}");
                    return;
                }
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((headers.get("sec-websocket-key") + WS_GUID).getBytes(StandardCharsets.ISO_8859_1)));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                session.out = out;
                readFrames(session, in);
            } else if (path.endsWith("/abort")) {
                Session session = sessions.remove(q.getOrDefault("connectionToken", ""));
                if (session != null) session.out = null;
                respond(out, 200, "");
            } else if (path.endsWith("/start")) {
                respond(out, 200, "{\"Response\":\"started\"}");
            } else {
                respond(out, 404, "{}");
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static void respond(OutputStream out, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + " OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    /** Reads the client's masked frames until it closes; each text message is one hub invocation. */
    private void readFrames(Session session, InputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b0 = in.read();
            int b1 = in.read();
            if (b0 < 0 || b1 < 0) break;
            long len = b1 & 0x7F;
            if (len == 126) len = (in.read() << 8) | in.read();
            else if (len == 127) {
                len = 0;
                for (int i = 0; i < 8; i++) len = (len << 8) | in.read();
            }
            byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : new byte[4];
            byte[] payload = in.readNBytes((int) len);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            int opcode = b0 & 0x0F;
            // A Close frame ends the loop without a Close frame sent back, while RFC 6455 has an
            // endpoint answer a Close it did not start with its own Close.
            if (opcode == 8) break;
            // Ping frames are dropped with no Pong reply, while RFC 6455 requires an endpoint to
            // answer a Ping with a Pong.
            if (opcode == 9) continue;
            if (opcode == 1 || opcode == 0) {
                message.write(payload);
                if ((b0 & 0x80) != 0) {
                    invoke(session, message.toString(StandardCharsets.UTF_8));
                    message.reset();
                }
            }
        }
        session.out = null;
    }

    /** {"I":id,"H":"JobHud","M":method,"A":[args]} answered by {"I":id,"R":result} or {"I":id,"E":error}. */
    private void invoke(Session session, String text) {
        JsonObject call = JsonParser.parseString(text).getAsJsonObject();
        JsonObject reply = new JsonObject();
        reply.add("I", call.get("I"));
        try {
            JsonElement result = server.hubInvoke(session, call.get("M").getAsString(), call.getAsJsonArray("A"));
            if (result != null) reply.add("R", result);
        } catch (RuntimeException e) {
            reply.addProperty("E", String.valueOf(e.getMessage()));
        }
        session.send(reply.toString());
    }
}
