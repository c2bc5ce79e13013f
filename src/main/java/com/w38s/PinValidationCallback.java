/*
 * Handles the server's answer to a PIN check started by StartupActivity.validatePin. onSuccess
 * always dismisses the progress dialog first, and onError does too. A response with success true
 * hides the PIN screen, shows the progress bar and starts loading through awaitLayoutThenLoad. A
 * response with success false flashes the PIN boxes red for 500 ms and shows the server message
 * for 1500 ms. Network errors and unparsable JSON clear the typed PIN and show an error toast.
 */
package com.w38s;

import androidx.core.content.ContextCompat;

import dialogs.ProgressDialog;

import utils.ApiClient;
import utils.Toaster;

import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.mukesh.OtpView;

import org.json.JSONException;
import org.json.JSONObject;

class PinValidationCallback implements ApiClient.Callback {
    /**
     * Owning activity; the callback switches its layouts and reads its context and resources.
     */
    final StartupActivity activity;
    final ProgressDialog    dialog;
    final OtpView           pinView;

    PinValidationCallback(final StartupActivity activity, final ProgressDialog dialog, final OtpView pinView) {
        this.activity = activity;
        this.dialog   = dialog;
        this.pinView  = pinView;
    }

    @Override
    public void onError(String error) {
        // Dismissed before anything else, so no outcome can leave the non-cancelable dialog on
        // screen.
        dialog.dismiss();
        pinView.setText("");
        Toaster.make(activity.context, error, Toast.LENGTH_SHORT, Toaster.ERROR).show();
    }

    @Override
    public void onSuccess(String response) {
        dialog.dismiss();
        try {
            JSONObject result = new JSONObject(response);
            // A missing "success" key throws and ends in the JSONException toast below.
            if (result.getBoolean("success")) {
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.splashLayout.setVisibility(View.GONE);
                activity.otpLayout.setVisibility(View.GONE);
                activity.awaitLayoutThenLoad();
            } else {
                TextView error = activity.findViewById(R.id.error);
                pinView.setTextColor(
                        activity.getResources().getColor(android.R.color.holo_red_dark)
                );
                pinView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.bg_otp_input_error));
                // After 500 ms the boxes are cleared and go back to their normal colour and
                // background, ready for a new attempt.
                new Handler().postDelayed(
                        () -> {
                            pinView.setText("");
                            pinView.setTextColor(activity.getResources().getColor(R.color.form));
                            pinView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.otp_view_background));
                        }, 500
                );
                error.setText(result.getString("message"));
                error.setVisibility(View.VISIBLE);
                error.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in_out));
                // The 1500 ms delay lets the fade_in_out animation play before the message is
                // hidden again.
                new Handler().postDelayed(
                        () -> {
                            error.clearAnimation();
                            error.setVisibility(View.GONE);
                        }, 1500
                );
            }
        } catch (JSONException exc) {
            pinView.setText("");
            Toaster.make(activity.context, exc.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
        }
    }
}
