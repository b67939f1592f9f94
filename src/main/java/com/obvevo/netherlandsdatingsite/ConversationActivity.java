/*
 * Shows and sends the chat with one other user, named by the "talking_to" extra. The local
 * messages table is the only source for the list, and showMessages rebuilds the list from it each
 * time. Sending stores the row first, redraws the list, and then broadcasts
 * MELON_MESSAGE_TO_SERVER for MelonClientWrapper to put on the socket. Incoming messages are
 * written to the table by MelonClientWrapper, which then broadcasts MELON_MESSAGE_TO_CLIENT. This
 * screen reloads when that broadcast names its partner.
 */
package com.obvevo.netherlandsdatingsite;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.UUID;

public class ConversationActivity extends ActionBarActivity {

    /**
     * The partner's username. It is used as the title, the query filter, the analytics path and
     * the "to" of outgoing messages.
     */
    String talking_to;
    SimpleSqliteHelper mSqliteHelper;
    ArrayAdapter<String> messageAdapter;

    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Messages from other users are already stored by MelonClientWrapper. This screen
            // ignores them and only reloads for its own partner.
            if (talking_to.equals(intent.getStringExtra("from"))) {
                showMessages();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        talking_to = getIntent().getStringExtra("talking_to");
        setTitle(talking_to);
        mSqliteHelper = new SimpleSqliteHelper(this);

        messageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.listView)).setAdapter(messageAdapter);
        // The first load runs before the receiver is registered, and the adapter must exist before
        // it.
        showMessages();

        ((AnalyticsApplication) getApplication()).sendAnalytics("/conversation/" + talking_to);
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter(SimpleConstants.MELON_MESSAGE_TO_CLIENT));

        final EditText messageEditText = (EditText) findViewById(R.id.editTextMessage);
        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageEditText.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                // The same uuid is stored in the row and sent to the server. An "ack" frame
                // carrying it later lets MelonClientWrapper mark this row as seen by the server.
                String uuid = UUID.randomUUID().toString();

                ContentValues values = new ContentValues();
                // The sender is the stored username, or an empty string if none has been saved.
                values.put(SimpleSqliteHelper.MESSAGE_FROM_USER, PreferenceManager.getDefaultSharedPreferences(ConversationActivity.this).getString("username", ""));
                values.put(SimpleSqliteHelper.MESSAGE_TEXT, text);
                values.put(SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH, talking_to);
                values.put(SimpleSqliteHelper.MESSAGE_UUID, uuid);
                // Unlike incoming rows, this insert sets no MESSAGE_UNIX_TIME.
                mSqliteHelper.getWritableDatabase().insert(SimpleSqliteHelper.TABLE_MESSAGES, null, values);

                messageEditText.setText("");
                // The message is shown before it is broadcast. If the socket is not open, the
                // broadcast is dropped and the row stays without an ack.
                showMessages();

                Intent intent = new Intent(SimpleConstants.MELON_MESSAGE_TO_SERVER);
                intent.putExtra("to", talking_to);
                intent.putExtra("text", text);
                intent.putExtra("uuid", uuid);
                LocalBroadcastManager.getInstance(ConversationActivity.this).sendBroadcast(intent);
            }
        });
    }

    // the conversation, oldest first
    void showMessages() {
        messageAdapter.clear();
        // Rows are ordered by unix time and then by id, so rows with the same time keep their
        // insertion order.
        Cursor cursor = mSqliteHelper.getReadableDatabase().query(SimpleSqliteHelper.TABLE_MESSAGES,
                new String[]{SimpleSqliteHelper.MESSAGE_FROM_USER, SimpleSqliteHelper.MESSAGE_TEXT},
                SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH + " = ?", new String[]{talking_to},
                null, null, SimpleSqliteHelper.MESSAGE_UNIX_TIME + ", " + SimpleSqliteHelper.MESSAGE_ID);
        while (cursor.moveToNext()) {
            // Each line reads sender, a colon, then the text.
            messageAdapter.add(cursor.getString(0) + ": " + cursor.getString(1));
        }
        cursor.close();
    }

    @Override
    protected void onDestroy() {
        // The receiver must be unregistered here, otherwise the broadcast manager keeps a
        // reference to this finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        mSqliteHelper.close();
        super.onDestroy();
    }
}
