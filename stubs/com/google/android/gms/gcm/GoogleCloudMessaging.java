/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (push
 * registration). No push service is reached: register() gives a registration id derived from the
 * application's package and the sender ids, the same each time for the same app and senders.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new GoogleCloudMessaging(app != null ? app : context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder key = new StringBuilder(mContext.getPackageName());
        for (String senderId : senderIds) {
            key.append(':').append(senderId);
        }
        return UUID.nameUUIDFromBytes(key.toString().getBytes(StandardCharsets.UTF_8)).toString();
    }
}
