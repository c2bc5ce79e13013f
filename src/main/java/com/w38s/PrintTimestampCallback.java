/*
 * Handles the server's reply to a print request. Progress is dismissed on every path. A JSON body
 * with success true closes the dialog, records the print time and shows the server's message as a
 * success toast. Success false, a transport error or unparseable JSON shows the message as an
 * error instead.
 */
package com.w38s;

import dialogs.ProgressDialog;

import ui.Messages;

import utils.ApiClient;
import utils.Toaster;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class PrintTimestampCallback implements ApiClient.Callback {

    final TransactionDetailsActivity activity;
    final ProgressDialog progress;
    final DialogInterface dialog;

    PrintTimestampCallback(TransactionDetailsActivity activity, ProgressDialog progress,
            DialogInterface dialog) {
        this.activity = activity;
        this.progress = progress;
        this.dialog = dialog;
    }

    @Override
    public void onError(String error) {
        progress.dismiss();
        Messages.show(activity.context, error, false);
    }

    @Override
    public void onSuccess(String response) {
        progress.dismiss();
        try {

            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                // The dialog closes only on success, so it stays open after a failure.
                dialog.dismiss();
                // Passes Unix seconds; integer division drops the milliseconds, so 5,999 ms gives
                // 5.
                activity.app.markPrinted(System.currentTimeMillis() / 1_000);
                Toaster.make(activity.context, json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
            } else {
                Messages.show(activity.context, json.getString("message"), false);
            }
        } catch (JSONException e) {
            // A malformed body, or a missing success or message key, lands here.
            Messages.show(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
