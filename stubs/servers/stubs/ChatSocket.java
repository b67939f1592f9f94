/*
 * Replacement for the chat socket at MELON_WS_URL, part of ReplacementServers. JSON text frames:
 * a socket opened with ?token=<melon token> sends {"to","text","uuid"}, which reaches the addressee's sockets
 * as {"from","text","uuid","unix_time"} (kept until one connects) and is acknowledged as {"ack": uuid};
 * a socket opened with &room=<room> as well sends a JSON string to the room's other members as {"from","text"}.
 */
package stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class ChatSocket extends WebSocketServer {

    final ReplacementServers servers;
    final Map<String, Set<WebSocket>> sockets = new HashMap<>();
    final Map<String, List<String>> waiting = new HashMap<>();
    final Map<String, Set<WebSocket>> rooms = new HashMap<>();
    final CountDownLatch started = new CountDownLatch(1);

    ChatSocket(ReplacementServers servers, int port) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", port));
        this.servers = servers;
        start();
        started.await();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        Map<String, Object> query = ReplacementServers.form(URI.create(handshake.getResourceDescriptor()).getRawQuery());
        String user;
        synchronized (servers) {
            user = servers.melonTokens.get(ReplacementServers.str(query, "token"));
        }
        if (user == null) {
            conn.close(4001, "invalid_token");
            return;
        }
        String room = (String) query.get("room");
        conn.setAttachment(new String[]{user, room});
        if (room != null) {
            rooms.computeIfAbsent(room, k -> new HashSet<>()).add(conn);
            return;
        }
        sockets.computeIfAbsent(user, k -> new HashSet<>()).add(conn);
        List<String> kept = waiting.remove(user);
        if (kept != null) {
            kept.forEach(conn::send);
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String frame) {
        String[] who = conn.getAttachment();
        try {
            if (who[1] != null) {
                String out = new JSONObject().put("from", who[0]).put("text", new JSONTokener(frame).nextValue()).toString();
                for (WebSocket member : rooms.get(who[1])) {
                    if (member != conn) {
                        member.send(out);
                    }
                }
                return;
            }
            JSONObject message = new JSONObject(frame);
            String to = message.getString("to");
            String out = new JSONObject().put("from", who[0]).put("text", message.getString("text"))
                    .put("uuid", message.getString("uuid")).put("unix_time", System.currentTimeMillis() / 1000).toString();
            Set<WebSocket> open = sockets.getOrDefault(to, new HashSet<>());
            if (open.isEmpty()) {
                waiting.computeIfAbsent(to, k -> new ArrayList<>()).add(out);
            }
            for (WebSocket socket : open) {
                socket.send(out);
            }
            conn.send(new JSONObject().put("ack", message.getString("uuid")).toString());
        } catch (JSONException e) {
            conn.close(4002, "bad_frame");
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String[] who = conn.getAttachment();
        if (who != null) {
            (who[1] != null ? rooms.get(who[1]) : sockets.get(who[0])).remove(conn);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }
}
