// Stand-in for GCM's GoogleCloudMessaging, which no registry here serves: register gives a new
// registration id each time, as a registration with GCM would.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        // Ignores the sender ids and contacts no server.
        return "gcm-" + UUID.randomUUID();
    }
}
