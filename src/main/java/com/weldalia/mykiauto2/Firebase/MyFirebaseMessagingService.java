/*
 * Receives Firebase Cloud Messaging tokens and data messages, and turns each message into either a
 * quiet arm-state update or a visible notification. Tokens from getToken and onNewToken are saved
 * under "fbToken" in Preferences, and onNewToken then calls Utils.registerFirebaseUser. For a data
 * message, onMessageReceived looks up the tracker nickname in the cached "devices" JSON and reads
 * the notification options from the payload. A silent message stores the arm flag and sends
 * refresh broadcasts to listeners and to ArmWidget; any other message goes to sendNotification,
 * which picks a channel, sound and icon and posts the notification.
 */
package com.weldalia.mykiauto2.Firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.weldalia.mykiauto2.BuildConfig;
import com.weldalia.mykiauto2.R;
import com.weldalia.mykiauto2.activities.MainActivity;
import com.weldalia.mykiauto2.datatype.MykiDevice;
import com.weldalia.mykiauto2.networking.TrackerApi;
import com.weldalia.mykiauto2.util.Preferences;
import com.weldalia.mykiauto2.util.Utils;
import com.weldalia.mykiauto2.widgets.ArmWidget;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String VENDOR_NAME = "google";

    public static final String ACTION_REFRESH = "MyKiAuto_ARM_DISARM_Refresh";

    private static final String LOG_TAG = "MyFirebaseMsgService";


    /**
     * Asks for the current token asynchronously. Only a success listener is attached, so the token
     * is stored and postaction runs only when the fetch succeeds; on failure nothing happens.
     */
    public static void getToken(final Context ctx, final Runnable postaction)
    {
        final Preferences mPrefs = new Preferences(ctx);
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(
                refreshedToken -> {
                    Log.e(LOG_TAG, "FbToken ARRIVED THE NEWESTEST WAY!!!");
                    mPrefs.putString("fbToken", refreshedToken);
                    // Callers that only want the token stored pass null.
                    if (postaction!=null)
                        postaction.run();
                }
        );
    }

    @Override
    public void onNewToken(String fbtoken) {
        super.onNewToken(fbtoken);
        final Preferences mPrefs = new Preferences(getApplicationContext());
        // The token is written before registration runs, so it is already in preferences when that
        // call starts.
        mPrefs.putString("fbToken", fbtoken);
        Utils.registerFirebaseUser(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(LOG_TAG, "data: " + remoteMessage.getData().toString());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(LOG_TAG, "Message data payload: " + remoteMessage.getData());

            Map<String, String> data = remoteMessage.getData();


            Context ctx = getApplicationContext();

            String tracker_nickname = "", message = "ALERT!";

            boolean autocancel = true, ongoing = false, audio = false;
            String event = "";

            // The nickname becomes the notification title, so it stays empty when "id" is absent
            // or matches no cached device. The loop does not stop at a match, so if several
            // devices share the id the last one wins.
            if (data.containsKey("id")) {
                String id = data.get("id");

                Preferences mPrefs = new Preferences(getApplicationContext());
                // The "[]" default is an empty JSON array, used when no device list has been
                // cached.
                List<MykiDevice> list = TrackerApi.getDevices(mPrefs.getString("devices", "[]"));

                for (MykiDevice device : list) {
                    if (id.equals(device.getId()))
                        tracker_nickname = device.getNickname();
                }
            }

            int notif_id = 7;
            // A value that does not parse, such as "abc", throws NumberFormatException and falls
            // back to 7. Every message that falls back to 7 replaces the notification shown under
            // that id.
            if (data.containsKey("notification_id")) {
                try {
                    notif_id = Integer.parseInt(data.get("notification_id"));
                } catch (Exception e) {
                    e.printStackTrace();

                    notif_id = 7;
                }
            }

            if (data.containsKey("message"))
                message = data.get("message");
            // "1" or "true" in any letter case enables the alarm sound. A missing, empty or other
            // value keeps the default sound and channel.
            if (data.containsKey("audio") && ((data.get("audio") != null && !data.get("audio").isEmpty()) && (data.get("audio").equalsIgnoreCase("1") || data.get("audio").equalsIgnoreCase("true"))))
                audio = true;
            if (data.containsKey("event"))
                event = data.get("event");

            // Unlike "audio", this check is case-sensitive: only the exact strings "1" or "true"
            // count. The arm flag is stored under the id followed by "arm", so id "42" writes
            // "42arm". It is true only when "arm" is "1" or "true", so a missing "arm" stores
            // false.
            if (data.containsKey("silent") && (data.get("silent").equals("1") || data.get("silent").equals("true"))) {
                Preferences mPrefs = new Preferences(ctx);
                mPrefs.putBoolean(data.get("id") + "arm", data.containsKey("arm") && (data.get("arm").equals("1") || data.get("arm").equals("true")));
                // Receivers registered for ACTION_REFRESH can now read the new arm state from
                // preferences.
                ctx.sendBroadcast(new Intent(ACTION_REFRESH));

                // An explicit APPWIDGET_UPDATE that carries the ids of every placed ArmWidget asks
                // each widget instance to redraw.
                Intent intent = new Intent(ctx.getApplicationContext(), ArmWidget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(ctx);

                ComponentName cn = new ComponentName(ctx, ArmWidget.class);
                int ids[] = appWidgetMgr.getAppWidgetIds(cn);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                ctx.sendBroadcast(intent);

            } else {
                sendNotification(ctx, notif_id, tracker_nickname, message, autocancel, ongoing, audio, event);
            }
        } else {
            Log.e(LOG_TAG, "No data");
        }
    }

    /**
     * Taps open MainActivity. CLEAR_TOP reuses an existing instance and drops any activities
     * stacked above it.
     */
    private void sendNotification(Context ctx, int notif_id, String title, String text, boolean autocancel, boolean ongoing, boolean audio, String event) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Each notification id gets its own one-shot intent, so tapping one leaves the others working.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notif_id, intent, PendingIntent.FLAG_ONE_SHOT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        int notification_icon = getNotificationIcon(event);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channel = "mykiauto_default_channel";
        String channelName = "General";

        // On Android O and later a channel's sound is fixed once the channel exists, so the alarm
        // sound gets its own channel id instead of changing the default one.
        if (audio) {
            defaultSoundUri = Uri.parse("android.resource://" + BuildConfig.APPLICATION_ID + "/" + R.raw.alarm);
            channelName = "ALARM";
            channel = "mykiauto_default_channel2";
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {

            // Notification channels exist only from API 26. Creating a channel whose id is already
            // registered does not replace its sound or vibration settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channel, channelName, importance);

                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);

                notificationChannel.setShowBadge(true);
                notificationChannel.setSound(defaultSoundUri,
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build());
                notificationChannel.enableVibration(true);

                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200, 100});

                notificationManager.createNotificationChannel(notificationChannel);

                channel = notificationChannel.getId();
            }
            // On API 26 and later the channel's sound and vibration take effect; the builder's
            // setSound and setVibrate apply on older versions. The text has escaped quotes (\")
            // turned into plain quotes.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel)
                    .setSmallIcon(notification_icon)
                    .setAutoCancel(autocancel)
                    .setOngoing(ongoing)
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setSound(defaultSoundUri)
                    .setContentText(text.replace("\\\"", "\""))
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(title)
                            .bigText(text.replace("\\\"", "\"")));

            notificationManager.notify(notif_id, notificationBuilder.build());
        }
    }

    /**
     * Only the event "battery-charged", in any letter case, gets the charging icon. A null or any
     * other event gets the app logo.
     */
    private static int getNotificationIcon(String event) {

        return event != null && event.equalsIgnoreCase("battery-charged") ? R.drawable.battery_charging : R.drawable.logo_notif;
    }
}
