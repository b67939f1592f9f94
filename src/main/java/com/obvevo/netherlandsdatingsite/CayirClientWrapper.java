/*
 * Joins the app's local broadcasts to one chat socket opened with a room parameter, using the
 * static connect, open and close helpers of MelonClientWrapper. Outgoing text arrives as a
 * CAYIR_MESSAGE_TO_SERVER broadcast and goes out as a JSON string, but only while the socket is
 * open. Each incoming frame is parsed as a JSON object and broadcast again as
 * CAYIR_MESSAGE_TO_CLIENT with its from and text. The constructor registers the receiver, onStart
 * connects, and onDestroy unregisters and closes. Both calls of onDestroy are needed to stop both
 * directions.
 */
package com.obvevo.netherlandsdatingsite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

// The group room CAYIR_ROOM: relays the app's messages to the room and the room's messages to the app
public class CayirClientWrapper {

    private final Context mContext;
    /**
     * Stays null until the first onStart, and is replaced each time onStart has to connect again.
     */
    private Future<WebSocket> mWebSocket;
    private final BroadcastReceiver mReceiver;

    public CayirClientWrapper(Context context) {
        mContext = context;

        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Nothing is queued, so text broadcast while the socket is connecting or closed is
                // dropped.
                WebSocket webSocket = MelonClientWrapper.open(mWebSocket);
                if (webSocket != null) {
                    // quote makes the text a JSON string literal with its quotes and escapes, so
                    // hi "x" goes out as "hi \"x\"".
                    webSocket.send(JSONObject.quote(intent.getStringExtra("text")));
                }
            }
        }, new IntentFilter(SimpleConstants.CAYIR_MESSAGE_TO_SERVER));
    }

    public void onStart() {
        // Only a socket that is already open stops a new connection. A future that is still
        // pending or has failed counts as not open.
        if (MelonClientWrapper.open(mWebSocket) != null) {
            return;
        }
        // connect already puts ?token=... on the address, so this query must begin with &. The
        // room name is URL-encoded.
        mWebSocket = MelonClientWrapper.connect(mContext, "&room=" + Uri.encode(SimpleConstants.CAYIR_ROOM), new WebSocket.StringCallback() {
            @Override
            public void onStringAvailable(String s) {
                try {
                    JSONObject message = new JSONObject(s);
                    Intent intent = new Intent(SimpleConstants.CAYIR_MESSAGE_TO_CLIENT);
                    // getString throws if from or text is missing. The frame is then logged below
                    // and nothing is broadcast.
                    intent.putExtra("from", message.getString("from"));
                    intent.putExtra("text", message.getString("text"));
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } catch (JSONException e) {
                    Log.d("cayir", "receive", e);
                }
            }
        });
    }

    public void onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        MelonClientWrapper.close(mWebSocket);
    }
}
