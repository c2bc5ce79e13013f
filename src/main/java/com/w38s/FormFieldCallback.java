package com.w38s;

import app.payment.sheets.CheckoutSheet;
import ui.Messages;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

class FormFieldCallback implements CheckoutSheet.CheckoutCallback {

    final TransactionDetailsActivity activity;

    FormFieldCallback(TransactionDetailsActivity activity) {
        this.activity = activity;
    }

    /**
     * Passes the form data straight back to the sheet unchanged.
     */
    @Override
    public void onSubmit(CheckoutSheet sheet, Map<String, String> data) {
        sheet.submit(data);
    }

    @Override
    public void onExtraPick(TextInputEditText field) {
        // Fills the field from the transaction's phone.
        field.setText(activity.transaction.getPhone());
    }

    @Override
    public void onNamePick(TextInputEditText field) {
        // Fills the field from the transaction's customer id.
        field.setText(activity.transaction.getCustomerId());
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
        activity.finish();
    }

    @Override
    public void onError(String error) {
        Messages.show(activity.context, error, false);
    }
}
