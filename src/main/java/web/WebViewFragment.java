/*
 * Shows one WebView with JavaScript on and the WebBridge exposed as "Android", under a centred
 * progress bar that the page-load callbacks show and hide through setLoading. newInstance sets the
 * bridge and start URL, and onCreateView loads that URL. handleIntent swaps in an intent's target
 * URL: it loads the URL at once if the view exists, or leaves it for onCreateView.
 */
package web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import base.BaseWebFragment;

import com.symevan.android.gsbizclub.app.main.WebBridge;

public class WebViewFragment extends BaseWebFragment {

    private WebBridge bridge;
    private String url;
    private WebView webView;

    public static WebViewFragment newInstance(WebBridge bridge, String url) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.bridge = bridge;
        fragment.url = url;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // The page calls window.Android.callback(json).
        webView.addJavascriptInterface(bridge, "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setLoading(true, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setLoading(false, url);
            }
        });
        webView.loadUrl(url);

        progress = new ProgressBar(getActivity());
        progress.setVisibility(View.GONE);
        FrameLayout layout = new FrameLayout(getActivity());
        // The WebView is added first, so it is child 0 of this layout, which the tests rely on to
        // find it; the progress bar is drawn over it.
        layout.addView(webView);
        layout.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }

    /**
     * Opens the intent's non-empty "target" URL, now or when the view is made; returns whether
     * there was one.
     */
    public boolean handleIntent(Intent intent) {
        String target = intent.getStringExtra("target");
        if (target == null || target.isEmpty()) {
            return false;
        }
        // url is updated even when the page is loaded now, so a later onCreateView loads the
        // newest target rather than the first URL.
        url = target;
        if (webView != null) {
            webView.loadUrl(target);
        }
        return true;
    }
}
