package com.obvevo.netherlandsdatingsite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

// The group room CAYIR_ROOM: relays the app's messages to the room and the room's messages to the app
public class CayirClientWrapper {

    private final Context mContext;
    private WebSocket mWebSocket;

    public CayirClientWrapper(Context context) {
        mContext = context;

        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (mWebSocket != null && mWebSocket.isOpen()) {
                    mWebSocket.send(JSONObject.quote(intent.getStringExtra("text")));
                }
            }
        }, new IntentFilter(SimpleConstants.CAYIR_MESSAGE_TO_SERVER));
    }

    public void onStart() {
        if (mWebSocket != null && mWebSocket.isOpen()) {
            return;
        }
        MelonClientWrapper.connect(mContext, "&room=" + Uri.encode(SimpleConstants.CAYIR_ROOM), new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                if (ex != null) {
                    Log.d("cayir", "connect", ex);
                    return;
                }
                mWebSocket = webSocket;
                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {
                        try {
                            JSONObject message = new JSONObject(s);
                            Intent intent = new Intent(SimpleConstants.CAYIR_MESSAGE_TO_CLIENT);
                            intent.putExtra("from", message.getString("from"));
                            intent.putExtra("text", message.getString("text"));
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        } catch (JSONException e) {
                            Log.d("cayir", "receive", e);
                        }
                    }
                });
            }
        });
    }
}
