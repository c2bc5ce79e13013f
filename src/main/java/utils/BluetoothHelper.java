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
    private final Object lock = new Object();
    /** The socket being connected; null when no attempt is running. */
    private BluetoothSocket pending;
    private BluetoothSocket socket;
    /** Counts connect and cancel calls, so a superseded attempt knows to give up. */
    private int attempts;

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
     * Drops any attempt still running, then connects on a background thread. An attempt that
     * takes longer than CONNECT_TIMEOUT_MS is closed and reported as onConnectionTimeout.
     */
    public void connect(BluetoothDevice device) {
        final int generation;

        synchronized (lock) {
            close(pending);
            pending = null;
            generation = ++attempts;
        }

        listener.onConnecting();

        new Thread(() -> {
            BluetoothSocket attempt;

            try {
                attempt = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException | SecurityException e) {
                synchronized (lock) {
                    if (generation != attempts) {
                        return;
                    }
                }

                listener.onConnectionError(device, asIOException(e));
                return;
            }

            synchronized (lock) {
                // Cancelled or replaced while the socket was being made
                if (generation != attempts) {
                    close(attempt);
                    return;
                }

                pending = attempt;
            }

            Runnable timeout = () -> {
                if (abandon(attempt)) {
                    listener.onConnectionTimeout();
                }
            };
            mainHandler.postDelayed(timeout, CONNECT_TIMEOUT_MS);

            try {
                if (adapter != null && adapter.isDiscovering()) {
                    // Discovery slows a connection down a lot
                    adapter.cancelDiscovery();
                }

                attempt.connect();
            } catch (IOException | SecurityException e) {
                mainHandler.removeCallbacks(timeout);

                // An attempt that was cancelled or timed out has been reported already.
                if (abandon(attempt)) {
                    listener.onConnectionError(device, asIOException(e));
                }

                return;
            }

            mainHandler.removeCallbacks(timeout);

            synchronized (lock) {
                if (pending != attempt) {
                    close(attempt);
                    return;
                }

                pending = null;
                close(socket);
                socket = attempt;
            }

            listener.onConnected(attempt);
        }).start();
    }

    /**
     * Closes the connected socket and reports onDisconnected.
     */
    public void disconnect() {
        synchronized (lock) {
            close(socket);
            socket = null;
        }

        listener.onDisconnected();
    }

    /**
     * Stops a connection attempt that is still running and reports onConnectionCancelled.
     */
    public void cancel() {
        synchronized (lock) {
            close(pending);
            pending = null;
            attempts++;
        }

        listener.onConnectionCancelled();
    }

    /**
     * Closes the attempt if it is still the pending one; false when it was already dropped.
     */
    private boolean abandon(BluetoothSocket attempt) {
        synchronized (lock) {
            if (pending != attempt) {
                return false;
            }

            pending = null;
        }

        close(attempt);
        return true;
    }

    private static IOException asIOException(Exception e) {
        return e instanceof IOException ? (IOException) e : new IOException(e);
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
