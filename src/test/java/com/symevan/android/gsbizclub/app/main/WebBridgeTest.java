/*
 * Robolectric tests that launch MainAct against a local HttpServer answering the app's API paths.
 * They check what MainAct and its WebBridge do for the version check, bridge callbacks, intents
 * and resume, reading dialogs, the WebView, preferences, toasts, broadcasts and logs. The server
 * and its answer settings are static, so one server serves every test until a test stops it, and
 * each test sets its answer before launching. waitFor pumps the main looper because Retrofit
 * callbacks are posted to it from a network thread.
 */
package com.symevan.android.gsbizclub.app.main;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.symevan.android.gsbizclub.R;
import com.symevan.android.gsbizclub.app.SymeVanGlobalApplication;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import preference.AppPreference;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    /**
     * Sixteen ASCII characters, so its UTF-8 bytes make an AES-128 key and, whole, the 16-byte IV
     * that CryptoUtil takes.
     */
    static final String KEY = "0123456789abcdef";
    /**
     * Expected message of the update dialog; the forced case expects it with one leading space.
     */
    static final String UPDATE = "알림\n\n앱을 업데이트 하시겠습니까?";
    static HttpServer server;
    static int status;
    static String answer;
    /**
     * volatile because the server thread writes it while the test thread polls it in waitFor.
     */
    static volatile String pushForm;

    /** Serves the app's API on the port of its api_url setting: the version check gets status and body. */
    static void answer(int versionStatus, String versionBody) throws Exception {
        status = versionStatus;
        answer = versionBody;
        pushForm = null;
        // The server is created once and reused, since port 18080 can be bound only once; later
        // calls only change status and answer.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(18080), 0);
            server.createContext("/api/", exchange -> {
                // One context catches both calls: a path ending in /push gets a fixed success
                // body, and anything else gets the version status and answer.
                boolean push = exchange.getRequestURI().getPath().endsWith("/push");
                String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
                byte[] body = (push ? "{\"status\":200}" : answer).getBytes(UTF_8);
                exchange.sendResponseHeaders(push ? 200 : status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
                // pushForm is set only after the reply is closed, so seeing it non-null means the
                // app's push call has been answered.
                if (push) {
                    pushForm = form;
                }
            });
            server.start();
        }
    }

    /**
     * For example, version("1.0.1", "N") gives
     * {"version":"1.0.1","forceUpdateYn":"N","cryptoKey":"0123456789abcdef"}.
     */
    static String version(String version, String forceUpdateYn) {
        return "{\"version\":\"" + version + "\",\"forceUpdateYn\":\"" + forceUpdateYn + "\",\"cryptoKey\":\"" + KEY + "\"}";
    }

    static void waitFor(BooleanSupplier done) {
        // Polls up to 250 times, idling the main looper and sleeping 20 ms each round, so it gives
        // up after about 5 seconds without failing; the assertion that follows reports the miss.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000);
        }
    }

    static AlertDialog dialog() {
        // Returns the latest dialog even when none showed in time, so callers may get null or a
        // hidden dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static WebView webView(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.container);
        // MainAct's container holds the fragment's FrameLayout, whose first child is the WebView.
        return (WebView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    static ActivityController<MainAct> launch(Intent intent) {
        // setup() runs create, start and resume, so both the start-up calls and the badge update
        // on resume have run.
        return Robolectric.buildActivity(MainAct.class, intent).setup();
    }

    static SymeVanGlobalApplication app() {
        return SymeVanGlobalApplication.Companion.getInstance();
    }

    static AppPreference.Store store() {
        return AppPreference.Companion.getInstance().getStore();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsPageAndKeepsCryptoKey() throws Exception {
        answer(200, version("1.0.0", "N"));
        MainAct activity = launch(new Intent(Intent.ACTION_MAIN)).get();

        assertEquals("http://localhost:18080/", shadowOf(webView(activity)).getLastLoadedUrl());
        // The key arrives with the version answer on the main looper, so the test waits rather
        // than reading it at once.
        waitFor(() -> app().getCryptoKey() != null);
        assertEquals(KEY, app().getCryptoKey());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void optionalUpdateClosesOrOpensStore() throws Exception {
        answer(200, version("1.0.1", "N"));
        MainAct activity = launch(new Intent(Intent.ACTION_MAIN)).get();

        AlertDialog dialog = dialog();
        assertEquals(UPDATE, shadowOf(dialog).getMessage());
        // Cancel is expected to close the dialog without opening the store or finishing the
        // activity.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        activity.bridge.checkAppUpdate();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirm is expected to open the market link for the package and finish MainAct.
        assertEquals("market://details?id=com.symevan.android.gsbizclub", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedUpdateHasOnlyStoreButton() throws Exception {
        answer(200, version("1.1", "Y"));
        MainAct activity = launch(new Intent(Intent.ACTION_MAIN)).get();

        AlertDialog dialog = dialog();
        // The forced case expects the message with one leading space and a hidden negative button.
        assertEquals(" " + UPDATE, shadowOf(dialog).getMessage());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.symevan.android.gsbizclub", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorAnswerShowsItsMessage() throws Exception {
        // A non-2xx answer is expected to show its message field after the same first line.
        answer(503, "{\"message\":\"점검 중입니다.\"}");
        launch(new Intent(Intent.ACTION_MAIN));

        assertEquals("알림\n\n점검 중입니다.", shadowOf(dialog()).getMessage());
    }

    @Test
    public void failedCallShowsServerError() throws Exception {
        // A body missing forceUpdateYn and cryptoKey is expected to give the generic server-error
        // dialog, as a refused connection does below.
        answer(200, "{\"version\":\"1.0.1\"}");
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("알림\n\n서버 데이터를 표시하는 동안 오류가 발생했습니다.", shadowOf(dialog()).getMessage());

        // Nulling the server makes the next answer call start a new one. The reset clears the
        // earlier dialog, so dialog() waits for the new one.
        server.stop(0);
        server = null;
        ShadowAlertDialog.reset();
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("알림\n\n서버 데이터를 표시하는 동안 오류가 발생했습니다.", shadowOf(dialog()).getMessage());
    }

    @Test
    public void pushChoiceIsSentEncrypted() throws Exception {
        answer(200, version("1.0.0", "N"));
        MainAct activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        waitFor(() -> app().getCryptoKey() != null);
        // The token and user id are stored after start, so the bridge is expected to read them
        // when the choice is sent.
        store().put("FCM_TOKEN", "token-1");
        store().put("USER_ID", "u1");

        activity.bridge.callback("{\"type\":\"pushYn\",\"param\":{\"pushYn\":\"Y\"}}");
        waitFor(() -> pushForm != null);
        assertEquals("Y", store().get("IS_PUSH"));
        assertEquals("앱 푸시 수신 동의를 했습니다.", ShadowToast.getTextOfLatestToast());

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Decrypts the way CryptoUtil encrypts: the whole 16-byte KEY is both the AES key and the
        // IV.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(UTF_8), "AES"), new IvParameterSpec(KEY.getBytes(UTF_8)));
        // The form is data= followed by URL-encoded Base64, so the prefix is cut and the value
        // URL-decoded before Base64 decoding.
        String data = URLDecoder.decode(pushForm.substring("data=".length()), "UTF-8");
        JSONObject sent = new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(data)), UTF_8));
        assertEquals("token-1", sent.getString("serverKey"));
        assertEquals("u1", sent.getString("userId"));
        assertEquals("AND", sent.getString("appOsCd"));
        assertEquals("Y", sent.getString("pushrepYn"));
        assertEquals(store().get("UUID"), sent.getString("acsUnqId"));
    }

    @Test
    public void bridgeActionsStoreUserAndPushChoice() throws Exception {
        answer(404, "{}"); // no crypto key, so no push choice is sent
        WebView webView = webView(launch(new Intent(Intent.ACTION_MAIN)).get());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        WebBridge bridge = (WebBridge) shadowOf(webView).getJavascriptInterface("Android");

        // A truncated JSON and a message without a type are expected to be ignored without
        // throwing, leaving USER_ID unset.
        bridge.callback("{\"type\":\"login\"");
        bridge.callback("{\"param\":{\"userId\":\"u1\"}}");
        assertNull(store().get("USER_ID"));

        bridge.callback("{\"type\":\"login\",\"param\":{\"userId\":\"u1\"}}");
        assertEquals("u1", store().get("USER_ID"));
        bridge.callback("{\"type\":\"logout\"}");
        assertEquals("", store().get("USER_ID"));
        bridge.callback("{\"type\":\"pushYn\",\"param\":{\"pushYn\":\"N\"}}");
        // Idled so that a toast posted to the main looper is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("N", store().get("IS_PUSH"));
        assertEquals("앱 푸시 수신 거부를 했습니다.", ShadowToast.getTextOfLatestToast());
        // A cookie message only has to return without throwing; nothing is asserted about it.
        bridge.callback("{\"type\":\"cookie\"}");
    }

    @Test
    public void targetUrlOpensAtStartAndOnNewIntent() throws Exception {
        answer(200, version("1.0.0", "N"));
        ActivityController<MainAct> controller = launch(new Intent().putExtra("target", "http://localhost:18080/a"));
        assertEquals("http://localhost:18080/a", shadowOf(webView(controller.get())).getLastLoadedUrl());

        controller.newIntent(new Intent().putExtra("target", "http://localhost:18080/b"));
        assertEquals("http://localhost:18080/b", shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void badgeIsClearedOnResume() throws Exception {
        answer(200, version("1.0.0", "N"));
        launch(new Intent(Intent.ACTION_MAIN));

        // Resume is expected to store an empty BADGE_COUNT and broadcast a launcher badge update
        // naming this package and MainAct.
        assertEquals("", store().get("BADGE_COUNT"));
        Intent badge = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals("com.symevan.android.gsbizclub", badge.getStringExtra("badge_count_package_name"));
        assertEquals(MainAct.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void busStringIsLogged() throws Exception {
        answer(200, version("1.0.0", "N"));
        launch(new Intent(Intent.ACTION_MAIN));

        // A PublishSubject does not replay, so this string reaches the log only through a
        // subscription made during launch.
        app().getRxBus().send("bus event");
        waitFor(() -> ShadowLog.getLogsForTag("SymeVan").stream().anyMatch(log -> log.msg.equals("bus event")));
        assertTrue(ShadowLog.getLogsForTag("SymeVan").stream().anyMatch(log -> log.msg.equals("bus event")));
    }
}
