/*
 * Parses a voucher lookup reply. Both the outer success flag and the nested vouchers_by_id success
 * flag must be true before any results are read. Each result whose id matches the transaction's
 * voucher id opens a voucher dialog. Every result that has a description adds it to an
 * id-to-description map, which is handed to the app only when not empty. A failure at either
 * level, or malformed JSON, shows the matching message.
 */
package com.w38s;

import dialogs.ProgressDialog;

import ui.Messages;

import models.Voucher;

import utils.ApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VouchersCallback implements ApiClient.Callback {

    final TransactionDetailsActivity activity;
    final ProgressDialog progress;

    VouchersCallback(TransactionDetailsActivity activity, ProgressDialog progress) {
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
                if (json.getJSONObject("vouchers_by_id").getBoolean("success")) {
                    JSONArray vouchers = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                    Map<String, String> descriptions = new HashMap<>();
                    // The loop runs through every result, even after a match, so descriptions are
                    // collected from all of them. Several results sharing the matching id would
                    // each open a dialog.
                    for (int i = 0; i < vouchers.length(); i++) {
                        JSONObject object = vouchers.getJSONObject(i);
                        if (activity.transaction.getVoucherId() == object.getInt("id")) {
                            Voucher voucher = Voucher.fromJson(activity.context, object);
                            activity.createVoucherDialog(voucher).show();
                        }
                        if (object.has("description")) {
                            // Keys are ids as strings, so id 7 becomes "7"; a later result with
                            // the same id overwrites the earlier description.
                            descriptions.put(String.valueOf(object.getInt("id")), object.getString("description"));
                        }
                    }
                    // An empty map is skipped, so the app's existing descriptions are not replaced
                    // with nothing.
                    if (!descriptions.isEmpty()) {
                        activity.app.setDescriptions(descriptions);
                    }
                } else {
                    // A nested failure shows the nested message rather than the outer one.
                    Messages.show(activity.context, json.getJSONObject("vouchers_by_id")
                            .getString("message"), false);
                }
            } else {
                Messages.show(activity.context, json.getString("message"), false);
            }
        } catch (JSONException e) {
            Messages.show(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
