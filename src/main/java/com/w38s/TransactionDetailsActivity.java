/*
 * Loads one transaction, either from the "data" extra or through the session's checkTransaction,
 * and shows it as rows through TransactionListAdapter. showTransaction also stores the transaction
 * in the session and reveals layout_actions, so the actions there appear only once a transaction
 * is set. Printing runs from the print preview dialog to the printer setup dialog to
 * BluetoothHelper, whose listener works with connectTo, stopConnecting and finishPrintSetup
 * through fields shared on this activity. Void, vouchers and the print mark post to named API
 * endpoints with the session's default params, each behind a progress dialog handed to its
 * callback. A picked image loads into a hidden preview, and applySelectedImage copies it to the
 * receipt image.
 */
package com.w38s;

import adapters.TransactionListAdapter;

import app.payment.sheets.AppAlertDialogBuilder;
import app.payment.sheets.CheckoutSheet;

import dialogs.ProgressDialog;

import models.ImageLoader;
import models.Product;
import models.Transaction;
import models.Voucher;

import ui.Messages;

import utils.ApiClient;
import utils.BluetoothHelper;
import utils.Toaster;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One transaction: its rows, receipt printing over Bluetooth, void, vouchers, a receipt image and
 * re-ordering. Opened with the int extra "id" and, optionally, "data": a "get" reply holding its
 * "transaction_details".
 */
public class TransactionDetailsActivity extends BaseActivity {
    /**
     * Request code for the image chooser, matched again in onActivityResult.
     */
    private static final int REQUEST_IMAGE = 1;

    // Views of the printer setup dialog; null until it is first opened.
    View progressView;
    TextInputLayout deviceLayout;
    Button confirmButton;

    /**
     * The printer connection. While it is null, opening setup starts Bluetooth, and
     * finishPrintSetup only shows a warning.
     */
    BluetoothSocket socket;
    /**
     * Created on the first printer setup and reused after that; disconnected in onDestroy.
     */
    BluetoothHelper bluetooth;
    TransactionListAdapter listAdapter;
    /**
     * Null until showTransaction succeeds; printing, void, vouchers and re-order all dereference
     * it.
     */
    Transaction transaction;
    /**
     * Stored under the "print_image" pref by applySelectedImage.
     */
    String selectedImage;

    /**
     * Devices the setup dialog lists, index-aligned with their names; kept across dialogs.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private final ArrayList<String> deviceNames = new ArrayList<>();
    /**
     * Dropdown of the most recent setup dialog; connectTo refreshes it whenever it is set.
     */
    private AutoCompleteTextView deviceDropdown;
    /**
     * The open print dialog; the print-mark reply closes it.
     */
    private AlertDialog printDialog;
    /**
     * The print dialog's receipt text; finishPrintSetup rebuilds it from the current print prefs.
     */
    private TextView receiptView;
    private ImageView receiptImage, preview;
    /**
     * The "id" extra, 0 when absent, sent as-is to checkTransaction.
     */
    private int id;

    /**
     * onPick receives the chosen option, the session key the numbers were listed under, and the
     * value to use.
     */
    interface PickListener {
        void onPick(String option, String key, String value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_details);
        setTitle(R.string.details_title);
        id = getIntent().getIntExtra("id", 0);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        listAdapter = new TransactionListAdapter(this);
        recyclerView.setAdapter(listAdapter);
        receiptImage = findViewById(R.id.image_receipt);
        // Hidden: a picked image loads here first and is shown only once confirmed.
        preview = findViewById(R.id.image_preview);

        findViewById(R.id.button_print).setOnClickListener(v -> showPrintDialog());
        findViewById(R.id.button_void).setOnClickListener(v -> confirmVoid());
        findViewById(R.id.button_vouchers).setOnClickListener(v -> loadVouchers());
        findViewById(R.id.button_receipt_image).setOnClickListener(v -> startActivityForResult(
                Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                        getString(R.string.details_receipt_image)), REQUEST_IMAGE));
        // Both re-order buttons open the same checkout sheet and differ only in the
        // CheckoutCallback given to it.
        findViewById(R.id.button_reorder).setOnClickListener(v -> reorder(new FormFieldCallback(this)));
        findViewById(R.id.button_buy_again).setOnClickListener(v -> reorder(new FormWatcherCallback(this)));

