/*
 * Drives CheckoutSheet end to end under Robolectric against the test server from AppTest. Each
 * test signs in through start, builds a sheet for one product code with a preset phone and
 * customer id, calls showCheckout and then works through the dialogs it opens. A step's dialog is
 * found as ShadowDialog's latest dialog once a given view is in it, and outgoing calls are read
 * back from the server's request log, filtered by path. Assertions cover the visible texts, the
 * form fields sent to /api/get and /api/order, and the rows DatabaseHelper stores.
 */
package app.payment.sheets;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.AppTest;
import com.w38s.HomeActivity;
import com.w38s.R;
import com.w38s.ShippingAddressActivity;
import com.w38s.StartupActivity;
import com.w38s.TransactionDetailsActivity;

import core.AppSession;
import utils.DatabaseHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CheckoutSheetTest extends AppTest {
    /**
     * Set by start, which each test must call before sheet, because sheets, toasts and database
     * helpers all use it as their Context.
     */
    private HomeActivity home;

    /**
     * Signs in, runs the real startup get (no splash or background image), then opens home.
     */
    private void start(String account) throws Exception {
        // Key and token are built from the account name, so "nopin" signs in as "nopin-key" with
        // "nopin-token".
        signIn(account + "-key", account + "-token");
        // The server state is edited before StartupActivity is built, because building it is what
        // sends the startup get.
        server.state().remove("splash");
        server.state().getJSONObject("config").remove("home_bg_image_url");
        // HomeActivity is built from the intent StartupActivity started, so it opens with whatever
        // extras startup put there.
        Intent opened = nextStarted(Robolectric.buildActivity(StartupActivity.class).setup().get());
        home = Robolectric.buildActivity(HomeActivity.class, opened).setup().get();
    }

    /**
     * The product comes from AppSession, filled by the startup get in start. In the tests below,
     * an empty phone or customer id makes the sheet ask for that value before the payment view.
     */
    private CheckoutSheet sheet(String code, String phone, String customerId) {
        CheckoutSheet sheet = new CheckoutSheet(home);
        sheet.setProduct(AppSession.getInstance(home).findProduct(code));
        sheet.setPhone(phone);
        sheet.setCustomerId(customerId);
        return sheet;
    }

    /**
     * The latest dialog, once it shows and holds the view.
     */
    private static Dialog dialogWith(int id) throws InterruptedException {
        // Checking for the view as well as the showing state tells one step's dialog from the
        // next, since each step becomes the latest dialog in turn.
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(id) != null;
        });
        // Runs pending main-looper work, so whatever was posted while the dialog appeared is done
        // before the caller reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog payView() throws InterruptedException {
        // The payment view is recognized by its order button.
        return dialogWith(R.id.button_order);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    private static String error(View input) {
        // Takes either the TextInputLayout or its edit text; from an edit text, two getParent
        // steps reach the layout, because the material layout wraps the field in an inner frame.
        // The result is null when no error is set.
        View layout = input instanceof TextInputLayout ? input : (View) input.getParent().getParent();
        CharSequence error = ((TextInputLayout) layout).getError();
        return error == null ? null : error.toString();
    }

    private static View row(Dialog d, int position) throws InterruptedException {
        RecyclerView list = d.findViewById(R.id.recycler_view);
        // Waits until the RecyclerView has bound a holder at that position, since rows are laid
        // out after the dialog shows.
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<Map<String, String>> sent(String path) {
        // Each logged request is a map of its form fields plus "_path", so one endpoint's calls
        // can be picked out in the order they were sent.
        return server.requests().stream().filter(r -> path.equals(r.get("_path"))).collect(Collectors.toList());
    }

    private Map<String, String> lastSent(String path) throws InterruptedException {
        // Waits for at least one call to the path and returns the newest, so calls from earlier
        // steps don't hide the one under test.
        await(() -> !sent(path).isEmpty());
        List<Map<String, String>> list = sent(path);
        return list.get(list.size() - 1);
    }

    @Test
    public void checkoutUrlOpensWithVoucherPhoneAndCustomer() throws Exception {
        start("nopin");
        // This product opens the browser instead of a dialog, and the phone "0812-3456" is
        // expected in the URL with the dash removed, as "08123456".
        sheet("VCR-WEB", "0812-3456", "C1").showCheckout();
        Intent intent = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:" + server.port() + "/checkout?voucher_id=40&phone=08123456&customer_id=C1",
                intent.getDataString());
    }

    @Test // No address: the prompt opens the add form, which checks its fields and saves from the regional cache
    public void noAddressOpensFormThatSavesFromRegionalData() throws Exception {
        start("nopin");
        // With no saved address, this product's checkout shows the address prompt with its empty
        // layout.
        sheet("KAOS01", "", "").showCheckout();
        Dialog prompt = dialogWith(R.id.layout_empty);
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.layout_empty).getVisibility());
        // The prompt's submit button is expected to start ShippingAddressActivity with the extra
        // add=true.
        prompt.findViewById(R.id.button_submit).performClick();
        Intent add = nextStarted(home);
        assertTrue(add.getBooleanExtra("add", false));
        ShippingAddressActivity form = Robolectric.buildActivity(ShippingAddressActivity.class, add).setup().get();
        int[] ids = {R.id.layout_name, R.id.layout_phone, R.id.layout_province, R.id.layout_city, R.id.layout_postal_code, R.id.layout_address};
        String[] values = {"Budi", "0811", "Jawa Barat", "Surabaya", "40111", "Jl. Merdeka 1"};
        // Only province and city (indexes 2 and 3) are filled at first. The expected errors show
        // that a city typed outside the chosen province counts as empty, while the province itself
        // passes.
        for (int i = 2; i < 4; i++) {
            ((TextInputLayout) form.findViewById(ids[i])).getEditText().setText(values[i]);
        }
        form.findViewById(R.id.button_save).performClick();
        assertEquals("Nama Penerima wajib diisi", error(form.findViewById(R.id.layout_name)));
        assertEquals("Kota/Kabupaten wajib diisi", error(form.findViewById(R.id.layout_city)));
        assertNull(error(form.findViewById(R.id.layout_province)));
        // The city changes to one of Jawa Barat, and then all six fields are filled.
        values[3] = "Bandung";
        for (int i = 0; i < 6; i++) {
            ((TextInputLayout) form.findViewById(ids[i])).getEditText().setText(values[i]);
        }
        form.findViewById(R.id.button_save).performClick();
        assertTrue(form.isFinishing());
        assertEquals("Alamat berhasil disimpan", ShadowToast.getTextOfLatestToast());
        Cursor c = new DatabaseHelper(home).getReadableDatabase().rawQuery("select province_id, city_id, city from shipping_address", null);
        assertTrue(c.moveToFirst());
        // The row holds the ids looked up for the typed names, province 32 and city 3273, next to
        // the city name.
        assertEquals("32 3273 Bandung", c.getInt(0) + " " + c.getInt(1) + " " + c.getString(2));
    }

    @Test // Quantity range, address list, shipping_costs, courier, shipping and total; an error via Messages
    public void physicalProductQuantityAddressCourierAndTotal() throws Exception {
        start("nopin");
        // One address is inserted straight into the table, so the address step lists it instead of
        // the prompt; its city_id 3273 is what the shipping_costs request must carry.
        ContentValues address = new ContentValues();
        address.put("name", "Budi");
        address.put("phone", "0811");
        address.put("province_id", 32);
        address.put("province", "Jawa Barat");
        address.put("city_id", 3273);
        address.put("city", "Bandung");
        address.put("postal_code", "40111");
        address.put("address", "Jl. Merdeka 1");
        new DatabaseHelper(home).getWritableDatabase().insert("shipping_address", null, address);
        sheet("KAOS01", "", "").showCheckout();
        Dialog quantity = dialogWith(R.id.input_quantity);
        TextView input = quantity.findViewById(R.id.input_quantity);
        assertEquals("1", input.getText().toString());
        // Both an empty quantity and 6 are rejected with the range message, so this product takes
        // 1 to 5.
        for (String bad : new String[] {"", "6"}) {
            input.setText(bad);
            quantity.findViewById(R.id.fab_save).performClick();
            assertEquals("Jumlah harus antara 1 dan 5", error(input));
        }
        input.setText("2");
        // Pressing done on the keyboard submits the quantity 2, as fab_save would.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Row 0 is the inserted address; picking it sends the shipping_costs get and opens the
        // courier list.
        row(dialogWith(R.id.layout_empty), 0).performClick();
        Dialog couriers = dialogWith(R.id.recycler_view);
        assertEquals("3273", lastSent("/api/get").get("requests[shipping_costs][city_id]"));
        // Costs are shown with a dot as the thousands separator; row 1, picked next, is the 11.000
        // courier.
        assertEquals("Tarif Rp 10.000", ((TextView) row(couriers, 2).findViewById(R.id.text_cost)).getText().toString());
        row(couriers, 1).performClick();
        Dialog pay = payView();
        // Price times quantity, 75.000 x 2 = 150.000; the total adds the 11.000 shipping, giving
        // 161.000.
        assertEquals("Rp 75.000 x 2 = Rp 150.000", text(pay, R.id.text_price));
        assertEquals("SiCepat", text(pay, R.id.text_courier_name));
        assertEquals("Rp 11.000", text(pay, R.id.text_shipping_price).trim());
        assertEquals("Rp 161.000", text(pay, R.id.text_total));
        assertEquals("Jl. Merdeka 1 Bandung - Jawa Barat 40111", text(pay, R.id.text_shipping_address));
        pay.findViewById(R.id.button_order).performClick();
        Map<String, String> order = lastSent("/api/order");
        // The order sends quantity 2, the courier id "sicepat" and, since the sheet's phone was
        // empty, the address phone 0811.
        assertEquals("2 sicepat 0811", order.get("quantity") + " " + order.get("shipping[courier_id]") + " " + order.get("phone"));
        // The server's balance error is shown in an alert, read from the platform's standard
        // message view.
        assertEquals("Saldo tidak mencukupi, sisa saldo Rp 25.000", text(dialogWith(android.R.id.message), android.R.id.message));
    }

    @Test // "{FIELD}" errors, values carried on; the product page; lookup rows
    public void contactStepCarriesValuesAndLookupShowsRows() throws Exception {
        start("nopin");
        sheet("PLN20", "", "").showCheckout();
        // No wait is used here, so this relies on the contact dialog existing as soon as
        // showCheckout returns.
        Dialog contact = ShadowDialog.getLatestDialog();
        // Saving with both fields empty flags only the customer id; the phone error shows only
        // after the id is filled.
        contact.findViewById(R.id.fab_save).performClick();
        assertEquals("ID Pelanggan wajib diisi", error(contact.findViewById(R.id.customer_id)));
        type(contact, R.id.customer_id, "1234-5678-9012");
        contact.findViewById(R.id.fab_save).performClick();
        assertEquals("Nomor HP wajib diisi", error(contact.findViewById(R.id.phone)));
        type(contact, R.id.phone, "08111");
        ((TextView) contact.findViewById(R.id.phone)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Dialog pay = payView();
        // Values typed in the contact step reach the payment view as typed, dashes kept.
        assertEquals("1234-5678-9012 08111", text(pay, R.id.customer_id) + " " + text(pay, R.id.phone));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.container_page).getVisibility());
        LinearLayout info = pay.findViewById(R.id.linear_info);
        // Lookup rows arrive after the view opens; two are expected, and the first value is the
        // customer name.
        await(() -> info.getChildCount() == 2);
        assertEquals("BUDI SANTOSO", ((TextView) info.getChildAt(0).findViewById(R.id.text_info_value)).getText().toString());
    }

    @Test // An HTML result; an unknown customer is polled until the server's timeout hides the panel
    public void lookupShowsHtmlOrStopsAtTimeout() throws Exception {
        start("nopin");
        // Set before the sheet opens, so the lookup for the unknown customer "555" keeps polling
        // until the server's timeout is reached.
        server.state().put("lookup_timeout", 4);
        sheet("PLN20", "0811", "987654321098").showCheckout();
        Dialog pay = payView();
        await(() -> pay.findViewById(R.id.linear_result).getVisibility() == View.VISIBLE);
        // The HTML reply is expected as plain text with a line break between the two lines.
        assertEquals("SITI AMINAH\nR1/900 VA", text(pay, R.id.text_info));
        sheet("PLN20", "0811", "555").showCheckout();
        View status = payView().findViewById(R.id.linear_status);
        await(() -> {
            // Robolectric's main looper doesn't advance on its own, so each one-second idle lets
            // delayed polls fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return status.getVisibility() == View.GONE;
        });
        // Two or more lookups for "555" show the customer was polled, not asked once.
        assertTrue(sent("/api/get").stream().filter(r -> "555".equals(r.get("requests[customer_id][customer_id]"))).count() >= 2);
    }

    @Test // Button labels, status, phone, price, payment methods, share price check
    public void paymentViewLabelsMethodsAndShareCheck() throws Exception {
        // Edited before start, so the startup get already returns the subtitle.
        server.state().getJSONArray("products").getJSONObject(3).put("subtitle", "Cek tagihan PLN");
        start("nopin");
        sheet("PLNPASCA", "", "1").showCheckout();
        assertEquals("Cek Tagihan", text(payView(), R.id.button_order));
        sheet("TSEL5", "0811", "").showCheckout();
        TextView closed = payView().findViewById(R.id.button_order);
        // This product is expected to show the empty-stock label on a disabled button.
        assertEquals("Produk Kosong", closed.getText().toString());
        assertFalse(closed.isEnabled());
        sheet("TSEL10", "+62 812-3456-7890", "").showCheckout();
        Dialog pay = payView();
        // "+62 812-3456-7890" is shown as "081234567890": the country code turns into a leading 0
        // and the separators drop.
        assertEquals("081234567890 Rp 10.500", text(pay, R.id.phone) + " " + text(pay, R.id.text_price));
        assertEquals("Beli Sekarang", text(pay, R.id.button_order));
        assertEquals("Saldo", text(pay, R.id.text_payment_method));
        pay.findViewById(R.id.button_payment).performClick();
        Dialog methods = dialogWith(R.id.recycler_view);
        // Row 2 is disabled yet shows the check mark; picking row 1 closes the list and sets QRIS.
        View transfer = row(methods, 2);
        assertFalse(transfer.isEnabled());
        assertEquals(View.VISIBLE, transfer.findViewById(R.id.image_check).getVisibility());
        row(methods, 1).performClick();
        assertFalse(methods.isShowing());
        assertEquals("QRIS", text(pay, R.id.text_payment_method));
        ((CheckBox) pay.findViewById(R.id.check_share)).setChecked(true);
        type(pay, R.id.input_price, "0812");
        pay.findViewById(R.id.button_order).performClick();
        assertEquals("Nomor HP tidak valid (minimal 8 digit)", error(pay.findViewById(R.id.input_price)));
        assertTrue(sent("/api/order").isEmpty());
        type(pay, R.id.input_price, "081299998888");
        pay.findViewById(R.id.button_order).performClick();
        Map<String, String> order = lastSent("/api/order");
        // The share number goes out as sms_notification, separate from the sheet's own normalized
        // phone.
        assertEquals("qris 081299998888 081234567890", order.get("payment") + " " + order.get("sms_notification") + " " + order.get("phone"));
    }

    @Test
    public void favoriteStarTogglesRowToastAndListener() throws Exception {
        start("nopin");
        List<String> told = new ArrayList<>();
        CheckoutSheet sheet = sheet("TSEL10", "0811", "");
        sheet.setFavoriteListener((id, favorite) -> told.add(id + " " + favorite));
        sheet.showCheckout();
        View star = payView().findViewById(R.id.image_favorite);
        // The favorite row is keyed by voucher, product and provider; voucher 2 and provider 1 are
        // this product's ids in the test data.
        String row = "voucher_id=2 and product_id='TSEL10' and provider_id=1";
        star.performClick();
        assertEquals("Ditambahkan ke favorit", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DatabaseUtils.queryNumEntries(new DatabaseHelper(home).getReadableDatabase(), "favorites", row, null));
        star.performClick();
        assertEquals("Dihapus dari favorit", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DatabaseUtils.queryNumEntries(new DatabaseHelper(home).getReadableDatabase(), "favorites", row, null));
        // The listener gets the voucher id and the new state on each toggle, in order.
        assertEquals(List.of("2 true", "2 false"), told);
    }

    @Test // The coupon button opens the step; a typed code, then a listed coupon that goes with the order
    public void couponStepTakesTypedCodeOrServerCouponForTheOrder() throws Exception {
        start("nopin");
        sheet("PLN20", "0811", "123456789012").showCheckout();
        assertEquals("Produk PLN 20rb", text(payView(), R.id.text_label_customer_id) + " " + text(payView(), R.id.text_product_name));
        payView().findViewById(R.id.button_coupon).performClick();
        Dialog coupons = dialogWith(R.id.edit_coupon);
        type(coupons, R.id.edit_coupon, "HEMAT5");
        coupons.findViewById(R.id.button_submit).performClick();
        // A typed code is applied as it is and shown on the coupon button.
        assertEquals("HEMAT5", text(payView(), R.id.button_coupon));
        payView().findViewById(R.id.button_coupon).performClick();
        coupons = dialogWith(R.id.edit_coupon);
        assertEquals("HEMAT5", text(coupons, R.id.edit_coupon));
        // On reopening, the typed code is still in the field, and row 0 is disabled and dimmed to
        // alpha 0.4.
        assertFalse(row(coupons, 0).isEnabled());
        assertEquals(0.4f, row(coupons, 0).findViewById(R.id.text_coupon_code).getAlpha(), 0f);
        View pln1k = row(coupons, 1);
        assertEquals("PLN1K", ((TextView) pln1k.findViewById(R.id.text_coupon_code)).getText().toString());
        pln1k.performClick();
        assertEquals("PLN1K", text(payView(), R.id.button_coupon));
        payView().findViewById(R.id.button_order).performClick();
        Map<String, String> order = lastSent("/api/order");
        // The listed coupon replaces the typed one, and the order sends its code together with its
        // ref id "c-2".
        assertEquals("PLN1K c-2", order.get("coupon_code") + " " + order.get("coupon_ref_id"));
        assertEquals(TransactionDetailsActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test // PIN prompt, repeated-order confirm resends with confirm=1, success polls then opens details
    public void orderAsksPinConfirmsRepeatAndOpensDetails() throws Exception {
        // This account's orders ask for a PIN first.
        start("demo");
        sheet("TSEL10", "081234567890", "").showCheckout();
        payView().findViewById(R.id.button_order).performClick();
        AlertDialog pin = (AlertDialog) dialogWith(R.id.pin_input);
        pin.getButton(BUTTON_POSITIVE).performClick();
        // OK with an empty PIN shows the required error on the field.
        assertEquals("PIN harus diisi", error(pin.findViewById(R.id.pin_input)));
        type(pin, R.id.pin_input, "123456");
        pin.getButton(BUTTON_POSITIVE).performClick();
        AlertDialog confirm = (AlertDialog) dialogWith(android.R.id.message);
        assertTrue(text(confirm, android.R.id.message).contains("sudah pernah dilakukan pada"));
        confirm.getButton(BUTTON_POSITIVE).performClick();
        Intent details = nextStarted(home);
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The resend after confirming is the second /api/order call, and it carries the PIN and
        // confirm=1.
        Map<String, String> order = sent("/api/order").get(1);
        assertEquals("123456 1", order.get("pin") + " " + order.get("confirm"));
        // The data extra holds the transaction JSON whose id matches the id extra.
        assertTrue(details.getStringExtra("data").contains("\"id\":" + details.getIntExtra("id", 0)));
        assertTrue(sent("/api/get").stream().anyMatch(r -> r.containsKey("requests[transaction_details][id]")));
        assertTrue(home.isFinishing());
    }

    @Test // With a callback: errors and the result reach it; the token broadcast resends with its token until placed
    public void orderCallbackGetsResultErrorAndTokenResend() throws Exception {
        start("nopin");
        List<String> got = new ArrayList<>();
        CheckoutSheet sheet = sheet("TSEL10", "0811", "");
        sheet.setCallback(new CheckoutSheet.CheckoutCallback() {
            public void onSubmit(CheckoutSheet sheetInstance, Map<String, String> params) { sheetInstance.submit(params); }
            public void onOrderResult(int trxId, String data) { got.add(data.contains("\"id\":" + trxId) ? "result" : data); }
            public void onError(String message) { got.add(message); }
            public void onNamePick(TextInputEditText field) { }
            public void onExtraPick(TextInputEditText field) { }
        });
        // The server's token changes before ordering, so the first order, sent with the old token,
        // fails and reaches onError.
        server.state().getJSONArray("accounts").getJSONObject(1).put("token", "fresh-token");
        sheet.showCheckout();
        payView().findViewById(R.id.button_order).performClick();
        await(() -> got.size() == 1);
        AppSession.getInstance(home).setToken("fresh-token");
        // The broadcast hands over the new token, and the sheet resends the order with it, so the
        // result reaches onOrderResult.
        home.sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER").putExtra("token", "fresh-token").setPackage(home.getPackageName()));
        await(() -> got.size() == 2);
        assertEquals(List.of("Token tidak benar, silakan login ulang", "result"), got);
        assertEquals("fresh-token", lastSent("/api/order").get("token"));
        // Once the order is placed, no receiver for the token broadcast is left registered.
        assertTrue(shadowOf(home.getApplication()).getReceiversForIntent(new Intent("com.w38s.TOKEN_RECEIVER")).isEmpty());
    }

    @Test // A bill inquiry opens the bill's checkout with its details; a choices inquiry opens ItemSelectionSheet
    public void inquiryOpensBillCheckoutOrItemChoices() throws Exception {
        start("nopin");
        sheet("PLNPASCA", "", "123456789012").showCheckout();
        payView().findViewById(R.id.button_order).performClick();
        Dialog bill = payView();
        // The inquiry's reply opens a second checkout that pays the bill for the same customer id.
        assertEquals("Bayar Tagihan 123456789012 Rp 154.500",
                text(bill, R.id.text_checkout) + " " + text(bill, R.id.customer_id) + " " + text(bill, R.id.text_price));
        LinearLayout info = bill.findViewById(R.id.linear_info);
        assertEquals(4, info.getChildCount());
        // Four info rows are expected; the third holds 152.000, while the price shown is 154.500.
        assertEquals("Rp 152.000", ((TextView) info.getChildAt(2).findViewById(R.id.text_info_value)).getText().toString());
        sheet("GAME-DM", "", "5551234").showCheckout();
        payView().findViewById(R.id.button_order).performClick();
        // A choices reply opens the item selection titled "Pilih Nominal" instead of a checkout.
        assertEquals("Pilih Nominal", text(dialogWith(R.id.label_1), R.id.label_1));
    }
}
