/*
 * Shows a confirm/cancel AlertDialog through the static Companion. Each button passes its own
 * label to the matching listener method, so one listener handles both replies.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;

public class TwoButtonDialog {

    public static final Companion Companion = new Companion();

    public interface Listener {
        void onConfirm(String result);

        void onCancel(String result);
    }

    public static final class Companion {
        /** Each button closes the dialog and calls its listener method; the listener may be null. */
        public void show(Context context, String message, String confirm, String cancel, Listener listener) {
            // As with OneButtonDialog, back or an outside touch closes the dialog and calls
            // neither method, since the builder's default leaves it cancelable.
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(confirm, (dialog, which) -> {
                        if (listener != null) {
                            listener.onConfirm(confirm);
                        }
                    })
                    .setNegativeButton(cancel, (dialog, which) -> {
                        if (listener != null) {
                            listener.onCancel(cancel);
                        }
                    })
                    .show();
        }
    }
}
