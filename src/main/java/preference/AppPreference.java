/*
 * Exposes one Store that reads and writes strings in the private SharedPreferences file "app".
 * Each call looks that file up again through the application instance.
 */
package preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.symevan.android.gsbizclub.app.SymeVanGlobalApplication;

/**
 * String settings kept in the app's SharedPreferences.
 */
public class AppPreference {

    public static final Companion Companion = new Companion();
    private static final AppPreference instance = new AppPreference();

    private final Store store = new Store();

    public static final class Companion {
        public AppPreference getInstance() {
            return instance;
        }
    }

    public Store getStore() {
        return store;
    }

    public static final class Store {
        private SharedPreferences preferences() {
            return SymeVanGlobalApplication.Companion.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE);
        }

        public void put(String key, String value) {
            // apply() writes to disk in the background, but a get right after it sees the new
            // value in memory.
            preferences().edit().putString(key, value).apply();
        }

        /** Null when the key was never stored. */
        public String get(String key) {
            // Returns exactly what put stored, including an empty string.
            return preferences().getString(key, null);
        }
    }
}
