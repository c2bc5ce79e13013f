/*
 * Starts Bluetooth discovery for the printer setup dialog on each scan click. A fresh
 * DeviceFoundReceiver is registered for the found, started and finished broadcasts before
 * discovery begins.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class ScanButtonClickListener implements View.OnClickListener {

    final PrinterSetupDialogListener setup;
    final Button scanButton;

    ScanButtonClickListener(PrinterSetupDialogListener setup, Button scanButton) {
        this.setup = setup;
        this.scanButton = scanButton;
    }

    @Override
    public void onClick(View view) {
        // Each click builds and registers its own receiver, which unregisters itself when
        // discovery finishes.
        DeviceFoundReceiver discoverer = new DeviceFoundReceiver(this);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registering before startDiscovery ensures the discovery-started broadcast is not missed.
        setup.activity.registerReceiver(discoverer, filter);
        // A discovery already running is cancelled first, so the call below begins a fresh scan.
        if (setup.activity.bluetooth.adapter().isDiscovering()) {
            setup.activity.bluetooth.adapter().cancelDiscovery();
        }
        setup.activity.bluetooth.adapter().startDiscovery();
    }
}
