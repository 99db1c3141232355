// Stand-in for Google Cloud Messaging's client (not served by the registries here): register hands
// out a new random registration id, and a message's type is read from its "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    /**
     * A new instance each call, unlike GCM's shared singleton.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return UUID.randomUUID().toString();
    }

    public void unregister() throws IOException {
        // the stand-in keeps no registrations, so there is nothing to drop
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
