/*
 * Tests the payment bottom sheets under Robolectric against the stub API server that AppTest
 * starts: the item-choice sheet reached from a checkout, the OTP sheet and the terms sheet. Each
 * test signs in through home(), builds a HomeActivity as the sheet's context, then clicks sheet
 * views and checks texts, toasts, started intents and the requests the server recorded. The
 * helpers read the newest dialog's views. row() idles the main looper before every row lookup, and
 * choose() taps rows and then the confirm button, so tests can script a selection in one call.
 */
package app.payment.sheets;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.AppTest;
import com.w38s.HomeActivity;
import com.w38s.R;
import com.w38s.TransactionDetailsActivity;

import core.AppSession;
import models.Product;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SheetsTest extends AppTest {
    /**
     * Stores the demo credentials before building the activity so it starts signed in; setup()
     * takes it through create, start and resume.
     */
    private HomeActivity home() {
        signIn("demo-key", "demo-token");
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Returns the stub product whose voucher_id is 30. The loop has no end test, so if no product
     * matches, getJSONObject throws JSONException once the index passes the array's end.
     */
    private JSONObject game() throws Exception {
        JSONArray products = server.state().getJSONArray("products");
        for (int i = 0; ; i++) {
            if (products.getJSONObject(i).getInt("voucher_id") == 30) {
                return products.getJSONObject(i);
            }
        }
    }

    /**
     * Counts recorded requests whose "_path" is "/api/" plus the endpoint; sent("choose-item")
     * counts posts to /api/choose-item. Each recorded request is a map of its parameters plus that
     * "_path" key.
     */
    private long sent(String endpoint) {
        return server.requests().stream().filter(r -> r.get("_path").equals("/api/" + endpoint)).count();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static View row(Dialog d, int pos) {
        // Idling first runs pending layout and posted click work; before layout,
        // findViewHolderForAdapterPosition returns null and reading itemView throws.
        shadowOf(getMainLooper()).idle();
        return ((RecyclerView) d.findViewById(R.id.rv_items)).findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * The description shown under a row, or null when hidden.
     */
    private static String detail(Dialog d, int pos) {
        View row = row(d, pos);
        // A row counts as showing its description only while its detail container is VISIBLE; the
        // label text is read only in that case.
        return row.findViewById(R.id.item_detail_container).getVisibility() == View.VISIBLE
                ? ((TextView) row.findViewById(R.id.label_3)).getText().toString() : null;
    }

    /**
     * Taps the positions in the given order, then presses btn_2; with no positions it only
     * confirms the current selection. choose(d, 0, 0) taps row 0 twice, which the test shows
     * leaves nothing selected.
     */
    private static void choose(Dialog d, int... taps) {
        for (int pos : taps) {
            row(d, pos).performClick();
        }
        d.findViewById(R.id.btn_2).performClick();
    }

    @Test
    public void choicesReplyShowsSheetAndPendingChoiceResendsThenOpensDetails() throws Exception {
        HomeActivity a = home();
        AppSession app = AppSession.getInstance(a);
        // The server's product list is put into the session before the checkout sheet is built
        // from product 30.
        app.setProducts(server.state().getJSONArray("products"));
        CheckoutSheet checkout = new CheckoutSheet(a);
        checkout.setProduct(Product.from(a, game()));
        Map<String, String> order = app.getDefaultParams();
        // The order carries account 5551234, an empty phone and PIN 123456; the stub answers it
        // with a choices reply, which the sheet below shows.
        order.putAll(Map.of("voucher_id", "30", "id_plgn", "5551234", "phone", "", "quantity", "1", "pin", "123456"));
        checkout.submit(order);
        // submit() sends a network request, so the sheet exists only after its reply is handled on
        // the main looper; await keeps idling until the newest dialog is a showing
        // BottomSheetDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Pilih Nominal", text(d, R.id.label_1));
        assertEquals("Akun 5551234 ditemukan.", text(d, R.id.label_2));
        assertEquals(4, ((RecyclerView) d.findViewById(R.id.rv_items)).getAdapter().getItemCount());
        assertEquals("172 Diamond", ((TextView) row(d, 1).findViewById(R.id.label_item_name)).getText().toString());
        // The double tap on row 0 cancels itself, so confirming only toasts and no choose-item
        // post is sent, as the next two lines check.
        choose(d, 0, 0);
        assertEquals("Silakan pilih item terlebih dahulu!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent("choose-item"));
        // Row 1 then row 0 leaves row 0 selected; only it shows its description, and row 1's is
        // hidden, so detail() returns null for it.
        row(d, 1).performClick();
        row(d, 0).performClick();
        assertNull(detail(d, 1));
        assertEquals("Masuk dalam 1 menit", detail(d, 0));
        // SystemClock here is Robolectric's clock, which moves only when the looper is idled for a
        // duration, so the gap measured below is virtual time.
        long start = SystemClock.uptimeMillis();
        choose(d);
        await(() -> sent("choose-item") == 1);
        await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            return sent("choose-item") == 2;
        });
        assertTrue(SystemClock.uptimeMillis() - start >= 5000);
        // The last recorded request is the second choose-item post; its transaction id must be the
        // second-to-last stored transaction, while the details screen opens with the id of the
        // last one.
        Map<String, String> post = server.requests().get(server.requests().size() - 1);
        assertEquals("dm86", post.get("id"));
        JSONArray txs = server.state().getJSONArray("transactions");
        assertEquals(post.get("transaction_id"), txs.getJSONObject(txs.length() - 2).getString("id"));
        Intent details = nextStarted(a);
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(txs.getJSONObject(txs.length() - 1).getInt("id"), details.getIntExtra("id", 0));
        assertFalse(d.isShowing());
    }

    @Test
    public void choiceRepliesToastMessageOpenRedirectOrShowError() throws Exception {
        HomeActivity a = home();
        JSONObject choices = game().getJSONObject("choices");
        // Adds transaction 2001 for the demo account with product 30's choices, so the sheet's
        // posts name a transaction the server knows.
        server.state().getJSONArray("transactions").put(new JSONObject().put("id", 2001).put("auth_key", "demo-key")
                .put("voucher_id", 30).put("product_choices", choices));
        // Parsing the string copy gives a new object, so adding the choose-item "url" leaves the
        // product's own choices unchanged.
        JSONObject payload = new JSONObject(choices.toString()).put("url", AppSession.getInstance(a).getApiUrl("choose-item"));
        new ItemSelectionSheet(a, 2001, payload).show();
        Dialog d = ShadowDialog.getLatestDialog();
        // Row 3's reply is a message: the sheet closes and its text is toasted.
        choose(d, 3);
        await(() -> !d.isShowing());
        assertEquals("Stok Weekly Pass sedang habis", ShadowToast.getTextOfLatestToast());
        new ItemSelectionSheet(a, 2001, payload).show();
        // Row 2's reply is a redirect, opened as an ACTION_VIEW intent on the checkout URL.
        choose(ShadowDialog.getLatestDialog(), 2);
        Intent web = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(AppSession.getInstance(a).getUrl("checkout?voucher_id=30&item=web"), web.getDataString());
        new ItemSelectionSheet(a, 2001, payload).show();
        Dialog last = ShadowDialog.getLatestDialog();
        // Row 1's reply is an error: it is toasted and this sheet stays open.
        choose(last, 1);
        await(() -> "Pilihan untuk transaksi ini sudah dibuat".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(last.isShowing());
    }

    @Test
    public void otpSheetShowsCodeCopiesSendsAndUnlocksOkAfterCountdown() throws Exception {
        HomeActivity a = home();
        OtpSheet.OtpData data = new OtpSheet.OtpData();
        data.method = "WhatsApp";
        data.type = 1;
        // Header and note contain HTML tags; the assertions below expect the labels to show them
        // with the tags removed.
        data.header = "<b>Kirim</b> kode";
        data.note = "Berlaku <i>1</i> menit";
        data.message = "KODE 1234";
        data.phone = "+6281234";
        data.timeoutMinutes = 1;
        OtpSheet sheet = new OtpSheet(a, data);
        sheet.show();
        assertEquals("Kirim kode", text(sheet, R.id.label_header));
        assertEquals("KODE 1234", text(sheet, R.id.label_2));
        assertEquals("Berlaku 1 menit", text(sheet, R.id.label_4));
        // With type 1, tapping image_2 starts nothing. Type is then changed on the same data
        // object and the next tap opens a link, so the sheet reads type when tapped, not when
        // built.
        sheet.findViewById(R.id.image_2).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        data.type = 0;
        sheet.findViewById(R.id.image_2).performClick();
        // The phone goes into the wa.me link without its "+", and the space in the message is
        // encoded as "+".
        assertEquals("https://wa.me/6281234?text=KODE+1234", nextStarted(a).getDataString());
        sheet.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        assertEquals("KODE 1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        View ok = sheet.findViewById(R.id.btn_ok);
        // With timeoutMinutes 1, OK is still disabled after 59 s of virtual time and enabled after
        // 61 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(ok.isEnabled());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertFalse(sheet.isShowing());

        // The same data is reused with method "sms" and an empty note: the note label is GONE and
        // the tap sends address and sms_body extras.
        data.method = "sms";
        data.note = "";
        OtpSheet sms = new OtpSheet(a, data);
        sms.show();
        assertEquals(View.GONE, sms.findViewById(R.id.label_4).getVisibility());
        sms.findViewById(R.id.image_2).performClick();
        Intent intent = nextStarted(a);
        assertEquals("+6281234", intent.getStringExtra("address"));
        assertEquals("KODE 1234", intent.getStringExtra("sms_body"));
    }

    @Test
    public void termsLoadTosReadOnlyHidesActionsElseAcceptAfterLoadAndButtonsReachListener() throws Exception {
        HomeActivity a = home();
        // A read-only sheet (true) hides the action row but still loads the tos page.
        TermsSheet readOnly = new TermsSheet(a, true);
        readOnly.show();
        assertEquals(View.GONE, readOnly.findViewById(R.id.v_actions).getVisibility());
        WebView tos = readOnly.findViewById(R.id.wv_terms);
        assertEquals(AppSession.getInstance(a).getUrl("tos"), shadowOf(tos).getLastLoadedUrl());

        List<String> heard = new ArrayList<>();
        TermsSheet.TermsListener listener = new TermsSheet.TermsListener() {
            public void onAccept() { heard.add("accept"); }
            public void onDecline() { heard.add("decline"); }
        };
        TermsSheet terms = new TermsSheet(a, false).setCallback(listener);
        terms.show();
        shadowOf(getMainLooper()).idle();
        View accept = terms.findViewById(R.id.btn_accept);
        // Accept stays disabled until the page has loaded. Robolectric's WebView loads nothing, so
        // the test calls the sheet's WebViewClient.onPageFinished itself.
        assertFalse(accept.isEnabled());
        WebView page = terms.findViewById(R.id.wv_terms);
        assertEquals(AppSession.getInstance(a).getUrl("tos"), shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(accept.isEnabled());
        accept.performClick();
        assertFalse(terms.isShowing());
        // A second sheet shares the same listener, so heard records both callbacks in click order.
        TermsSheet other = new TermsSheet(a, false).setCallback(listener);
        other.show();
        shadowOf(getMainLooper()).idle();
        other.findViewById(R.id.btn_reject).performClick();
        assertFalse(other.isShowing());
        assertEquals(List.of("accept", "decline"), heard);
    }
}
