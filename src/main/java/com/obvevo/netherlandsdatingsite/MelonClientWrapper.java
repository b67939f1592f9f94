/*
 * Keeps one chat socket, authenticated with the stored melon_token, and ties it to the local
 * message tables. An outgoing MELON_MESSAGE_TO_SERVER broadcast becomes a JSON frame with to, text
 * and uuid. Each incoming frame is either an ack, which marks the stored row with that uuid as
 * seen by the server, or a message. A message is inserted, its conversation row is inserted or
 * updated as unseen, and MELON_MESSAGE_TO_CLIENT is broadcast with the sender. The static connect,
 * open and close helpers are also used by CayirClientWrapper. Construct first, then onStart to
 * connect, and onDestroy to unregister and close.
 */
package com.obvevo.netherlandsdatingsite;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

// The user's chat: messages to and from other users over the chat socket, kept in SimpleSqliteHelper's tables
public class MelonClientWrapper {

    private final Context mContext;
    /**
     * This is its own helper instance, not the one ConversationActivity opens, but both read and
     * write the same tables.
     */
    private final SimpleSqliteHelper mSqliteHelper;
    /**
     * Stays null until onStart. It holds a pending, failed or open connection.
     */
    private Future<WebSocket> mWebSocket;
    private final BroadcastReceiver mReceiver;

    public MelonClientWrapper(Context context) {
        mContext = context;
        mSqliteHelper = new SimpleSqliteHelper(context);

        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                WebSocket webSocket = open(mWebSocket);
                // Messages broadcast while there is no open socket are dropped, and their rows
                // never get an ack.
                if (webSocket == null) {
                    return;
                }
                try {
                    // With org.json, putting a null value removes the key, so a missing extra
                    // leaves that field out of the frame.
                    webSocket.send(new JSONObject()
                            .put("to", intent.getStringExtra("to"))
                            .put("text", intent.getStringExtra("text"))
                            .put("uuid", intent.getStringExtra("uuid")).toString());
                } catch (JSONException e) {
                    Log.d("melon", "send", e);
                }
            }
        }, new IntentFilter(SimpleConstants.MELON_MESSAGE_TO_SERVER));
    }

    public void onStart() {
        if (open(mWebSocket) != null) {
            return;
        }
        // The empty query adds nothing after the token, unlike the room parameter added by
        // CayirClientWrapper.
        mWebSocket = connect(mContext, "", new WebSocket.StringCallback() {
            @Override
            public void onStringAvailable(String s) {
                try {
                    // A frame that is not valid JSON, or lacks a required field, is logged and
                    // dropped.
                    onMessage(new JSONObject(s));
                } catch (JSONException e) {
                    Log.d("melon", "receive", e);
                }
            }
        });
    }

    public void onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        close(mWebSocket);
    }

    private void onMessage(JSONObject message) throws JSONException {
        SQLiteDatabase db = mSqliteHelper.getWritableDatabase();

        // An ack names the uuid the client created for a sent message. An unknown uuid updates no
        // rows and is otherwise ignored.
        if (message.has("ack")) {
            ContentValues seen = new ContentValues();
            seen.put(SimpleSqliteHelper.MESSAGE_IS_SEEN_BY_SERVER, "1");
            db.update(SimpleSqliteHelper.TABLE_MESSAGES, seen, SimpleSqliteHelper.MESSAGE_UUID + " = ?", new String[]{message.getString("ack")});
            return;
        }

        String from = message.getString("from");
        // getString and getLong throw before any write, so a frame without from, unix_time, text
        // or uuid leaves the database unchanged.
        long unix_time = message.getLong("unix_time");

        ContentValues values = new ContentValues();
        values.put(SimpleSqliteHelper.MESSAGE_FROM_USER, from);
        values.put(SimpleSqliteHelper.MESSAGE_TEXT, message.getString("text"));
        // The sender is also the conversation partner, which is the column ConversationActivity
        // filters on.
        values.put(SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH, from);
        values.put(SimpleSqliteHelper.MESSAGE_UNIX_TIME, unix_time);
        values.put(SimpleSqliteHelper.MESSAGE_UUID, message.getString("uuid"));
        db.insert(SimpleSqliteHelper.TABLE_MESSAGES, null, values);

        ContentValues conversation = new ContentValues();
        conversation.put(SimpleSqliteHelper.CONVERSATION_WITH_USER, from);
        conversation.put(SimpleSqliteHelper.CONVERSATION_UPDATED_AT, unix_time);
        conversation.put(SimpleSqliteHelper.CONVERSATION_IS_SEEN, 0);
        // Update first and insert only if no row matched. For example, the first message from
        // user1 inserts their conversation row, and later messages only move its time and mark it
        // unseen.
        if (db.update(SimpleSqliteHelper.TABLE_CONVERSATIONS, conversation, SimpleSqliteHelper.CONVERSATION_WITH_USER + " = ?", new String[]{from}) == 0) {
            db.insert(SimpleSqliteHelper.TABLE_CONVERSATIONS, null, conversation);
        }

        // The writes above are finished before this broadcast, so receivers that reload from the
        // table see the new row. The intent carries only the sender.
        Intent intent = new Intent(SimpleConstants.MELON_MESSAGE_TO_CLIENT);
        intent.putExtra("from", from);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    // opens the chat socket as the signed-in user, query added to its address; its messages go to callback
    static Future<WebSocket> connect(Context context, String query, final WebSocket.StringCallback callback) {
        String melon_token = PreferenceManager.getDefaultSharedPreferences(context).getString("melon_token", "");
        // The address is MELON_WS_URL, then ?token= with the encoded token, then query. An empty
        // token still sends token= with no value.
        return AsyncHttpClient.getDefaultInstance().websocket(SimpleConstants.MELON_WS_URL + "?token=" + Uri.encode(melon_token) + query, null,
                new AsyncHttpClient.WebSocketConnectCallback() {
                    @Override
                    public void onCompleted(Exception ex, WebSocket webSocket) {
                        // A failed connect is only logged. open then returns null, and the next
                        // onStart tries again.
                        if (ex != null) {
                            Log.d("melon", "connect", ex);
                        } else {
                            webSocket.setStringCallback(callback);
                        }
                    }
                });
    }

    // cancels the connecting socket, or closes it once it is open
    static void close(Future<WebSocket> future) {
        // cancel succeeds only while the connection is still pending. Once it has completed,
        // cancel fails and tryGet returns the socket to close, or null if connecting failed.
        if (future != null && !future.cancel() && future.tryGet() != null) {
            future.tryGet().close();
        }
    }

    // the socket, once it is open
    static WebSocket open(Future<WebSocket> future) {
        // Returns null for no future, a connection still pending or failed, or a socket that has
        // closed.
        WebSocket webSocket = future == null ? null : future.tryGet();
        return webSocket != null && webSocket.isOpen() ? webSocket : null;
    }
}
