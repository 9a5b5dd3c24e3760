/*
 * Robolectric tests that feed FireBaseMessagingService data-only RemoteMessages and read back the
 * notification it posts with id 0. They check its channel, texts, style, icon and the MainAct
 * intent it opens, plus where a new token is stored.
 */
package com.symevan.android.gsbizclub.app.main.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;
import com.symevan.android.gsbizclub.R;
import com.symevan.android.gsbizclub.app.main.MainAct;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import preference.AppPreference;

@RunWith(RobolectricTestRunner.class)
public class FireBaseMessagingServiceTest {

    /**
     * JUnit builds a new test instance for each method, so every test gets a fresh service.
     */
    private final FireBaseMessagingService service = Robolectric.setupService(FireBaseMessagingService.class);

    private Notification receive(Map<String, String> data) {
        service.onMessageReceived(new RemoteMessage(data));
        // Only notification id 0 is read, so each message is expected to reuse that id and replace
        // the one before.
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private static Map<String, String> message(String title, String content, String url) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("content", content);
        data.put("url", url);
        return data;
    }

    @Test
    public void textMessageOpensMainActOnItsUrl() {
        Notification notification = receive(message("Title", "Content", "http://localhost:18080/news"));

        assertEquals("channel_id", notification.getChannelId());
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Content", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // Auto-cancel is expected, so a tap dismisses the notification.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainAct.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://localhost:18080/news", intent.getStringExtra("target"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // A second message must yield a PendingIntent with its own target (/2, not /news), not the
        // extras saved from the first.
        assertEquals("http://localhost:18080/2", shadowOf(receive(message("T", "C", "http://localhost:18080/2")).contentIntent).getSavedIntent().getStringExtra("target"));
    }

    @Test
    public void defaultPayloadReplacesFields() {
        Map<String, String> data = message("Title", "Content", "http://localhost:18080/news");
        // default holds a JSON object whose GCM member is itself a JSON string. The title, content
        // and url in that string's data object are expected to win over the top-level fields.
        data.put("default", "{\"GCM\":\"{\\\"data\\\":{\\\"title\\\":\\\"T2\\\",\\\"content\\\":\\\"C2\\\",\\\"url\\\":\\\"http://localhost:18080/2\\\"}}\"}");
        Notification notification = receive(data);

        assertEquals("T2", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("C2", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("http://localhost:18080/2", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("target"));
    }

    @Test
    public void loadedImageShowsBigPicture() throws Exception {
        File image = File.createTempFile("push", ".png");
        image.deleteOnExit();
        // An 8x8 PNG is written to a temp file, whose file: URI is passed as image.
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, String> data = message("Title", "Content", "http://localhost:18080/news");
        data.put("image", image.toURI().toString());

        // With an image the big-picture style is expected; a message without one falls back to big
        // text.
        assertEquals(Notification.BigPictureStyle.class.getName(), receive(data).extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(Notification.BigTextStyle.class.getName(), receive(message("T", "C", "u")).extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void newTokenIsStored() {
        // onNewToken is expected to store the token under FCM_TOKEN, where ApiClient.getServerKey
        // reads it.
        service.onNewToken("token-2");

        assertEquals("token-2", AppPreference.Companion.getInstance().getStore().get("FCM_TOKEN"));
    }
}
