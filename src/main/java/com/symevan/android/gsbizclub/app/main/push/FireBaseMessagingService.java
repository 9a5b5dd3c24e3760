/*
 * Receives Firebase Cloud Messaging messages and turns each into a system notification that opens
 * MainAct with the message's url in the "target" extra. Title, content, image and url come from
 * top-level data keys. When a "default" key is present, they are replaced by fields of the "data"
 * object inside the JSON string under "GCM". A non-empty image url is downloaded to show a large
 * picture. Refreshed tokens are saved to AppPreference under FCM_TOKEN. The intent, builder and
 * largeIcon fields are overwritten on every message.
 */
package com.symevan.android.gsbizclub.app.main.push;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.symevan.android.gsbizclub.R;
import com.symevan.android.gsbizclub.app.main.MainAct;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import preference.AppPreference;

import org.json.JSONObject;

import util.Logger;

public class FireBaseMessagingService extends FirebaseMessagingService {

    boolean isBackground = false;
    Intent intent;
    NotificationCompat.Builder builder;
    Bitmap largeIcon;

    public FireBaseMessagingService() {
    }

    /**
     * Returns false only when some process with foreground importance lists this package.
     * Otherwise it returns true.
     */
    private boolean isAppInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }

        return isInBackground;
    }

    /**
     * Everything runs inside one try, so any failure (bad nested JSON, a missing "data" object, a
     * download error escaping its inner catch) means no notification is posted.
     */
    private void showNotification(String title, String content, String image, String uri, String data) {

        try {

            /**
             * 안드로이드 Push.
             *
             * {
             *     "default": {
             *         "GCM": "{
             *            \"data\": {
             *                \"title\": \"...\",
             *                \"content\": \"...\",
             *                \"image\": \"...\",
             *                \"url\": \"...\"
             *            }"
             *         }"
             *     }
             * }
             */

            if(data != null && !data.isEmpty()) {
                // When "default" is given, every field is replaced even if missing there, because
                // optString yields "" and not the top-level value.
                JSONObject rawJson = new JSONObject(data);
                String gcm = rawJson.optString("GCM");
                JSONObject gcmJson = new JSONObject(gcm);
                JSONObject dataJson = gcmJson.optJSONObject("data");

                title = dataJson.optString("title");
                content = dataJson.optString("content");
                image = dataJson.optString("image");
                uri = dataJson.optString("url");
            }

            isBackground = isAppInBackground(getApplicationContext());
            if(isBackground) {
                intent = new Intent(this, MainAct.class);
            } else {
                intent = new Intent(this, MainAct.class);
            }

            Bundle bundle = new Bundle();
            // MainAct reads the destination url from the "target" extra.
            bundle.putString("target", uri);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with UPDATE_CURRENT means each new notification's intent replaces the
            // last, and ONE_SHOT lets it be fired only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // Reset on each message; otherwise a failed download would reuse the previous
            // message's picture.
            largeIcon = null;
            if(image != null && !image.isEmpty()) {
                // The download is blocking, which works because onMessageReceived is called off
                // the main thread. A failed download leaves largeIcon null and falls back to the
                // text-only layout.
                try {
                    URL fullUrl = new URL(image);
                    URLConnection connection = fullUrl.openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        largeIcon=BitmapFactory.decodeStream(in);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // A picture uses BigPictureStyle with the content as summary. Without one,
            // BigTextStyle lets long content expand.
            if(largeIcon != null) {
                builder =  new NotificationCompat.Builder(this, "channel_id")
                        .setContentTitle(title).setSmallIcon(R.mipmap.ic_launcher).setLargeIcon(largeIcon)
                        .setContentText(content).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSound(defaultSoundUri)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeIcon).setBigContentTitle(title).setSummaryText(content))
                        .setContentIntent(pendingIntent);
            }
            else {
                builder =  new NotificationCompat.Builder(this, "channel_id")
                        .setContentTitle(title).setContentText(content)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                        .setSmallIcon(R.mipmap.ic_launcher).setLargeIcon(largeIcon).setAutoCancel(true)
                        .setSound(defaultSoundUri).setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Android O and later require the channel before posting. Creating it again with the
            // same id does not reset its importance.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
            else {
                // Below O, a badge broadcast is sent instead of creating a channel.
                sendBadgeUpdate();
            }

            // A fixed id of 0 means each new message replaces the notification still showing.
            notificationManager.notify(0, builder.build());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always reports a count of "1" for MainAct, however many messages arrived.
     */
    private void sendBadgeUpdate() {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", getPackageName()); // Mainactivity Package name
        intent.putExtra("badge_count_class_name", MainAct.class.getName());
        intent.putExtra("badge_count", "1"); // 갯수 입력
        sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Logger.debug(remoteMessage.getData().toString());

        // Any key absent from the data map arrives as null. A null or empty "default" leaves these
        // top-level values in use.
        showNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("content"), remoteMessage.getData().get("image"), remoteMessage.getData().get("url"), remoteMessage.getData().get("default"));
    }

    @Override
    public void onNewToken(String token) {

        Logger.debug("Refreshed token");

        // The token is only stored here; other code must read FCM_TOKEN to send it anywhere.
        AppPreference.Companion.getInstance().getStore().put("FCM_TOKEN", token);
    }
}