        // A "data" reply that can't be shown (a failure or a pending poll) falls back to loading.
        String data = getIntent().getStringExtra("data");
        if (data == null || showTransaction(data) != null) {
            loadTransaction();
        }
    }

    @Override
    protected void onDestroy() {
        if (bluetooth != null) {
            // Closes the Bluetooth link so it doesn't outlive the screen.
            bluetooth.disconnect();
        }
        super.onDestroy();
    }

    private ProgressDialog newProgress() {
        // Not cancelable, so the screen waits for the callback that dismisses it.
        return new ProgressDialog.ProgressDialogBuilder(this)
                .setMessage(getString(R.string.please_wait)).setCancelable(false).build();
    }

    private void loadTransaction() {
        ProgressDialog progress = newProgress();
        progress.show();
        // The reply has the same "get" format as the "data" extra and goes through
        // showTransaction.
        app.checkTransaction(new ApiClient(this), id, new ApiClient.Callback() {
            @Override
            public void onSuccess(String response) {
                progress.dismiss();
                String message = showTransaction(response);
                if (message != null) {
                    Messages.show(context, message, true);
                }
            }

            @Override
            public void onError(String error) {
                progress.dismiss();
                Messages.show(context, error, true);
            }
        });
    }

    /**
     * Shows the transaction of a "get" reply. Returns null when shown, otherwise the reason.
     */
    private String showTransaction(String reply) {
        try {
            // getBoolean, getString and getJSONObject throw JSONException when a key is missing,
            // which lands in the catch and becomes the reason.
            JSONObject json = new JSONObject(reply);
            if (!json.getBoolean("success")) {
                return json.getString("message");
            }
            JSONObject details = json.getJSONObject("transaction_details");
            if (!details.getBoolean("success")) {
                return details.getString("message");
            }
            transaction = Transaction.from(details.getJSONObject("results"));
            app.putTransaction(transaction);
            listAdapter.refresh(transaction);
            findViewById(R.id.button_vouchers).setVisibility(
                    transaction.getVoucherId() != 0 ? View.VISIBLE : View.GONE);
            findViewById(R.id.layout_actions).setVisibility(View.VISIBLE);
            return null;
        } catch (JSONException e) {
            // valueOf turns a null exception message into "null", so a parse failure never returns
            // null, which callers would read as shown.
            return String.valueOf(e.getMessage());
        }
    }

    // ---- Printing ----

    /**
     * The receipt preview; print opens the printer setup and keeps this dialog open until the
     * print-mark request succeeds.
     */
    private void showPrintDialog() {
        // 20dp in pixels; for example, a density of 2.0 gives 40px.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        receiptView = new TextView(this);
        receiptView.setTypeface(Typeface.MONOSPACE);
        receiptView.setPadding(padding, padding, padding, 0);
        // Built from the print_size, print_header and print_footer prefs as they are when the
        // dialog opens.
        receiptView.setText(receiptText());
        printDialog = new AppAlertDialogBuilder(this)
                .setTitle(R.string.details_print)
                .setView(receiptView)
                .setPositiveButton(R.string.printer_print, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Only the positive button is overridden, so Print keeps the dialog open while Cancel
        // closes it as usual.
        printDialog.setOnShowListener(d -> ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> openPrinterSetup()));
        printDialog.show();
    }

    private void openPrinterSetup() {
        View view = View.inflate(this, R.layout.dialog_printer_setup, null);
        deviceLayout = view.findViewById(R.id.layout_device);
        deviceDropdown = view.findViewById(R.id.input_device);
        progressView = view.findViewById(R.id.progress);
        AutoCompleteTextView sizeDropdown = view.findViewById(R.id.input_size);
        TextInputEditText headerInput = view.findViewById(R.id.input_header);
        TextInputEditText footerInput = view.findViewById(R.id.input_footer);
        TextInputEditText amountInput = view.findViewById(R.id.input_amount);
        MaterialCheckBox payCheckbox = view.findViewById(R.id.checkbox_pay);

        // An unset size is shown as 58mm, matching the 32-column default in receiptText.
        String size = app.getPrefs().getString("print_size", "");
        sizeDropdown.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"58mm", "80mm"}));
        sizeDropdown.setText(size.isEmpty() ? "58mm" : size, false);
        headerInput.setText(app.getPrefs().getString("print_header", ""));
        footerInput.setText(app.getPrefs().getString("print_footer", ""));
        // Prefilled with the transaction's amount.
        amountInput.setText(String.valueOf(transaction.getAmount()));

        deviceDropdown.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                deviceNames));
        // Picking a name starts a connection to just that device through connectTo.
        deviceDropdown.setOnItemClickListener((parent, item, position, rowId) ->
                connectTo(Collections.singletonList(devices.get(position))));

        AlertDialog dialog = new AppAlertDialogBuilder(this)
                .setTitle(R.string.printer_setup)
                .setView(view)
                .setNeutralButton(R.string.printer_scan, null)
                .setPositiveButton(R.string.confirm, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The three buttons are created with null handlers; the show listener receives every view
        // and list it works with.
        dialog.setOnShowListener(new PrinterSetupDialogListener(this, deviceNames, deviceDropdown,
                view, dialog, devices, amountInput, payCheckbox, sizeDropdown, headerInput,
                footerInput));
        dialog.show();

        if (bluetooth == null) {
            bluetooth = new BluetoothHelper(this, new BluetoothConnectionListener(this));
        }
        if (socket == null) {
            // Reports back through BluetoothConnectionListener (adapter ready -> paired devices).
            bluetooth.start();
        } else {
            // An open socket means a printer is already connected, so its name is shown instead of
            // starting Bluetooth again.
            deviceDropdown.setText(nameOf(socket.getRemoteDevice()), false);
        }
    }

    private static String nameOf(BluetoothDevice device) {
        // A device without a readable name is listed by its hardware address.
        return device.getName() != null ? device.getName() : device.getAddress();
    }

    /**
     * Connects to the first of the given devices (pairedDevices puts the saved "print_device"
     * first); each is added to the setup dialog's list once. An empty list ends connecting.
     */
    void connectTo(List<BluetoothDevice> list) {
        if (list == null || list.isEmpty()) {
            stopConnecting();
            return;
        }
        // Only the first device is connected; the rest are just added to the list.
        final BluetoothDevice chosen = list.get(0);
        // connect() reports onConnecting (which resets the views) at once, so the connecting state
        // is shown after it.
        bluetooth.connect(chosen);
        // runOnUiThread because callers may be off the main thread; on the main thread the block
        // runs at once.
        runOnUiThread(() -> {
            for (BluetoothDevice device : list) {
                // Compared by address, so a device reported again is not listed twice and devices
                // stays index-aligned with deviceNames.
                if (!containsDevice(devices, device.getAddress())) {
                    devices.add(device);
                    deviceNames.add(nameOf(device));
                }
            }
            if (deviceDropdown != null) {
                // A fresh adapter each time so the dropdown shows the grown list.
                deviceDropdown.setAdapter(new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item, deviceNames));
                deviceDropdown.setText(nameOf(chosen), false);
            }
            if (deviceLayout != null) {
                // Locks the device field while a connection is under way; stopConnecting unlocks
                // it.
                deviceLayout.setEnabled(false);
            }
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        });
    }

    void stopConnecting() {
        runOnUiThread(() -> {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            if (deviceLayout != null) {
                deviceLayout.setEnabled(true);
            }
        });
    }

    boolean containsDevice(ArrayList<BluetoothDevice> devices, String address) {
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a payment mark; the reply's message is toasted on success, shown otherwise.
     */
    void recordPayment(long amount, int id, String status, String source) {
        Map<String, String> params = app.getDefaultParams();
        params.put("id", String.valueOf(id));
        params.put("amount", String.valueOf(amount));
        params.put("status", status);
        params.put("source", source);
        new ApiClient(this).send(app.getApiUrl("set-payment-status"), params, new ApiClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // A successful reply without a message shows nothing.
                        if (!json.optString("message").isEmpty()) {
                            Toaster.make(context, json.getString("message"), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                        }
                    } else {
                        Messages.show(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    Messages.show(context, String.valueOf(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String error) {
                Messages.show(context, error, false);
            }
        });
    }

    /**
     * Prints the receipt to the connected printer, then marks the transaction printed.
     */
    void finishPrintSetup() {
        // Built before the socket check, so the preview shows the current settings even when no
        // printer is connected.
        String receipt = receiptText();
        if (receiptView != null) {
            receiptView.setText(receipt);
        }
        if (socket == null) {
            Toaster.make(context, getString(R.string.dev_not_found), Toast.LENGTH_SHORT, Toaster.WARNING).show();
            return;
        }
        try {
            OutputStream out = socket.getOutputStream();
            // ESC @ resets the printer; the trailing lines feed the paper past the cutter.
            out.write(new byte[]{0x1B, 0x40});
            // ISO-8859-1 writes one byte per character; characters outside it become '?'.
            out.write((receipt + "\n\n\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException e) {
            Messages.show(context, String.valueOf(e.getMessage()), false);
            return;
        }
        // The server is told only after the receipt was written without an IOException.
        ProgressDialog progress = newProgress();
        progress.show();
        Map<String, String> params = app.getDefaultParams();
        params.put("id", String.valueOf(transaction.getId()));
        new ApiClient(this).send(app.getApiUrl("mark-printed"), params,
                new PrintTimestampCallback(this, progress, printDialog));
    }

    /**
     * The receipt in 32 columns, or 48 on 80mm paper: header, rows, footer.
     */
    private String receiptText() {
        // Any size other than "80mm", including unset, prints at 32 columns.
        int width = "80mm".equals(app.getPrefs().getString("print_size", "")) ? 48 : 32;
        String line = repeat('-', width) + "\n";
        StringBuilder text = new StringBuilder();
        center(text, app.getPrefs().getString("print_header", ""), width);
        text.append(line);
        row(text, getString(R.string.details_product), transaction.getProductName(), width);
        row(text, getString(R.string.details_customer_id), transaction.getCustomerId(), width);
        row(text, getString(R.string.details_sn), transaction.getSn(), width);
        row(text, getString(R.string.details_price), transaction.getPriceLabel(), width);
        row(text, getString(R.string.details_amount), app.formatPrice(transaction.getAmount()), width);
        row(text, getString(R.string.details_date), transaction.getDate(), width);
        text.append(line);
        center(text, app.getPrefs().getString("print_footer", ""), width);
        return text.toString();
    }

    private static void center(StringBuilder out, String text, int width) {
        if (text.isEmpty()) {
            return;
        }
        for (String line : text.split("\n")) {
            // The left padding is half the spare width, rounded down; for example, a 10-character
            // line on 32 columns gets 11 spaces, and a line wider than the width gets none.
            out.append(repeat(' ', (width - line.length()) / 2)).append(line).append('\n');
        }
    }

    /**
     * "label   value" justified to width; a value that doesn't fit goes on its own line.
     */
    private static void row(StringBuilder out, String label, String value, int width) {
        // Rows with empty values are left out, as in the on-screen list.
        if (value.isEmpty()) {
            return;
        }
        // For example, width 32 with a 7-character label and a 10-character value leaves a gap of
        // 15 spaces; a gap of 0 or less puts the value on the next line.
        int gap = width - label.length() - value.length();
        out.append(label).append(gap > 0 ? repeat(' ', gap) : "\n").append(value).append('\n');
    }

    private static String repeat(char c, int count) {
        // A negative count gives an empty string instead of a NegativeArraySizeException.
        char[] chars = new char[Math.max(0, count)];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    // ---- Void and vouchers ----

    private void confirmVoid() {
        new AppAlertDialogBuilder(this)
                .setTitle(R.string.confirm)
                .setMessage(getString(R.string.details_void_confirm))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Nothing is sent until OK is pressed; Cancel only closes the dialog.
                    ProgressDialog progress = newProgress();
                    progress.show();
                    Map<String, String> params = app.getDefaultParams();
                    params.put("id", String.valueOf(transaction.getId()));
                    new ApiClient(this).send(app.getApiUrl("void-transaction"), params,
                            new TransactionVoidCallback(this, progress));
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void loadVouchers() {
        ProgressDialog progress = newProgress();
        progress.show();
        Map<String, String> params = app.getDefaultParams();
        // The "get" endpoint takes named sub-requests as requests[name][param]; here
        // vouchers_by_id gets the transaction's voucher id.
        params.put("requests[vouchers_by_id][id]", String.valueOf(transaction.getVoucherId()));
        new ApiClient(this).send(app.getApiUrl("get"), params, new VouchersCallback(this, progress));
    }

    AlertDialog createVoucherDialog(Voucher voucher) {
        // details_voucher_message is a format string filled with code, description and expiry, in
        // that order.
        return new AppAlertDialogBuilder(this)
                .setTitle(voucher.getName())
                .setMessage(getString(R.string.details_voucher_message, voucher.getCode(),
                        voucher.getDescription(), voucher.getExpired()))
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    // ---- Receipt image ----

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled chooser and a result without a URI.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            // The content URI string identifies the picked image to the loader.
            ImageLoader.Request request = new ImageLoader.Request(data.getData().toString());
            ProgressDialog progress = newProgress();
            progress.show();
            new ImageLoader(this).load(request, preview, new ImageLoadCallback(this, progress,
                    new SubsamplingScaleImageView(this), preview, request));
        }
    }

    /**
     * Saves the confirmed image as "print_image" and shows it (the preview holds its bitmap).
     */
    void applySelectedImage() {
        app.getPrefs().edit().putString("print_image", selectedImage).apply();
        // Requires the preview to hold a BitmapDrawable by now; any other drawable fails the cast.
        receiptImage.setImageBitmap(((BitmapDrawable) preview.getDrawable()).getBitmap());
        receiptImage.setVisibility(View.VISIBLE);
    }

    // ---- Re-order ----

    private void reorder(CheckoutSheet.CheckoutCallback callback) {
        // The product is looked up again by code in the session; with no match the re-order stops
        // with a warning.
        Product product = app.findProduct(transaction.getProductCode());
        if (product == null) {
            Toaster.make(context, getString(R.string.details_product_unavailable), Toast.LENGTH_SHORT,
                    Toaster.WARNING).show();
            return;
        }
        CheckoutSheet sheet = new CheckoutSheet(this);
        sheet.setProduct(product);
        sheet.setCallback(callback);
        sheet.showCheckout();
    }

    /**
     * Lists the numbers kept for this product's session key; a pick reaches the listener.
     */
    void openPicker(TextInputEditText field, PickListener listener) {
        // The key comes from the product's voucher config, so saved numbers are grouped by that
        // key rather than by product code.
        String key = app.loadVoucherConfig(transaction.getProductCode()).sessionKey();
        List<String> numbers = app.getSavedNumbers(key);
        if (numbers.isEmpty()) {
            Toaster.make(context, getString(R.string.details_no_numbers), Toast.LENGTH_SHORT, Toaster.WARNING).show();
            return;
        }
        // Copied to an array because setItems takes one and its click handler reports only an
        // index.
        String[] items = numbers.toArray(new String[0]);
        new AppAlertDialogBuilder(this)
                .setTitle(R.string.details_choose_number)
                .setItems(items, (dialog, which) -> listener.onPick(items[which], key, items[which]))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    void applyPick(TextInputEditText field, String option) {
        field.setText(option);
        // Moves the cursor to the end so typing continues after the picked number.
        field.setSelection(option.length());
    }
}
