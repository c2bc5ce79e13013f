package utils;

import core.AppSession;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Connects to a receipt printer over Bluetooth serial (SPP) and reports every state change to a
 * Listener. Connecting runs on a background thread; onConnected and onConnectionError come from
 * that thread, the other callbacks from the caller's or the main thread.
 */
@SuppressLint("MissingPermission")
public class BluetoothHelper {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long CONNECT_TIMEOUT_MS = 15_000;
    private final Context context;
    private final Listener listener;
    private final BluetoothAdapter adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothSocket socket;

    public interface Listener {
        void onConnectionError(BluetoothDevice device, IOException e);
        void onConnecting();
        void onConnectionCancelled();
        void onBluetoothDisabled();
        void onConnected(BluetoothSocket socket);
        void onAdapterReady(BluetoothAdapter adapter);
        void onConnectionTimeout();
        void onDisconnected();
    }

    public BluetoothHelper(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        this.adapter = manager != null ? manager.getAdapter() : null;
    }

    /**
     * Null on a device without Bluetooth.
     */
    public BluetoothAdapter adapter() {
        return adapter;
    }

    /**
     * Reports onAdapterReady when Bluetooth is on, otherwise onBluetoothDisabled.
     */
    public void start() {
        if (adapter == null || !adapter.isEnabled()) {
            listener.onBluetoothDisabled();
        } else {
            listener.onAdapterReady(adapter);
        }
    }

    /**
     * Bonded devices, the last used printer (prefs "print_device") first. Empty without an adapter
     * or the permission to read them.
     */
    public List<BluetoothDevice> pairedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();

        if (adapter == null) {
            return devices;
        }

        Set<BluetoothDevice> bonded;

        try {
            bonded = adapter.getBondedDevices();
        } catch (SecurityException e) {
            return devices;
        }

        if (bonded == null) {
            return devices;
        }

        String saved = AppSession.getInstance(context).getPrefs().getString("print_device", "");

        for (BluetoothDevice device : bonded) {
            if (device.getAddress().equals(saved)) {
                devices.add(0, device);
            } else {
                devices.add(device);
            }
        }

        return devices;
    }

    /**
     * Connects on a background thread. An attempt that takes longer than CONNECT_TIMEOUT_MS is
     * closed and reported as onConnectionTimeout instead.
     */
    public void connect(BluetoothDevice device) {
        listener.onConnecting();

        new Thread(() -> {
            BluetoothSocket attempt = null;
            boolean[] timedOut = new boolean[1];
            Runnable timeout = () -> {
                timedOut[0] = true;
                listener.onConnectionTimeout();
            };

            try {
                attempt = device.createRfcommSocketToServiceRecord(SPP_UUID);
                BluetoothSocket connecting = attempt;
                mainHandler.postDelayed(timeout, CONNECT_TIMEOUT_MS);
                mainHandler.postDelayed(() -> close(connecting), CONNECT_TIMEOUT_MS);

                if (adapter != null && adapter.isDiscovering()) {
                    // Discovery slows a connection down a lot
                    adapter.cancelDiscovery();
                }

                attempt.connect();
            } catch (IOException | SecurityException e) {
                mainHandler.removeCallbacksAndMessages(null);
                close(attempt);
                // A timed-out attempt has been reported already
                if (!timedOut[0]) {
                    listener.onConnectionError(device, e instanceof IOException ? (IOException) e : new IOException(e));
                }
                return;
            }

            mainHandler.removeCallbacksAndMessages(null);
            close(socket);
            socket = attempt;
            listener.onConnected(attempt);
        }).start();
    }

    /**
     * Closes the connected socket and reports onDisconnected.
     */
    public void disconnect() {
        close(socket);
        socket = null;
        listener.onDisconnected();
    }

    private static void close(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }
}
