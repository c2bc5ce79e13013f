/*
 * Handles Bluetooth discovery broadcasts for the printer setup dialog, reaching the dialog's state
 * through the ScanButtonClickListener that registered it. When discovery starts, the scan button
 * is disabled and progress is shown. Each found device whose address is not already listed is
 * appended to both the devices and names lists, and the dropdown is given a fresh adapter. Both
 * lists are appended together here, so their indices stay paired. When discovery finishes, the
 * button is restored, progress is hidden and this receiver unregisters itself.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

class DeviceFoundReceiver extends BroadcastReceiver {

    final ScanButtonClickListener scanListener;

    DeviceFoundReceiver(ScanButtonClickListener listener) {
        scanListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no action is ignored.
        if (intent.getAction() != null) {
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                scanListener.scanButton.setEnabled(false);
                scanListener.setup.activity.progressView.setVisibility(View.VISIBLE);
            } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Duplicates are checked by address, so repeated found broadcasts for the same
                // device add nothing.
                if (device != null && !scanListener.setup.activity.containsDevice(
                        scanListener.setup.devices, device.getAddress())) {
                    scanListener.setup.activity.deviceLayout.setEnabled(true);
                    scanListener.setup.devices.add(device);
                    // A device that reports no name is listed under its address instead.
                    scanListener.setup.deviceNames.add(device.getName() != null ?
                            device.getName() : device.getAddress());
                    // A new adapter is built over the names list each time, so the dropdown shows
                    // the device just added.
                    scanListener.setup.deviceDropdown.setAdapter(new ArrayAdapter<>(context,
                            android.R.layout.simple_spinner_dropdown_item, scanListener.setup.deviceNames));
                    if (!scanListener.setup.deviceNames.isEmpty()) {
                        // Caps the dropdown at half the anchor height, rounded down. For example,
                        // 901 gives 450.
                        scanListener.setup.deviceDropdown.setDropDownHeight(scanListener.setup.anchor.getHeight() / 2);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                scanListener.setup.activity.progressView.setVisibility(View.GONE);
                scanListener.scanButton.setEnabled(true);
                // Each scan click registers its own receiver, and this call is where that receiver
                // is released.
                scanListener.setup.activity.unregisterReceiver(this);
            }
        }
    }
}
