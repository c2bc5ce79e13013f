/*
 * Tests TransactionDetailsActivity against the stub server: loading a transaction by id or from
 * passed data, Bluetooth printer setup and printing, marking payment, voiding, vouchers, the
 * receipt image and reordering. Bluetooth runs on Robolectric shadows. pair() bonds named devices
 * and socketFor() prepares the socket the shadows hand out next, whose writes land in the printed
 * buffer. open() builds the activity through the kept controller and waits for either a loaded
 * transaction or an error dialog. Dialog helpers read the newest AlertDialog, and click() idles
 * the looper after each click so posted work and new dialogs appear.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class TransactionDetailsActivityTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("w38s", 0);
    /**
     * Collects every byte the activity writes to the socket from socketFor; JUnit builds a new
     * instance for each test, so it starts empty.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Kept so a test can pause, stop and destroy the activity it opened.
     */
    private ActivityController<TransactionDetailsActivity> controller;

    @Before
    public void signInDemo() {
        signIn("demo-key", "demo-token");
    }

    private TransactionDetailsActivity open(Intent extras) throws Exception {
        // Sets the component on the caller's intent, then waits until the activity's transaction
        // field is filled or an AlertDialog shows for a failed load.
        controller = Robolectric.buildActivity(TransactionDetailsActivity.class,
                extras.setClass(app, TransactionDetailsActivity.class)).setup();
        TransactionDetailsActivity activity = controller.get();
        await(() -> activity.transaction != null || dialog() != null);
        return activity;
    }

    private TransactionDetailsActivity open(int id) throws Exception {
        return open(new Intent().putExtra("id", id));
    }

    private static AlertDialog dialog() {
        // Returns the newest dialog only when it is an AlertDialog, otherwise null.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static String message() {
        TextView view = dialog() == null ? null : dialog().findViewById(android.R.id.message);
        // Empty string when there is no AlertDialog or it has no message view.
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals text exactly; it finds
     * values bound in RecyclerView rows.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, String> request(String path) {
        // First recorded request to the path, or null if there is none.
        return server.requests().stream().filter(r -> r.get("_path").equals(path)).findFirst().orElse(null);
    }

    /**
     * Paired devices with names; the adapter is on.
     */
    private BluetoothDevice[] pair(String... names) {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice[] devices = new BluetoothDevice[names.length];
        for (int i = 0; i < names.length; i++) {
            // Addresses end in "0" plus the index, so they are valid and distinct for up to ten
            // names; getRemoteDevice rejects longer suffixes.
            devices[i] = adapter.getRemoteDevice("00:11:22:33:44:0" + i);
            shadowOf(devices[i]).setName(names[i]);
        }
        // LinkedHashSet keeps the bonded devices in the order given.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(devices)));
        return devices;
    }

    /**
     * The socket the shadows hand out next, bound to the device and writing into printed.
     */
    private BluetoothSocket socketFor(BluetoothDevice device) throws Exception {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Sets the socket's device field so it reports this device as its remote device.
        ReflectionHelpers.setField(socket, "mDevice", device);
        // Bulk writes are copied into printed instead of a pipe, so the test can read the receipt
        // bytes.
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                printed.write(b, off, len);
            }
        });
        return socket;
    }

    /**
     * Clicks a dialog button (or view), then runs what the click and any shown dialog posted.
     */
    private static void click(Object target, int which) {
        (target instanceof AlertDialog ? ((AlertDialog) target).getButton(which) : (View) target).performClick();
        // Idling after the click runs its posted work, including showing any dialog it opens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Print, then the print dialog's print button: the printer setup dialog.
     */
    private AlertDialog openSetup(TransactionDetailsActivity activity) {
        // The print button opens the print dialog, whose positive button opens the printer setup
        // dialog, which is returned. The which argument is ignored for views.
        click(activity.findViewById(R.id.button_print), 0);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        return dialog();
    }

    @Test
    public void loadsByIdOrFromDataAndFailsWithTheMessage() throws Exception {
        // Transaction 1002's customer number must appear in the list, and the actions row must be
        // visible.
        TransactionDetailsActivity byId = open(1002);
        await(() -> shows(byId.findViewById(R.id.recycler_view), "123456789012"));
        assertEquals(View.VISIBLE, byId.findViewById(R.id.layout_actions).getVisibility());
        // The request count is saved; opening from data must leave it unchanged, so no request is
        // sent.
        int sent = server.requests().size();
        // The passed data nests the transaction under transaction_details.results; voucher_id 0
        // hides the vouchers button.
        JSONObject tx = new JSONObject().put("id", 7).put("product_name", "Data Saja").put("voucher_id", 0);
        String data = new JSONObject().put("success", true).put("transaction_details",
                new JSONObject().put("success", true).put("results", tx)).toString();
        TransactionDetailsActivity fromData = open(new Intent().putExtra("id", 7).putExtra("data", data));
        await(() -> shows(fromData.findViewById(R.id.recycler_view), "Data Saja"));
        assertEquals(sent, server.requests().size());
        assertEquals(View.GONE, fromData.findViewById(R.id.button_vouchers).getVisibility());
        // Unknown id 9999 shows the server's message; OK finishes the activity.
        TransactionDetailsActivity missing = open(9999);
        assertEquals("Transaksi tidak ditemukan", message());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(missing.isFinishing());
    }

    @Test
    public void printerSetupConnectsSavedDeviceScansAndPrints() throws Exception {
        BluetoothDevice[] devices = pair("Printer A", "Printer B");
        // The saved print_device is Printer B's address, so setup connects to B through the socket
        // prepared for it.
        prefs.edit().putString("print_device", devices[1].getAddress()).apply();
        BluetoothSocket socket = socketFor(devices[1]);
        TransactionDetailsActivity activity = open(1002);
        AlertDialog setup = openSetup(activity);
        AutoCompleteTextView device = setup.findViewById(R.id.input_device);
        // Setup reconnects to the saved device by itself; the test waits until that socket is the
        // activity's and print is enabled.
        await(() -> activity.socket == socket && setup.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals("Printer B", device.getText().toString());
        // Neutral starts a scan. The unbonded device is broadcast twice, and Printer A once.
        click(setup, DialogInterface.BUTTON_NEUTRAL);
        BluetoothDevice found = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:09");
        for (BluetoothDevice d : List.of(found, found, devices[0])) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // When the scan finishes, neutral is enabled again, the list holds three entries, and
        // DeviceFoundReceiver is unregistered.
        await(() -> setup.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled() && device.getAdapter().getCount() == 3);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver instanceof DeviceFoundReceiver));
        ((AutoCompleteTextView) setup.findViewById(R.id.input_size)).setText("80mm", false);
        ((TextView) setup.findViewById(R.id.input_header)).setText("H".repeat(200));
        ((TextView) setup.findViewById(R.id.input_footer)).setText("F".repeat(400));
        ((TextView) setup.findViewById(R.id.input_amount)).setText("12.500,-");
        ((MaterialCheckBox) setup.findViewById(R.id.checkbox_pay)).setChecked(true);
        // Header and footer are stored cut to 180 and 360 characters. The receipt starts with ESC
        // @, shows the amount "12.500,-" as "Rp 12.500" and has a 48-dash rule at 80mm. The
        // checked pay box posts amount 12500 as "lunas" from "print".
        click(setup, DialogInterface.BUTTON_POSITIVE);
        assertEquals("80mm", prefs.getString("print_size", ""));
        assertEquals(180, prefs.getString("print_header", "").length());
        assertEquals(360, prefs.getString("print_footer", "").length());
        String receipt = printed.toString(StandardCharsets.ISO_8859_1);
        assertTrue(receipt.startsWith("\u001b@") && receipt.contains("Rp 12.500") && receipt.contains("-".repeat(48)));
        await(() -> request("/api/set-payment-status") != null);
        Map<String, String> paid = request("/api/set-payment-status");
        assertEquals(List.of("1002", "12500", "lunas", "print"),
                List.of(paid.get("id"), paid.get("amount"), paid.get("status"), paid.get("source")));
    }

    // A failed connection, picking the device again, and the disconnect on leaving
    @Test
    public void connectionStatesDriveTheSetupViews() throws Exception {
        BluetoothDevice printer = pair("Printer A")[0];
        // The socket is closed before use, so connecting fails with "Perangkat tidak ditemukan",
        // the field stays enabled, the progress is hidden and print stays disabled.
        socketFor(printer).close();
        TransactionDetailsActivity activity = open(1001);
        AlertDialog setup = openSetup(activity);
        TextInputLayout layout = setup.findViewById(R.id.layout_device);
        await(() -> layout.getError() != null);
        assertEquals("Perangkat tidak ditemukan", layout.getError().toString());
        assertTrue(layout.isEnabled());
        assertEquals(View.GONE, setup.findViewById(R.id.progress).getVisibility());
        assertFalse(setup.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        BluetoothSocket socket = socketFor(printer);
        AutoCompleteTextView device = setup.findViewById(R.id.input_device);
        // Picking item 0 with a fresh socket connects, clears the error and saves the device
        // address.
        device.getOnItemClickListener().onItemClick(null, null, 0, 0);
        await(() -> activity.socket == socket);
        assertTrue(setup.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled() && !layout.isErrorEnabled());
        assertEquals(printer.getAddress(), prefs.getString("print_device", ""));
        // Destroying the activity closes the socket, clears the field and disables print in setup.
        controller.pause().stop().destroy();
        assertTrue(activity.socket == null && !socket.isConnected());
        assertFalse(setup.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void printMarkFailureKeepsDialogAndSuccessStoresSeconds() throws Exception {
        BluetoothDevice printer = pair("Printer A")[0];
        socketFor(printer);
        TransactionDetailsActivity activity = open(1001);
        click(activity.findViewById(R.id.button_print), 0);
        AlertDialog print = dialog();
        click(print, DialogInterface.BUTTON_POSITIVE);
        await(() -> activity.socket != null);
        // Giving transaction 1001 another owner makes marking it fail with "not found" while the
        // print dialog stays open; the owner is then restored.
        JSONObject tx = server.state().getJSONArray("transactions").getJSONObject(0);
        tx.put("auth_key", "other");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> message().equals("Transaksi tidak ditemukan"));
        assertTrue(print.isShowing());
        tx.put("auth_key", "demo-key");
        // last_printed is stored in seconds, so it must lie between the two second-resolution
        // readings.
        long before = System.currentTimeMillis() / 1000;
        click(print, DialogInterface.BUTTON_POSITIVE);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> !print.isShowing());
        long stored = prefs.getLong("last_printed", 0);
        assertTrue(stored >= before && stored <= System.currentTimeMillis() / 1000);
        assertEquals("Waktu cetak transaksi #1001 disimpan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voidOpensTransactionsOrShowsTheMessage() throws Exception {
        // Voiding 1001 toasts the refund, opens TransactionsActivity and finishes; 1002 is already
        // voided, so it shows the message and stays open.
        TransactionDetailsActivity done = open(1001);
        click(done.findViewById(R.id.button_void), 0);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(TransactionsActivity.class.getName(), nextStarted(done).getComponent().getClassName());
        assertEquals("Transaksi #1001 dibatalkan, Rp 10.500 kembali ke saldo", ShadowToast.getTextOfLatestToast());
        assertTrue(done.isFinishing());
        TransactionDetailsActivity voided = open(1002);
        click(voided.findViewById(R.id.button_void), 0);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> message().equals("Transaksi #1002 sudah dibatalkan"));
        assertFalse(voided.isFinishing());
    }

    @Test
    public void vouchersShowTheTransactionsVoucherAndStoreDescriptions() throws Exception {
        // An empty expiry is shown as "Tanpa batas waktu"; the description is stored under voucher
        // id "1".
        server.state().getJSONArray("vouchers").getJSONObject(0).put("expired", "");
        TransactionDetailsActivity activity = open(1002);
        click(activity.findViewById(R.id.button_vouchers), 0);
        await(() -> prefs.contains("voucher_descriptions"));
        assertEquals("Kode: PLN20\nToken listrik prabayar senilai Rp 20.000\nBerlaku sampai: Tanpa batas waktu", message());
        assertEquals("Token listrik prabayar senilai Rp 20.000",
                new JSONObject(prefs.getString("voucher_descriptions", "")).getString("1"));
    }

    @Test
    public void pickedImageIsPreviewedThenAppliedOnConfirm() throws Exception {
        TransactionDetailsActivity activity = open(1002);
        click(activity.findViewById(R.id.button_receipt_image), 0);
        // The image button starts a picker for a result; the test answers it with a 40×20 PNG
        // served for the content URI.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://media/external/images/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        // The preview is the dialog whose positive button reads the confirm string; the receipt
        // image stays GONE until it is clicked, which stores the URI and shows the image.
        await(() -> dialog() != null && dialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
                && dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals(app.getString(R.string.confirm)));
        assertEquals(View.GONE, activity.findViewById(R.id.image_receipt).getVisibility());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(uri.toString(), prefs.getString("print_image", ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_receipt).getVisibility());
    }

    @Test
    public void reorderFillsFieldsPicksSavedNumbersAndReopensDetails() throws Exception {
        // With pin_required off and products and payments cached, ordering needs no PIN.
        server.state().getJSONArray("accounts").getJSONObject(0).put("pin_required", false);
        prefs.edit().putString("products", server.state().getJSONArray("products").toString())
                .putString("payments", server.state().getJSONArray("payments").toString()).apply();
        TransactionDetailsActivity activity = open(1002);
        click(activity.findViewById(R.id.button_reorder), 0);
        TextView customer = ShadowDialog.getLatestDialog().findViewById(R.id.customer_id);
        TextView phone = ShadowDialog.getLatestDialog().findViewById(R.id.phone);
        // In the reorder dialog the end icons fill in the customer id and phone.
        click(endIcon(customer), 0);
        click(endIcon(phone), 0);
        assertEquals("123456789012", customer.getText().toString());
        assertEquals("081234567890", phone.getText().toString());
        // Buy again has no saved numbers yet, so the phone icon only toasts; ordering then opens
        // details for 1003 with its data.
        click(activity.findViewById(R.id.button_buy_again), 0);
        phone = ShadowDialog.getLatestDialog().findViewById(R.id.phone);
        click(endIcon(phone), 0);
        assertEquals("Belum ada nomor tersimpan", ShadowToast.getTextOfLatestToast());
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customer_id)).setText("123456789012");
        phone.setText("081234567890");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_order), 0);
        Intent next = nextStarted(activity);
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1003, next.getIntExtra("id", 0));
        assertTrue(next.getStringExtra("data").contains("\"id\":1003"));
        // After that order, the phone icon opens a list whose first entry fills the ordered
        // number.
        click(activity.findViewById(R.id.button_buy_again), 0);
        TextView picked = ShadowDialog.getLatestDialog().findViewById(R.id.phone);
        click(endIcon(picked), 0);
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals("123456789012", picked.getText().toString());
    }

    /**
     * The input's parent's parent is its TextInputLayout, which holds the material end icon.
     */
    private static View endIcon(TextView input) {
        return ((View) input.getParent().getParent()).findViewById(com.google.android.material.R.id.text_input_end_icon);
    }
}
