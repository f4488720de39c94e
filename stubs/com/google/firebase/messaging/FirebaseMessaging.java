// Stand-in for Firebase Cloud Messaging (FCM), which needs Google's servers and the device's Play
// services; neither is on these machines. It gives this app install one token, made at the first
// fetch and kept in the app's preferences, through a real play-services-tasks Task; a fetch fails
// while failures are asked for (fcm.failures, or setFailures). deliver() does what FCM's servers
// do with a message sent to this install: it hands it to the messaging service that the app's
// manifest declares (action com.google.firebase.MESSAGING_EVENT), as does a new token.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static volatile int failures = Integer.getInteger("fcm.failures", 0);

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The next count token fetches fail, as they do when the device can't reach FCM. */
    public static void setFailures(int count) {
        failures = count;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        Context context = ActivityThread.currentApplication();
        synchronized (this) {
            if (failures > 0) {
                failures--;
                source.setException(new IOException("SERVICE_NOT_AVAILABLE"));
                return source.getTask();
            }
            String token = preferences(context).getString("token", null);
            if (token == null) {
                token = newToken();
                preferences(context).edit().putString("token", token).commit();
                service(context).onNewToken(token);
            }
            source.setResult(token);
        }
        return source.getTask();
    }

    /** Drops this install's token; the next fetch makes a new one and tells the service. */
    public Task<Void> deleteToken() {
        preferences(ActivityThread.currentApplication()).edit().remove("token").commit();
        return Tasks.forResult(null);
    }

    /** A message sent to this install reaches the app's messaging service. */
    public static void deliver(Context context, RemoteMessage message) {
        service(context).onMessageReceived(message);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE);
    }

    private static String newToken() {
        SecureRandom random = new SecureRandom();
        byte[] id = new byte[8];
        byte[] key = new byte[96];
        random.nextBytes(id);
        random.nextBytes(key);
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString(id, flags) + ":" + Base64.encodeToString(key, flags);
    }

    private static FirebaseMessagingService service(Context context) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) throw new IllegalStateException("No messaging service in the manifest");
        try {
            FirebaseMessagingService service = (FirebaseMessagingService)
                    Class.forName(found.get(0).serviceInfo.name).getDeclaredConstructor().newInstance();
            service.attach(context.getApplicationContext());
            service.onCreate();
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
