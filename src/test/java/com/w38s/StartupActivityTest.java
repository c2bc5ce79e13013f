/*
 * Drives StartupActivity through each startup path against the stub server: no stored account,
 * local and server PIN screens, storing the combined startup data, failure dialogs, deep-link
 * routing and the splash. Tests shape the server's replies by editing server.state() before
 * starting an activity, and check the preferences file "w38s", the next started screen and the
 * requests the server recorded. Preferences persist across the activities started within one test,
 * so later starts see what earlier ones stored. The waiting helpers idle the main looper: opened()
 * also advances the clock for splash timers, and newDialog() waits for a dialog other than the
 * given one.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mukesh.OtpView;
import com.w38s.services.W38sService;

import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.ApiServer;

public class StartupActivityTest extends AppTest {
    // The push token failing, app config is stored and login opens.
    @Test
    public void withNothingStoredOpensLogin() throws Exception {
        StartupActivity activity = start(new Intent());
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The stored app_config must equal the server's object serialized with toString.
        assertEquals(server.state().getJSONObject("app_config").toString(), prefs().getString("app_config", null));
    }

    // Local PIN cells, wrong PIN error and reset, show/hide, exit, right PIN loads; logout confirms.
    @Test
    public void localPinUnlocksOnlyWithItself() throws Exception {
        // A four-digit local PIN in the preferences gives the PIN screen four cells, as asserted
        // below.
        signIn("nopin-key", "nopin-token");
        prefs().edit().putString("pin", "4321").apply();
        StartupActivity a = pinScreen();
        OtpView otp = a.findViewById(R.id.otp_input);
        assertEquals(4, otp.getItemCount());
        // OtpView keeps its mask in the private field maskingChar, read by reflection; one
        // show_otp click changes it and a second restores it.
        Object mask = ReflectionHelpers.getField(otp, "maskingChar");
        a.findViewById(R.id.show_otp).performClick();
        assertNotEquals(mask, ReflectionHelpers.getField(otp, "maskingChar"));
        a.findViewById(R.id.show_otp).performClick();
        assertEquals(mask, ReflectionHelpers.getField(otp, "maskingChar"));
        // The wrong PIN is checked locally, so the error shows at once without await. The field
        // clears after 600 ms, and the error hides after 1000 ms more.
        otp.append("1234");
        View error = a.findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        idleFor(600);
        assertEquals("", otp.getText().toString());
        idleFor(1000);
        assertEquals(View.GONE, error.getVisibility());
        // Exit starts ExitActivity, but the PIN screen stays usable, so the right PIN entered next
        // still opens home and stores products.
        a.findViewById(R.id.exit).performClick();
        assertEquals(ExitActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        otp.append("4321");
        assertEquals(HomeActivity.class.getName(), opened(a));
        assertTrue(prefs().contains("products"));

        // A second PIN screen tests logout: its confirmation dialog's positive button opens login
        // and finishes the activity.
        StartupActivity b = pinScreen();
        b.findViewById(R.id.logout).performClick();
        click(newDialog(null), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextStarted(b).getComponent().getClassName());
        assertTrue(b.isFinishing());
    }

    // Server PIN rejected with its message, a failed request toasts, accepted loads.
    @Test
    public void serverPinIsCheckedByTheServer() throws Exception {
        // With server_pin set, the screen has six cells and each PIN is sent to the server, so
        // results are awaited.
        server.state().getJSONObject("app_config").put("server_pin", true);
        signIn("demo-key", "demo-token");
        StartupActivity a = pinScreen();
        OtpView otp = a.findViewById(R.id.otp_input);
        assertEquals(6, otp.getItemCount());
        assertEquals("Masukkan 6 digit PIN Anda", ((TextView) a.findViewById(R.id.helper_text)).getText().toString());
        otp.append("000000");
        TextView error = a.findViewById(R.id.error);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("PIN salah", error.getText().toString());
        idleFor(600);
        assertEquals("", otp.getText().toString());
        // With the server stopped, the PIN request fails: a toast shows and the field is cleared.
        server.stop();
        otp.append("123456");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("", otp.getText().toString());
        // Assigned back to the field, so AppTest's @After stops this new server too; it listens on
        // the port from api_url, where the app sends requests.
        server = ApiServer.start(port());
        otp.append("123456");
        assertEquals(HomeActivity.class.getName(), opened(a));
        assertTrue(prefs().contains("products"));
    }

    // The combined get is stored, home opens, the contact service starts; cached regional kept.
    @Test
    public void startupDataIsStoredThenHomeOpens() throws Exception {
        // custom_contact_list makes startup launch W38sService, checked at the end of the first
        // start.
        server.state().getJSONObject("config").put("custom_contact_list", true);
        signIn("nopin-key", "nopin-token");
        assertEquals(HomeActivity.class.getName(), opened(start(new Intent())));
        // With no cached regional list, the combined get asks for "regional" as requests[2].
        assertEquals("regional", lastGet().get("requests[2]"));
        SharedPreferences p = prefs();
        assertEquals("Sari Dewi", p.getString("user_name", null));
        assertEquals("Rp 25.000", p.getString("balance_str", null));
        // Each list is stored as JSON with the same length as in the server state.
        for (String key : new String[] {"main_page", "regional", "payments", "other_menu"}) {
            assertEquals(key, server.state().getJSONArray(key).length(), new JSONArray(p.getString(key, "[]")).length());
        }
        assertEquals(server.state().getJSONArray("products").length(), new JSONArray(p.getString("products", "[]")).length());
        assertTrue(p.getString("payment_group", "").contains("Pembayaran Lain"));
        assertTrue(p.getString("custom_top_menu_v5", "").contains("Belanja"));
        assertTrue(p.getString("config", "").contains("Toko Demo"));
        assertEquals("grid", p.getString("product_layout", null));
        assertEquals(10, p.getInt("max_cart_item", 0));
        assertEquals(W38sService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // On a second start regional is cached, so the get has no requests[2] and the stored list
        // keeps its three entries.
        assertEquals(HomeActivity.class.getName(), opened(start(new Intent())));
        assertFalse(lastGet().containsKey("requests[2]"));
        assertEquals(3, new JSONArray(p.getString("regional", "[]")).length());
    }

    // Unverified, bad token, server message dialog, failed request with and without cached regional.
    @Test
    public void startupFailuresRouteOrExplain() throws Exception {
        signIn("new-key", "new-token");
        assertEquals(VerificationsActivity.class.getName(), nextStarted(start(new Intent())).getComponent().getClassName());
        // A stale token opens login and clears the stored token to "".
        signIn("nopin-key", "stale");
        assertEquals(LoginActivity.class.getName(), nextStarted(start(new Intent())).getComponent().getClassName());
        assertEquals("", prefs().getString("token", null));

        signIn("nopin-key", "nopin-token");
        // Replacing products with a plain string makes the startup reply fail; the dialog's
        // message starts with "Kesalahan server", and its positive button opens login.
        server.state().put("products", "rusak");
        StartupActivity a = start(new Intent());
        AlertDialog message = newDialog(null);
        assertTrue(((TextView) message.findViewById(android.R.id.message)).getText().toString().startsWith("Kesalahan server"));
        click(message, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // With the server down and no regional list cached, the failure dialog hides its positive
        // button; negative opens ExitActivity.
        server.stop();
        StartupActivity b = start(new Intent());
        AlertDialog failed = newDialog(message);
        assertEquals(View.GONE, failed.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        click(failed, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ExitActivity.class.getName(), nextStarted(b).getComponent().getClassName());

        // With a regional list cached, the same failure dialog's positive button goes on to home.
        prefs().edit().putString("regional", "[{\"id\":31}]").apply();
        StartupActivity c = start(new Intent());
        click(newDialog(failed), DialogInterface.BUTTON_POSITIVE);
        assertEquals(HomeActivity.class.getName(), nextStarted(c).getComponent().getClassName());
    }

    // Each deep link opens its screen with its extra.
    @Test
    public void deepLinksRouteAfterStartup() throws Exception {
        signIn("nopin-key", "nopin-token");
        // Each row gives the intent, the expected screen, the extra key and its expected value;
        // string ids such as "1001" must arrive as ints, and action "deposit_details" with data
        // "8" opens deposit 8.
        Object[][] links = {
                {new Intent().putExtra("transaction_id", "1001"), TransactionDetailsActivity.class, "id", 1001},
                {new Intent().putExtra("deposit_id", "7"), DepositDetailsActivity.class, "id", 7},
                {new Intent().putExtra("webview", "https://a.id/w"), HomeActivity.class, "webview", "https://a.id/w"},
                {new Intent().putExtra("popup_webview", "https://a.id/p"), HomeActivity.class, "popup_webview", "https://a.id/p"},
                {new Intent().putExtra("popup", "Promo"), HomeActivity.class, "popup", "Promo"},
                {new Intent().putExtra("action", "deposit_details").putExtra("data", "8"), DepositDetailsActivity.class, "id", 8},
        };
        for (Object[] link : links) {
            Intent next = nextStarted(start((Intent) link[0]));
            assertEquals(((Class<?>) link[1]).getName(), next.getComponent().getClassName());
            assertEquals(link[3], next.getExtras().get((String) link[2]));
        }
    }

    // Home background kept as Base64, splash shown for its timeout (surviving GC), expired goes home.
    @Test
    public void homeBackgroundIsKeptAndSplashShownForItsTimeout() throws Exception {
        // The splash gets a 5 s timeout and a large expiry value; the second run below sets
        // expired to 1000 and the splash is skipped.
        server.state().getJSONObject("splash").put("timeout", 5).put("expired", 4102444800L);
        signIn("nopin-key", "nopin-token");
        StartupActivity a = start(new Intent());
        // Each turn idles 50 ms and runs System.gc(), so the splash image must still arrive after
        // garbage collection.
        await(() -> {
            idleFor(50);
            System.gc();
            return a.splashImage.getDrawable() != null;
        });
        assertEquals(View.VISIBLE, a.splashLayout.getVisibility());
        // The home background is stored as Base64 JPEG data; decoded, it must be 160 pixels wide.
        byte[] jpg = Base64.decode(prefs().getString("home_bg_image", ""), Base64.DEFAULT);
        assertEquals(160, BitmapFactory.decodeByteArray(jpg, 0, jpg.length).getWidth());
        // After 4000 ms nothing has opened; after 1500 ms more, past the 5 s timeout, home opens.
        idleFor(4000);
        assertNull(shadowOf(a).getNextStartedActivity());
        idleFor(1500);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        server.state().getJSONObject("splash").put("expired", 1000);
        StartupActivity b = start(new Intent());
        assertEquals(HomeActivity.class.getName(), nextStarted(b).getComponent().getClassName());
        assertNull(b.splashImage.getDrawable());
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("w38s", 0);
    }

    /**
     * Builds the activity with the given intent and runs setup(), that is, create, start and
     * resume.
     */
    private static StartupActivity start(Intent intent) {
        return Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
    }

    private static StartupActivity pinScreen() throws InterruptedException {
        StartupActivity a = start(new Intent());
        // The PIN layout appears only after the async startup request returns, so the helper waits
        // for it.
        await(() -> a.otpLayout.getVisibility() == View.VISIBLE);
        return a;
    }

    private static int port() {
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort();
    }

    /**
     * Advances Robolectric's clock by ms and runs every task that falls due.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The class name of the next screen, letting the clock run (splash timers).
     */
    private static String opened(Activity activity) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so it is kept in next[0] across
        // await's extra condition checks; each turn also moves the clock 200 ms.
        Intent[] next = new Intent[1];
        await(() -> {
            idleFor(200);
            return next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null;
        });
        return next[0].getComponent().getClassName();
    }

    private Map<String, String> lastGet() {
        // Keeps the last /api/get in recorded order; returns null when there is none.
        Map<String, String> get = null;
        for (Map<String, String> request : server.requests()) {
            if (request.get("_path").equals("/api/get")) {
                get = request;
            }
        }
        return get;
    }

    private static AlertDialog newDialog(Dialog old) throws InterruptedException {
        // Passing null accepts any dialog; passing the previous dialog waits for a new one. The
        // cast expects an AlertDialog.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != old);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs what the click posted, such as starting the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
