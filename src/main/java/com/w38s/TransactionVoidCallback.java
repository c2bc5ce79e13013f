/*
 * Handles a server reply that, on success, leaves the transaction details screen for the
 * transactions list. Progress is dismissed on every path. A JSON body with success true shows its
 * message as a success toast before navigating. Success false, a transport error or unparseable
 * JSON shows the message and stays on the screen.
 */
package com.w38s;

import dialogs.ProgressDialog;

import ui.Messages;

import utils.ApiClient;
import utils.Toaster;

import android.content.Intent;
import android.widget.Toast;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class TransactionVoidCallback implements ApiClient.Callback {

    final TransactionDetailsActivity activity;
    final ProgressDialog progress;

    TransactionVoidCallback(TransactionDetailsActivity activity, ProgressDialog progress) {
        this.activity = activity;
        this.progress = progress;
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
                Toaster.make(activity.context, json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                // The list is started before finish(), so the details screen is removed rather
                // than left underneath.
                activity.startActivity(new Intent(activity.context, TransactionsActivity.class));
                activity.finish();
            } else {
                Messages.show(activity.context, json.getString("message"), false);
            }
        } catch (JSONException e) {
            // A malformed body, or a missing success or message key, ends up here.
            Messages.show(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
