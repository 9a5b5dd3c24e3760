package com.symevan.android.gsbizclub.app.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start, left out of the default test run: launches MainAct as Android's launcher
 * would and prints the page it loaded and the text of any dialog that the update check opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() creates, starts and resumes the activity and makes its views, so the first page
        // load has been requested.
        MainAct activity = Robolectric.buildActivity(MainAct.class, launcher).setup().get();
        System.out.println("Page: " + shadowOf(WebBridgeTest.webView(activity)).getLastLoadedUrl());

        // Waits about five seconds. With nothing listening on the api_url port, the server error
        // dialog appears here.
        AlertDialog dialog = WebBridgeTest.dialog();
        System.out.println("Dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
    }
}
