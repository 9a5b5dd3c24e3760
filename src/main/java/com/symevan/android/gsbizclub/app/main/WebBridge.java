/*
 * Connects a web page shown in a WebView with native code. The page calls callback() with a JSON
 * string such as {"type":"pushYn","param":{"pushYn":"Y"}}, and the bridge acts on it: it stores
 * the user id or push choice in AppPreference, flushes cookies, or sends an encrypted push
 * registration. createClient() builds the fragment held in the inherited field and subscribes to
 * the app-wide RxBus, so it must run before any method that touches fragment. checkAppUpdate()
 * fetches version info, stores the crypto key that sendPushRegistration() later encrypts with, and
 * may offer a store update.
 */
package com.symevan.android.gsbizclub.app.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.symevan.android.gsbizclub.app.SymeVanGlobalApplication;

import api.ApiClient;
import api.ApiService;

import base.BaseBridge;
import base.BaseWebFragment;

import dialog.OneButtonDialog;
import dialog.TwoButtonDialog;

import retrofit2.Call;
import retrofit2.Response;

import java.net.URLEncoder;

import model.VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

import preference.AppPreference;

import util.AppUtil;
import util.CryptoUtil;
import util.Logger;

import com.google.gson.JsonObject;

import web.WebViewFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class WebBridge extends BaseBridge {

    /**
     * Web address handed to WebViewFragment.newInstance when createClient() builds the page.
     */
    public String url;
    public interface Callback {
    }

    /**
     * Only records the url. No fragment exists until createClient() is called.
     */
    public WebBridge(Context context, String url, Callback cb) {
        super(context);
        this.url = url;
    }

    /**
     * Called from the worker thread started in callback(). It forwards the Y/N choice unchanged.
     */
    private void sendPushState(String str) {
        sendPushRegistration(str);
    }

    /**
     * Receives every RxBus event on the main thread. Only String events are logged; any other type
     * is ignored.
     */
    private static void handleData(Object data) {
        if (data instanceof String) {
            String message = (String) data;
            Logger.info(message);
            if (message.startsWith("REFLASH_DATA")) {
                message.indexOf("|");
            }
        }
    }

    /**
     * Uses the fragment's host (getActivity()) rather than getContext(), so it needs createClient() to have
     * run first.
     */
    private void showServerError() {
        OneButtonDialog.Companion.show(this.fragment.getActivity(), "알림\n\n서버 데이터를 표시하는 동안 오류가 발생했습니다.", "확인", null);
    }

    /**
     * Expects a JSON error body with a "message" field. If the body is not JSON or lacks that
     * field, getString throws, the exception is only printed, and no dialog appears.
     */
    private void showErrorMessage(String error) {
        try {
            Logger.debug(error);
            JSONObject errorJson = new JSONObject(error);
            String errorMessage = errorJson.getString("message");
            Logger.debug("error message : " + errorMessage);
            OneButtonDialog.Companion.show(getContext(), "알림\n\n" + errorMessage, "확인", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for JavaScript, which runs on the WebView's bridge thread rather than the UI
     * thread. Malformed JSON is swallowed by the catch. A missing "type" gives "" through
     * optString, so nothing happens.
     */
    @JavascriptInterface
    public void callback(String param) {
        try {
            Logger.debug("brige callback " + param);
            JSONObject param_json = new JSONObject(param);

            String action = param_json.optString("type");
            if(!action.isEmpty()) {

                switch (action) {
                    case "login":
                        // optJSONObject returns null when "param" is absent or not an object, and
                        // then USER_ID is left unchanged.
                        JSONObject loginData = param_json.optJSONObject("param");

                        if(loginData != null) {
                            String userId = loginData.optString("userId");
                            Logger.debug("UserID -> " + userId);
                            AppPreference.Companion.getInstance().getStore().put("USER_ID", userId);
                        }
                        break;
                    case "logout":
                        // An empty id is stored rather than removing the key, so a later
                        // sendPushRegistration sends an empty userId.
                        AppPreference.Companion.getInstance().getStore().put("USER_ID", "");
                        break;
                    case "pushYn":
                        JSONObject pushData = param_json.optJSONObject("param");

                        if(pushData != null) {
                            String pushYn = pushData.optString("pushYn");
                            Logger.debug("pushYn -> " + pushYn);
                            AppPreference.Companion.getInstance().getStore().put("IS_PUSH", pushYn);

                            // The raw value is stored as-is, but anything other than exactly "Y",
                            // including "" when the key is missing, shows the opt-out message.
                            if(pushYn.equals("Y")) {
                                AppUtil.getInstance().showMessage(getContext(), "앱 푸시 수신 동의를 했습니다.");
                            }
                            else {
                                AppUtil.getInstance().showMessage(getContext(), "앱 푸시 수신 거부를 했습니다.");
                            }

                            // Moves the preference reads, JSON building and encryption off the
                            // bridge thread. The HTTP call itself is enqueued asynchronously by
                            // Retrofit.
                            new Thread(()->{
                                sendPushState(pushYn);
                            }).start();
                        }
                        break;
                    case "cookie":
                        // flush() writes the cookies currently in memory to persistent storage, so
                        // cookies the page just set survive a process restart.
                        CookieManager cm = CookieManager.getInstance();
                        cm.flush();
                        break;
                        default:
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: subscribeData() adds to the fragment's disposables, so fragment must be
     * assigned first.
     */
    public BaseWebFragment createClient() {
        fragment = WebViewFragment.newInstance(this, url);
        subscribeData();
        return fragment;
    }

    /**
     * The cast holds only when fragment was created by createClient().
     */
    public boolean onActivityResult(Intent intent) {
        return ((WebViewFragment) fragment).handleIntent(intent);
    }


    /**
     * Any exception while building the call is only printed, and the loading state is then left
     * unchanged.
     */
    public void checkAppUpdate() {

        try {
            ApiClient apiClient = ApiClient.INSTANCE;

            ApiService api = apiClient.getService();

            String os = apiClient.getOsCode();

            Call<JsonObject> checkVersion = api.checkVersion(os);

            checkVersion.enqueue(new retrofit2.Callback<JsonObject>() {
                // Opens the store listing for this app's own package, then finishes the host
                // activity. The dialog result passed in is ignored.
                private void openMarketPage(String data) {
                    String appPackageName = getContext().getPackageName();

                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    fragment.getActivity().finish();
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Network failure shows the generic error dialog and clears the loading
                    // indicator.
                    Logger.debug("failed.....", t.getMessage());
                    showServerError();
                    setLoading(false, "");
                }

                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {

                    try {

                        // Only HTTP 200 is parsed. Any other code sends the error body to
                        // showErrorMessage.
                        if (res.code() == 200) {

                            JSONObject responseJson = new JSONObject(res.body().toString());
                            VersionInfo versionInfo = new VersionInfo(responseJson);

                            // Stored before the update decision, so the key is saved even when no
                            // update is needed.
                            SymeVanGlobalApplication.Companion.getInstance().setCryptoKey(versionInfo.cryptoKey);

                            if (AppUtil.getInstance().isUpdateRequired(versionInfo.version)) {

                                // With forceUpdateYn "Y", the single button's only action leaves
                                // the app for the store. Otherwise "close" (onCancel) does nothing
                                // and the app keeps running.
                                if (versionInfo.forceUpdateYn.equals("Y")) {
                                    OneButtonDialog.Companion.show(getContext(), " 알림\n\n앱을 업데이트 하시겠습니까?", "업데이트", result -> openMarketPage(result));
                                } else {
                                    TwoButtonDialog.Companion.show(getContext(), "알림\n\n앱을 업데이트 하시겠습니까?", "업데이트", "닫기", new TwoButtonDialog.Listener() {
                                        @Override
                                        public void onConfirm(String result) {
                                            String appPackageName = getContext().getPackageName();

                                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            fragment.getActivity().finish();
                                        }

                                        @Override
                                        public void onCancel(String result) {
                                        }
                                    });
                                }
                            }
                        } else {
                            showErrorMessage(res.errorBody().string());
                        }



                    } catch (Exception e) {
                        e.printStackTrace();
                        // Covers a null body, invalid JSON or a VersionInfo parse error.
                        showServerError();
                    }

                    // Reached after every response path, success or error, so loading is always
                    // cleared once a response arrives.
                    setLoading(false, "");
                }
            });

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores an empty BADGE_COUNT and broadcasts a badge-update intent with an empty count. The
     * intent names the host activity's package and class so a receiver can match the launcher
     * icon. It needs createClient() to have run.
     */
    public void updateBadgeCount() {
        AppPreference.Companion.getInstance().getStore().put("BADGE_COUNT", "");

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", fragment.getActivity().getPackageName()); // Mainactivity Package name
        intent.putExtra("badge_count_class_name", fragment.getActivity().getComponentName().getClassName());
        intent.putExtra("badge_count", ""); // 갯수 입력
        fragment.getActivity().sendBroadcast(intent);
    }

    public void subscribeData() {
        // Events are observed on the schedulers given to subscribeOn() and observeOn(), and the subscription is
        // released together with the fragment's disposables.
        this.fragment.getDisposables().add(SymeVanGlobalApplication.Companion.getInstance().getRxBus().toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> handleData(data)));
    }

    /**
     * Forwards to the fragment; url is passed through unchanged.
     */
    public void setLoading(boolean loading, String url) {
        fragment.setLoading(loading, url);
    }

    /**
     * Reads UUID and USER_ID from the store, builds a JSON payload, encrypts it with the key
     * stored by checkAppUpdate, URL-encodes it and enqueues it. A missing UUID makes
     * URLEncoder.encode throw, and the outer catch then sends nothing.
     */
    public void sendPushRegistration(String pushrepYn) {

        try {

            String androidID = AppPreference.Companion.getInstance().getStore().get("UUID");
            androidID = URLEncoder.encode(androidID, "UTF-8");

            String userId = AppPreference.Companion.getInstance().getStore().get("USER_ID");

            // Convert Param Data.
            JSONObject parameters = new JSONObject();

            ApiClient apiClient = ApiClient.INSTANCE;
            parameters.put("serverKey", apiClient.getServerKey());
            parameters.put("userId", userId);
            parameters.put("appOsCd", apiClient.getOsCode());
            parameters.put("pushrepYn", pushrepYn);
            parameters.put("acsUnqId", androidID);

            // encrypt Data.
            String enStr = parameters.toString();
            // Encrypts the whole JSON text as one string, so the server receives a single opaque
            // value instead of separate fields.
            enStr = CryptoUtil.encrypt(SymeVanGlobalApplication.Companion.getInstance().getCryptoKey(), enStr);
            enStr = URLEncoder.encode(enStr);

            ApiService api = apiClient.getService();
            Call<JsonObject> pushRegister = api.registerPush(enStr);

            pushRegister.enqueue(new retrofit2.Callback<JsonObject>() {
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Logger.debug("failed.....", t.getMessage());
                    showServerError();
                }

                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> res) {
                    try {

                        // Even an HTTP 200 can carry a JSON "status" other than 200. That case is
                        // only logged. optInt gives 0 when "status" is missing, so a missing
                        // status is logged too.
                        if (res.code() == 200) {
                            JSONObject responseJson = new JSONObject(res.body().toString());
                            int resIntCode = responseJson.optInt("status");

                            if (resIntCode != 200) {
                                Logger.debug(res.body().toString());
                            }
                        } else {
                            showErrorMessage(res.errorBody().string());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        showServerError();
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
