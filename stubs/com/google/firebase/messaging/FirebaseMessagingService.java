// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a started service that turns
// the string extras of each start intent into a RemoteMessage for onMessageReceived, as a pushed
// message would arrive; subclasses override onMessageReceived and onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        Map<String, String> data = new LinkedHashMap<>();
        if (extras != null) for (String key : extras.keySet()) if (extras.getString(key) != null) data.put(key, extras.getString(key));
        onMessageReceived(new RemoteMessage(data));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
