// Stand-in for FCM's RemoteMessage (see FirebaseMessaging): a message's data, key to value.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        // Every key with a non-null value is copied as its toString(). FCM's RemoteMessage keeps
        // only String values and leaves out its reserved keys, such as those starting with
        // "google." or "gcm.".
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value != null) data.put(key, value.toString());
        }
        return data;
    }

    @Override
    public String toString() {
        return "RemoteMessage" + getData();
    }
}
