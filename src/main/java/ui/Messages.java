package ui;

import app.payment.sheets.AppAlertDialogBuilder;

import android.app.Activity;
import android.content.Context;

import com.w38s.R;

/**
 * Error alerts with a single OK button.
 */
public class Messages {

    /**
     * With finish true the alert can't be cancelled, and OK finishes the context when it is an
     * Activity.
     */
    public static void show(Context context, String message, boolean finish) {
        new AppAlertDialogBuilder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setCancelable(!finish)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (finish && context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                })
                .show();
    }
}
