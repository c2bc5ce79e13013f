/*
 * Relays Bluetooth connection events from BluetoothHelper into the transaction details screen. It
 * toggles the screen's progress view, device field and confirm button, and stores the connected
 * socket on the activity. Success, error and disconnect update the views directly, while
 * connecting, cancellation and timeout all hand off to the activity's stopConnecting. Once the
 * adapter is ready, it asks the activity to connect using the helper's paired devices. Each view
 * is null-checked before it is touched.
 */
package com.w38s;

import utils.BluetoothHelper;
import utils.Toaster;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

class BluetoothConnectionListener implements BluetoothHelper.Listener {

    final TransactionDetailsActivity activity;

    BluetoothConnectionListener(TransactionDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionError(BluetoothDevice device, IOException e) {
        // View changes are posted with runOnUiThread, so this handler does not depend on which
        // thread delivers the error.
        activity.runOnUiThread(() -> {
            if (activity.progressView != null) {
                activity.progressView.setVisibility(View.GONE);
            }
            if (activity.deviceLayout != null) {
                // Shows the dev_not_found error and re-enables the device field, so another device
                // can be chosen.
                activity.deviceLayout.setError(activity.getString(R.string.dev_not_found));
                activity.deviceLayout.setErrorEnabled(true);
                activity.deviceLayout.setEnabled(true);
            }
        });
    }

    @Override
    public void onConnecting() {
        activity.stopConnecting();
    }

    @Override
    public void onConnectionCancelled() {
        activity.stopConnecting();
    }

    @Override
    public void onBluetoothDisabled() {
        Toaster.make(activity.context, activity.getString(R.string.turn_on_bt), Toast.LENGTH_SHORT,
                Toaster.WARNING).show();
    }

    @Override
    public void onConnected(BluetoothSocket socket) {
        activity.runOnUiThread(() -> {
            // Remembers the connected printer's address under "print_device"; apply() saves it
            // without blocking the UI thread.
            activity.app.getPrefs().edit().putString("print_device",
                    socket.getRemoteDevice().getAddress()).apply();
            // Storing the socket here is what the setup dialog checks when deciding whether to
            // start with confirm disabled.
            activity.socket = socket;
            if (activity.progressView != null)
                activity.progressView.setVisibility(View.GONE);
            if (activity.confirmButton != null)
                activity.confirmButton.setEnabled(true);
            if (activity.deviceLayout != null) {
                activity.deviceLayout.setErrorEnabled(false);
                activity.deviceLayout.setEnabled(true);
            }
        });
    }

    @Override
    public void onAdapterReady(BluetoothAdapter adapter) {
        activity.connectTo(activity.bluetooth.pairedDevices());
    }

    @Override
    public void onConnectionTimeout() {
        activity.stopConnecting();
    }

    @Override
    public void onDisconnected() {
        // Clearing the socket undoes onConnected: progress shows again, and confirm and the device
        // field are disabled.
        activity.socket = null;
        if (activity.progressView != null)
            activity.progressView.setVisibility(View.VISIBLE);
        if (activity.confirmButton != null)
            activity.confirmButton.setEnabled(false);
        if (activity.deviceLayout != null) {
            activity.deviceLayout.setErrorEnabled(false);
            activity.deviceLayout.setEnabled(false);
        }
    }
}
