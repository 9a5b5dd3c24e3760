/*
 * Builds the Retrofit client for ApiService once, on first use, from the api_url string resource,
 * with Gson conversion and a callback executor that posts to the main looper. It also hands out
 * the fixed OS code and the stored FCM token.
 */
package api;

import android.os.Handler;
import android.os.Looper;

import com.symevan.android.gsbizclub.R;
import com.symevan.android.gsbizclub.app.SymeVanGlobalApplication;

import preference.AppPreference;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    public static final ApiClient INSTANCE = new ApiClient();

    private ApiService service;

    /**
     * Answers arrive on the main thread, where the dialogs they open must be shown.
     */
    public synchronized ApiService getService() {
        // The method is synchronized, so concurrent first calls build only one client. It needs
        // the application instance that SymeVanGlobalApplication.onCreate sets.
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(SymeVanGlobalApplication.Companion.getInstance().getString(R.string.api_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }

    public String getOsCode() {
        return "AND";
    }

    /** The push token that FireBaseMessagingService stored. */
    public String getServerKey() {
        return AppPreference.Companion.getInstance().getStore().get("FCM_TOKEN");
    }
}
