/*
 * Answers the checkout sheet's callbacks for the transaction details screen. Submissions go
 * straight back to the sheet, and both pick requests open the activity's picker and write the
 * chosen option into the requesting field. An order result restarts this screen for the new order,
 * and errors are shown as a message.
 */
package com.w38s;

import app.payment.sheets.CheckoutSheet;
import ui.Messages;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

class FormWatcherCallback implements CheckoutSheet.CheckoutCallback {

    final TransactionDetailsActivity activity;

    FormWatcherCallback(TransactionDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSubmit(CheckoutSheet sheet, Map<String, String> data) {
        sheet.submit(data);
    }

    @Override
    public void onExtraPick(TextInputEditText field) {
        // The picker's key and value are ignored; only the chosen option is passed to applyPick,
        // along with the same field.
        activity.openPicker(field, (option, key, value) -> activity.applyPick(field, option));
    }

    @Override
    public void onNamePick(TextInputEditText field) {
        // Uses the same picker path as the extra pick, so both fields are filled the same way.
        activity.openPicker(field, (option, key, value) -> activity.applyPick(field, option));
    }

    @Override
    public void onOrderResult(int orderId, String data) {
        // Reopens this screen for the resulting order and finishes the current one. "data" is
        // added only when the order's details are present.
        Intent intent = new Intent(activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", orderId);
        if (data != null) {
            intent.putExtra("data", data);
        }
        activity.startActivity(intent);
        // Finishing after the new screen starts means the old details screen is not left
        // underneath it.
        activity.finish();
    }

    @Override
    public void onError(String error) {
        Messages.show(activity.context, error, false);
    }
}
