/*
 * Shows a single-button AlertDialog through the static Companion; the listener gets the button's
 * own label as its result.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;

public class OneButtonDialog {

    public static final Companion Companion = new Companion();

    public interface Listener {
        void onConfirm(String result);
    }

    public static final class Companion {
        /** The button closes the dialog and calls the listener, which may be null. */
        public void show(Context context, String message, String button, Listener listener) {
            // The builder leaves the dialog cancelable, so back or an outside touch closes it
            // without calling the listener.
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(button, (dialog, which) -> {
                        if (listener != null) {
                            listener.onConfirm(button);
                        }
                    })
                    .show();
        }
    }
}
