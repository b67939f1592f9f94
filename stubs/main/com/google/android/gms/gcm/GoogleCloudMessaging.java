/*
 * Stand-in for Google Cloud Messaging, which no registry serves: the push service can't be had here.
 * register() hands back a registration id made from the app's package and the sender ids,
 * so that the app sends the same id on to its servers as it would a real one.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Never blocks or throws here, unlike the real call, which goes over the network.
     */
    public String register(String... senderIds) throws IOException {
        String key = context.getPackageName() + ":" + String.join(",", senderIds);
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
