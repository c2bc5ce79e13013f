/*
 * Wraps an AlertDialog holding one PIN field and routes its buttons and its cancel to a Listener.
 * Both buttons are wired in the show listener, replacing the default handlers that would close the
 * dialog, so confirm and cancel decide the outcome. A blank PIN sets an error on the field's
 * TextInputLayout and keeps the dialog open; a non-blank one is trimmed and passed to onPinEntered
 * with the dialog still showing. Without a listener, OK and Cancel simply dismiss.
 */
package app.payment.sheets;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.R;

/**
 * Asks for the transaction PIN before an order is sent. The listener decides when to dismiss;
 * OK with an empty field only marks the field.
 */
public class PinDialog {
    private final AlertDialog dialog;
    private final TextInputEditText input;
    private final TextInputLayout layout;
    private Listener listener;

    public interface Listener {
        void onCancel(PinDialog dialog);
        void onPinEntered(PinDialog dialog, String pin);
    }

    public PinDialog(Activity activity) {
        View view = View.inflate(activity, R.layout.dialog_pin, null);
        input = view.findViewById(R.id.pin_input);
        // Relies on the field sitting inside TextInputLayout's inner frame, so its grandparent is
        // the layout; the cast throws ClassCastException if dialog_pin nests it differently.
        layout = (TextInputLayout) input.getParent().getParent();

        // The buttons get their handlers on show, so a click doesn't close the dialog by itself.
        dialog = new AppAlertDialogBuilder(activity)
                .setTitle(R.string.dialog_pin_title)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Back presses and outside taps go through the same cancel path as the Cancel button, so
        // the listener handles all three alike.
        dialog.setOnCancelListener(d -> cancel());

        if (dialog.getWindow() != null) {
            // Asks for the keyboard as soon as the window shows, together with the requestFocus in
            // show().
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        dialog.setOnShowListener(d -> {
            // getButton only returns the buttons once the dialog is shown, which is why they are
            // wired here.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> confirm());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> cancel());
        });
    }

    public PinDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        dialog.show();
        // Focus is requested after show so the field is attached and the keyboard opens on it.
        input.requestFocus();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private void confirm() {
        Editable text = input.getText();

        if (text == null || text.toString().trim().isEmpty()) {
            layout.setError(dialog.getContext().getString(R.string.dialog_pin_empty));
            // The error stays until a non-blank PIN is confirmed.
            layout.setErrorEnabled(true);
        } else if (listener != null) {
            layout.setErrorEnabled(false);
            // The dialog stays open; the listener calls dismiss, or keeps it open for another try.
            listener.onPinEntered(this, text.toString().trim());
        } else {
            dismiss();
        }
    }

    private void cancel() {
        if (listener != null) {
            listener.onCancel(this);
        } else {
            dismiss();
        }
    }
}
