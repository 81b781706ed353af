/*
 * Stand-in for the dispatch server that both kits talk to, for the tests and the example on this
 * machine; it is not the real server. HTTP: GET /getuid and /query. TCP: frames of one type byte
 * and a writeUTF JSON string. It knows each connection by the suid of the frames it sends, answers
 * a streamer's type 1, passes types 3 and 4 on to the connection of tuid unchanged, and keeps a
 * room per streamer for /query.
 */
package dispatcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class Dispatcher {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 8300;
    public static final int TCP_PORT = 8301;

    /** What reached it, in order: "GET /path?query", "type json" for a frame, "closed". */
    public final BlockingQueue<String> log = new LinkedBlockingQueue<>();

    private final int hb;
    private final AtomicInteger next = new AtomicInteger();
    private final Map<String, DataOutputStream> connections = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private HttpServer http;
    private ServerSocket tcp;
    private Thread acceptor;

    private static class Room {
        String rtmp;
        String gid;
        boolean open;
        final Set<String> members = ConcurrentHashMap.newKeySet();
    }

    /** @param hb the heartbeat interval in seconds that it hands to streamers */
    public Dispatcher(int hb) {
        this.hb = hb;
    }

    public synchronized void start() throws IOException {
        tcp = new ServerSocket();
        tcp.bind(new InetSocketAddress(HOST, TCP_PORT));
        ServerSocket server = tcp;
        acceptor = new Thread(() -> accept(server), "Dispatcher:accept");
        acceptor.start();
        http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Stops listening and closes every connection, as a restart or a network drop does. */
    public synchronized void stop() throws IOException, InterruptedException {
        if (tcp.isClosed()) {
            return;
        }
        tcp.close();
        // the listening socket is let go only when the thread blocked in accept has woken
        acceptor.join();
        for (Socket socket : sockets) {
            socket.close();
        }
        sockets.clear();
        connections.clear();
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        log.add("GET " + exchange.getRequestURI());
        String path = exchange.getRequestURI().getPath();
        JSONObject answer = null;
        if (path.equals("/getuid")) {
            String pre = param(query, "uid_pre");
            if (!pre.isEmpty()) {
                answer = put(new JSONObject(), "uid", pre + "_" + next.incrementAndGet());
            }
        } else if (path.equals("/query")) {
            String rtmp = param(query, "trtmp");
            if (!rtmp.isEmpty()) {
                answer = describe(rtmp);
            }
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String param(String query, String name) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name) && kv.length == 2) {
                    return URLDecoder.decode(kv[1], "UTF-8");
                }
            }
        }
        return "";
    }

    private JSONObject describe(String rtmp) {
        JSONObject answer = put(new JSONObject(), "is_open", 0);
        for (Map.Entry<String, Room> entry : rooms.entrySet()) {
            Room room = entry.getValue();
            if (room.open && rtmp.equals(room.rtmp)) {
                JSONArray members = new JSONArray();
                for (String member : room.members) {
                    members.put(put(new JSONObject(), "rtmp", member));
                }
                put(answer, "is_open", 1);
                put(answer, "members", members);
                put(answer, "ip", HOST);
                put(answer, "port", TCP_PORT);
                put(answer, "suid", entry.getKey());
                put(answer, "srtmp", room.rtmp);
                put(answer, "gid", room.gid);
                put(answer, "ack", 1);
                put(answer, "hb", hb);
            }
        }
        return answer;
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                new Thread(() -> read(socket), "Dispatcher:read").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket socket) {
        DataOutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte type = in.readByte();
                String json = in.readUTF();
                log.add(type + " " + json);
                if (!json.isEmpty()) {
                    handle(type, new JSONObject(json), json, out);
                }
            }
        } catch (IOException | JSONException e) {
            log.add("closed");
            sockets.remove(socket);
            DataOutputStream gone = out;
            connections.values().removeIf(connection -> connection == gone);
        }
    }

    private void handle(int type, JSONObject frame, String json, DataOutputStream out) throws IOException {
        String suid = frame.optString("suid");
        String tuid = frame.optString("tuid");
        if (!suid.isEmpty()) {
            connections.put(suid, out);
        }
        switch (type) {
            case 1:
                JSONObject answer = put(new JSONObject(), "ack", 0);
                put(answer, "gid", "");
                put(answer, "hb", hb);
                if (frame.has("srtmp")) {
                    Room room = rooms.computeIfAbsent(suid, uid -> new Room());
                    if (!room.open) {
                        room.gid = "g" + next.incrementAndGet();
                        room.open = true;
                    }
                    room.rtmp = frame.optString("srtmp");
                    put(answer, "ack", 1);
                    put(answer, "gid", room.gid);
                }
                send(out, 1, answer.toString());
                break;
            case 4:
                // a member is the fan's stream: the streamer's stop names it as trtmp, the fan's
                // as srtmp
                Room sourceRoom = rooms.get(suid);
                Room targetRoom = rooms.get(tuid);
                if (frame.has("stop")) {
                    if (sourceRoom != null) {
                        sourceRoom.members.remove(frame.optString("trtmp"));
                    }
                    if (targetRoom != null) {
                        targetRoom.members.remove(frame.optString("srtmp"));
                    }
                } else if (targetRoom != null && targetRoom.open && frame.has("srtmp")) {
                    targetRoom.members.add(frame.optString("srtmp"));
                }
                // a type 4 frame goes on to tuid like a type 3 one
            case 3:
                DataOutputStream target = connections.get(tuid);
                if (target != null) {
                    send(target, type, json);
                }
                break;
            case 6:
                Room closed = rooms.get(suid);
                if (closed != null) {
                    closed.open = false;
                    closed.members.clear();
                }
                break;
            default:
                break;
        }
    }

    private static void send(DataOutputStream out, int type, String json) throws IOException {
        synchronized (out) {
            out.writeByte(type);
            out.writeUTF(json);
            out.flush();
        }
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
