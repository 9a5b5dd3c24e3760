package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.symevan.android.gsbizclub.app.SymeVanGlobalApplication;

public class AppUtil {

    private static final AppUtil instance = new AppUtil();

    public static AppUtil getInstance() {
        return instance;
    }

    /**
     * Shows a short toast on the main thread, so it may be called from any thread.
     */
    public void showMessage(Context context, String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * True when the server's dotted version is higher, number by number, than the installed
     * versionName; a missing number counts as 0.
     */
    public boolean isUpdateRequired(String serverVersion) throws PackageManager.NameNotFoundException {
        Context app = SymeVanGlobalApplication.Companion.getInstance();
        String[] installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName.split("\\.");
        String[] server = serverVersion.split("\\.");

        // Server "1.1" against installed "1.0.9": 1 equals 1, then 1 > 0 gives true. "1.0" against
        // "1.0.0" compare equal and give false.
        for (int i = 0; i < Math.max(installed.length, server.length); i++) {
            // A part that is not a whole number, such as "0-beta", throws NumberFormatException.
            int serverNumber = i < server.length ? Integer.parseInt(server[i]) : 0;
            int installedNumber = i < installed.length ? Integer.parseInt(installed[i]) : 0;
            if (serverNumber != installedNumber) {
                return serverNumber > installedNumber;
            }
        }
        return false;
    }
}
