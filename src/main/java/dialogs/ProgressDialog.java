/*
 * Builds a progress dialog with its own layout, only through ProgressDialogBuilder, which collects
 * an optional message and a cancelable flag and passes them to the private constructor. Each build
 * call creates a new dialog that the caller still has to show.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.w38s.R;

/**
 * A small dialog with a spinning progress bar and a message, made by ProgressDialogBuilder.
 */
public class ProgressDialog extends Dialog {

    private ProgressDialog(Context context, String message, boolean cancelable) {
        super(context);
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        ((TextView) findViewById(R.id.text_progress_message)).setText(message);
        setCancelable(cancelable);
        // Touches outside never dismiss the dialog, even when back may cancel it.
        setCanceledOnTouchOutside(false);
    }

    public static class ProgressDialogBuilder {
        private final Context context;
        private String message;
        /**
         * Stays cancelable unless setCancelable(false) is called.
         */
        private boolean cancelable = true;

        public ProgressDialogBuilder(Context context) {
            this.context = context;
        }

        public ProgressDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Without a message the dialog says "please wait".
         */
        public ProgressDialog build() {
            return new ProgressDialog(context, message != null ? message : context.getString(R.string.please_wait), cancelable);
        }
    }
}
