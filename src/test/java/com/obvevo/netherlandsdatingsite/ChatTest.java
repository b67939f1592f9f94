/*
 * Tests the chat path between the app and the servers' chat socket. A Peer WebSocket client plays
 * the other user, and startChat signs up and runs WSService until the user has two sockets open.
 * The tests check that stopping the service closes those sockets, that direct messages travel both
 * ways and are recorded in the app's SQLite tables, and that room messages go out through one
 * local broadcast and come back through another.
 */
package com.obvevo.netherlandsdatingsite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {

    // another user's chat client on the chat socket
    static class Peer extends WebSocketClient {
        /**
         * The list is filled on the client's own thread and read from the test thread, hence a
         * copy-on-write list.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        Peer(String melonToken, String query) throws Exception {
            // The query is appended as is, so it must be empty or begin with &. connectBlocking
            // waits for the handshake, so the socket is open by the time the constructor returns.
            super(URI.create(SimpleConstants.MELON_WS_URL + "?token=" + melonToken + query));
            connectBlocking();
        }

        @Override public void onOpen(ServerHandshake handshake) {}
        @Override public void onMessage(String message) { received.add(message); }
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception ex) {}
    }

    // the main screen starts WSService, which opens the user's sockets
    static ServiceController<WSService> startChat(String me) {
        signUp(me);
        // Robolectric only records started services, so the intent WSService was started with is
        // taken off the queue and the service is created and started by hand.
        ServiceController<WSService> service = Robolectric.buildService(WSService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        // sockets counts every connection whose attachment names the user, direct and room ones
        // alike.
        waitFor(() -> sockets(me) == 2);
        return service;
    }

    static long sockets(String user) {
        return servers.chat.getConnections().stream().filter(c -> user.equals(((String[]) c.getAttachment())[0])).count();
    }

    @Test
    public void stoppingTheServiceClosesItsSockets() {
        String me = unique("me");
        startChat(me).destroy();
        // destroy() runs the service's onDestroy, and the count falling to zero shows that
        // stopping it closes every socket it opened.
        waitFor(() -> sockets(me) == 0);
    }

    @Test
    public void messagesGoBothWaysAndAreKept() throws Exception {
        String other = unique("pal");
        Peer peer = new Peer(otherUser(other)[0], "");
        String me = unique("me");
        startChat(me);
        Robolectric.buildActivity(ShowProfileActivity.class, new Intent(app(), ShowProfileActivity.class).putExtra("username", other))
                .setup().get().findViewById(R.id.buttonSendMessage).performClick();
        ConversationActivity conversation = started(ConversationActivity.class);
        type(conversation, R.id.editTextMessage, "hello");
        conversation.findViewById(R.id.buttonSend).performClick();
        // The peer connected before anything was sent, so the message arrives live rather than
        // being held back for later.
        waitFor(() -> peer.received.size() == 1);
        JSONObject got = new JSONObject(peer.received.get(0));
        assertEquals(me + " hello", got.getString("from") + " " + got.getString("text"));
        String uuid = got.getString("uuid");
        // The socket answers {"ack": uuid}, and the test expects the app to then mark its messages
        // row with that uuid as seen by the server.
        waitFor(() -> "1".equals(column("select is_seen_by_server from messages where uuid = ?", uuid)));

        // The reply's uuid is fixed because the receiving user is new in every run.
        peer.send(new JSONObject().put("to", me).put("text", "hi back").put("uuid", "u1").toString());
        ListView listView = (ListView) conversation.findViewById(R.id.listView);
        waitFor(() -> listView.getCount() == 2);
        // Row 0 holds the message that was sent and row 1 the reply, which is shown as "sender:
        // text".
        assertEquals(other + ": hi back", listView.getItemAtPosition(1));
        // The test expects the conversation row for the peer to stay unseen after an incoming
        // message, even while the conversation screen is open.
        assertEquals("0", column("select is_seen from conversations where with_user = ?", other));
        peer.close();
    }

    @Test
    public void roomMessagesGoBothWays() throws Exception {
        String other = unique("pal");
        Peer peer = new Peer(otherUser(other)[0], "&room=" + SimpleConstants.CAYIR_ROOM);
        String me = unique("me");
        startChat(me);
        List<String> heard = new CopyOnWriteArrayList<>();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app());
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra("from") + " " + intent.getStringExtra("text"));
            }
        }, new IntentFilter(SimpleConstants.CAYIR_MESSAGE_TO_CLIENT));

        // The app sends room text through the CAYIR_MESSAGE_TO_SERVER local broadcast. The service
        // must pass it to the room socket, which reports it to the peer as {"from","text"}.
        broadcasts.sendBroadcast(new Intent(SimpleConstants.CAYIR_MESSAGE_TO_SERVER).putExtra("text", "hi all"));
        waitFor(() -> peer.received.size() == 1);
        // The exact string comparison also fixes the key order: from, then text.
        assertEquals("{\"from\":\"" + me + "\",\"text\":\"hi all\"}", peer.received.get(0));

        // Room frames carry a JSON string, so quote() turns hi room into "hi room".
        peer.send(JSONObject.quote("hi room"));
        waitFor(() -> heard.size() == 1);
        assertEquals(other + " hi room", heard.get(0));
        peer.close();
    }

    static String column(String sql, String arg) {
        // Opens a new helper on every call and closes only the cursor. It returns the first column
        // of the first row as text, or null when no row matches.
        try (Cursor cursor = new SimpleSqliteHelper(app()).getReadableDatabase().rawQuery(sql, new String[]{arg})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
