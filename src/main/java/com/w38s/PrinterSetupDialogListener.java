/*
 * Wires up the printer setup dialog once it is shown. It caps the device dropdown's height,
 * attaches scanning to the neutral button and makes the positive button the activity's confirm
 * button. Confirm starts disabled when no socket exists; BluetoothConnectionListener enables it on
 * connect. On confirm, a digits-only amount updates the transaction and may record a payment.
 * Paper size, header and footer are then saved to preferences, and finishPrintSetup runs last.
 * ScanButtonClickListener and DeviceFoundReceiver also read this object's fields while discovery
 * runs.
 */
package com.w38s;

import adapters.TransactionListAdapter;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

class PrinterSetupDialogListener implements DialogInterface.OnShowListener {

    final TransactionDetailsActivity activity;
    final ArrayList<String> deviceNames;
    final AutoCompleteTextView deviceDropdown;
    final View anchor;
    final AlertDialog dialog;
    final ArrayList<BluetoothDevice> devices;
    final TextInputEditText amountInput;
    final TextInputEditText headerInput;
    final TextInputEditText footerInput;
    final MaterialCheckBox payCheckbox;
    final AutoCompleteTextView sizeDropdown;

    PrinterSetupDialogListener(TransactionDetailsActivity activity, ArrayList<String> deviceNames,
            AutoCompleteTextView deviceDropdown, View anchor, AlertDialog dialog,
            ArrayList<BluetoothDevice> devices, TextInputEditText amountInput, MaterialCheckBox payCheckbox,
            AutoCompleteTextView sizeDropdown, TextInputEditText headerInput,
            TextInputEditText footerInput) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.deviceDropdown = deviceDropdown;
        this.anchor = anchor;
        this.dialog = dialog;
        this.devices = devices;
        this.amountInput = amountInput;
        this.payCheckbox = payCheckbox;
        this.sizeDropdown = sizeDropdown;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The height is capped only above three names: with 4 names and an anchor 900 tall, the
        // dropdown gets 450, while 3 names keep the default height.
        if (deviceNames.size() > 3) {
            deviceDropdown.setDropDownHeight(anchor.getHeight() / 2);
        }
        // AlertDialog buttons exist only once the dialog is shown, which is why they are fetched
        // in onShow. Setting a listener directly on the button also stops a scan click from
        // closing the dialog.
        final Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        button.setOnClickListener(new ScanButtonClickListener(this, button));
        this.activity.confirmButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (this.activity.socket == null) {
            this.activity.confirmButton.setEnabled(false);
        }
        // This listener replaces the dialog's default dismissing one, hence the explicit dismiss
        // below.
        this.activity.confirmButton.setOnClickListener(view -> {
            dialog.dismiss();
            // Only digits of the amount count; skip when there are none
            if (amountInput.getText() != null
                    && !amountInput.getText().toString().replaceAll("\\D", "").isEmpty()) {
                // Every non-digit is stripped before parsing, so "Rp 12.500" gives 12500.
                long amount = Long.parseLong(amountInput.getText().toString().replaceAll("\\D", ""));
                if (payCheckbox.isChecked()) {
                    // A payment is recorded with "lunas" and "print" only when the box is ticked.
                    // The amount itself is set on the transaction either way.
                    activity.recordPayment(amount, activity.transaction.getId(),
                            "lunas", "print");
                }
                activity.transaction.setAmount(amount);
                // The list row is refreshed with the app's copy looked up by id, when a list
                // adapter is attached.
                if (activity.listAdapter != null) {
                    activity.listAdapter.refresh(activity.app
                            .findById(activity.transaction.getId()));
                }
            }
            String paperWidth = sizeDropdown.getText().toString();
            // The paper size is saved on every confirm, even when the field is empty.
            activity.app.getPrefs().edit().putString("print_size", paperWidth).apply();

            // An empty header field leaves any previously saved header untouched.
            if (headerInput.getText() != null && !headerInput.getText().toString().isEmpty()) {
                // Keeps at most 180 characters: a 200-character header saves its first 180.
                String header = headerInput.getText().length() > 180 ? headerInput.getText()
                        .toString().substring(0, 180) : headerInput.getText().toString();
                if (!header.isEmpty()) {
                    activity.app.getPrefs().edit()
                            .putString("print_header", header).apply();
                } else {
                    activity.app.getPrefs().edit().remove("print_header").apply();
                }
            }

            if (footerInput.getText() != null && !footerInput.getText().toString().isEmpty()) {
                // Keeps at most 360 characters: a 400-character footer saves its first 360.
                String footer = footerInput.getText().length() > 360 ? footerInput.getText()
                        .toString().substring(0, 360) : footerInput.getText().toString();
                if (!footer.isEmpty()) {
                    activity.app.getPrefs().edit().putString("print_footer", footer).apply();
                } else {
                    activity.app.getPrefs().edit().remove("print_footer").apply();
                }
            }

            // Runs after the preference edits above, which apply() makes visible in memory at
            // once.
            activity.finishPrintSetup();
        });
    }
}
