/*
 * Runs the app's startup sequence from launch until the first real screen opens. onCreate binds
 * the views and resets some preferences. It turns notification extras into an action and
 * actionData pair, and makes sure an FCM token was attempted. Then fetchAppConfig leads into
 * showUnlockScreen, which sends the user to login, asks for a server-checked or local PIN, or
 * loads at once. Loading waits for a measured layout, sends one batched "get" request and hands
 * the reply to StartupConfigCallback, which calls showSplashImage. That path ends in
 * openNextScreen, where a deep link, the SplashImageLoader/SplashCallback path or HomeActivity
 * follows. The navigated flag makes sure only the first of the racing image callbacks and the
 * timer opens the next screen.
 */
package com.w38s;

import app.payment.sheets.AppAlertDialogBuilder;

import dialogs.ProgressDialog;

import utils.ApiClient;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mukesh.OtpView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.w38s.services.W38sService;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends BaseActivity {
    /**
     * These views are package-private so PinValidationCallback and SplashCallback can switch
     * between progress, splash and PIN layouts.
     */
    ProgressBar progressBar;
    RelativeLayout splashLayout;
    RelativeLayout otpLayout;
    ImageView splashImage;
    LinearLayout splashContainer;
    /**
     * Set true by openNextScreen and checked before each delayed or Glide-driven navigation in
     * showSplashImage.
     */
    boolean navigated = false;
    /**
     * Deep-link target, read from the "action" and "data" extras or derived from notification
     * extras in onCreate; openNextScreen acts on it only when both are non-null.
     */
    String action, actionData;
    /**
     * Holds the splash download: Picasso keeps its Target only weakly.
     */
    SplashImageLoader splashLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startup);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        progressBar = findViewById(R.id.progress);
        splashLayout = findViewById(R.id.splash_layout);
        otpLayout = findViewById(R.id.otp_layout);
        splashImage = findViewById(R.id.splash_image);
        splashContainer = findViewById(R.id.splash_container);

        // getIdentifier returns 0 when the package has no drawable named "splash"; then the
        // progress bar stays and the splash layout keeps its default visibility.
        int resId = getResources().getIdentifier("splash", "drawable", getPackageName());
        if (resId != 0) {
            splashImage.setImageDrawable(ContextCompat.getDrawable(context, resId));
            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.VISIBLE);
        }

        action = getIntent().getStringExtra("action");
        actionData = getIntent().getStringExtra("data");

        // These values are reset on every launch, before any network call.
        app.getPrefs().edit()
                .putBoolean("share_location_rejected", true)
                .putBoolean("pin_locked", false)
                .remove("disabled_restart")
                .remove("testimonial_alert")
                .remove("contact_list")
                .apply();

        // Only runs when no explicit action was given, and the first matching extra wins. An
        // intent with both transaction_id and popup becomes transaction_details.
        if (action == null && getIntent().getExtras() != null) {
            if (getIntent().hasExtra("transaction_id")) {
                action = "transaction_details";
                actionData = getIntent().getStringExtra("transaction_id");
            }
            else if (getIntent().hasExtra("deposit_id")) {
                action = "deposit_details";
                actionData = getIntent().getStringExtra("deposit_id");
            }
            else if (getIntent().hasExtra("webview")) {
                action = "webview";
                actionData = getIntent().getStringExtra("webview");
            }
            else if (getIntent().hasExtra("popup_webview")) {
                action = "popup_webview";
                actionData = getIntent().getStringExtra("popup_webview");
            }
            else if (getIntent().hasExtra("popup")) {
                action = "popup";
                actionData = getIntent().getStringExtra("popup");
            }
        }

        // Both success and failure of the token request continue to fetchAppConfig, so a missing
        // token never stops startup; the token is stored only on success.
        if (app.getFcmToken().isEmpty()) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(task -> {
                        app.setFcmToken(task);
                        fetchAppConfig();
                    })
                    .addOnFailureListener(e -> fetchAppConfig());
        } else {
            fetchAppConfig();
        }
    }

    /**
     * Every outcome ends in showUnlockScreen, including network and parse errors. "app_config" is
     * overwritten only when success is true and "results" is an object; otherwise the previously
     * stored value stays.
     */
    private void fetchAppConfig() {
        Map<String, String> params = app.getDefaultParams();
        new ApiClient(this).send(
                app.getApiUrl("get-app-config"), params, new ApiClient.Callback() {
                    @Override
                    public void onError(String error) {
                        showUnlockScreen();
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.getBoolean("success")) {
                                JSONObject results = obj.getJSONObject("results");
                                app.getPrefs().edit().putString("app_config", results.toString()).apply();
                            }
                            showUnlockScreen();
                        } catch (JSONException exc) {
                            showUnlockScreen();
                        }
                    }
                }
        );
    }

    /**
     * Tunggu sampai layout selesai di-render (lebar/tinggi valid),
     * barulah loadStartupData dipanggil.
     */
    final void awaitLayoutThenLoad() {
        // A width of 0 means the container has not been measured yet, and the splash request needs
        // real pixel sizes.
        if (splashContainer.getWidth() != 0) {
            loadStartupData(splashContainer.getWidth(), splashContainer.getHeight());
            return;
        }
        splashContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Global layout can fire several times; the listener removes itself on the
                        // first measured pass, so loadStartupData runs once per
                        // awaitLayoutThenLoad call.
                        if (splashContainer.getWidth() != 0) {
                            splashContainer.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                            loadStartupData(splashContainer.getWidth(), splashContainer.getHeight());
                        }
                    }
                }
        );
    }

    /**
     * Builds one batched request. Each requests[n] entry names a section of the reply that
     * StartupConfigCallback reads by the same name. w and h are the container's size in pixels,
     * sent with the splash_screen request.
     */
    private void loadStartupData(int w, int h) {
        Map<String, String> params = app.getDefaultParams();
        params.put("requests[0]",                    "products");
        params.put("requests[1]",                    "main_page");
        // Regional data is requested only while none is stored, which is why StartupConfigCallback
        // checks has("regional") before reading it.
        if (app.getRegionalData().isEmpty())
            params.put("requests[2]",                "regional");
        params.put("requests[3]",                    "product_layout");
        params.put("requests[4]",                    "payments");
        params.put("requests[5]",                    "payment_group");
        params.put("requests[6]",                    "max_cart_item");
        params.put("requests[7]",                    "config");
        params.put("requests[17]",                   "top_menu_v5");
        params.put("requests[18]",                   "account");
        params.put("requests[19]",                   "other_menu");
        params.put("requests[splash_screen][screen_width]",  String.valueOf(w));
        params.put("requests[splash_screen][screen_height]", String.valueOf(h));

        new ApiClient(this).send(
                app.getApiUrl("get"), params, new StartupConfigCallback(this)
        );
    }

    /**
     * Simpan gambar latar beranda (jika ada URL-nya) sebagai Base64,
     * lalu lanjut ke layar berikutnya.
     */
    final void showSplashImage(SplashConfig value) {
        // The old image is removed first, so an empty URL or a failed download leaves no stale
        // background behind.
        app.getPrefs().edit().remove("home_bg_image").apply();
        // The cast assumes getConfig returns a String for this key; the default "" means no
        // background image.
        String url = (String) app.getConfig("home_bg_image_url", "");
        if (!url.isEmpty()) {
            Glide.with(context)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .load(app.buildImageUrl(url))
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            saveBitmap(resource, transition);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            app.getPrefs().edit().remove("home_bg_image").apply();
                            // Navigation still happens on failure, just without a saved
                            // background.
                            if (!navigated) openNextScreen(value);
                        }

                        void saveBitmap(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // JPEG at quality 100, then Base64.DEFAULT, which wraps lines; the
                            // home screen's reader must decode the same way.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] byteArray = baos.toByteArray();
                            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
                            app.getPrefs().edit().putString("home_bg_image", encoded).apply();
                            if (!navigated) openNextScreen(value);
                        }
                    });
            // Lanjut setelah 10 detik walaupun gambar belum selesai dimuat
            // 10000 ms fallback so a slow image never holds the screen. Whichever of this and the
            // Glide callbacks runs first navigates.
            new Handler().postDelayed(
                    () -> {
                        // If the image already finished, navigated is true and this does nothing.
                        if (!navigated) openNextScreen(value);
                    }, 10000L
            );
        } else openNextScreen(value);
    }

    private void openNextScreen(SplashConfig value) {
        // Set before anything else, so a Glide callback or timer that runs later skips navigation.
        navigated = true;
        // Cast to boolean; the W38sService starts only when "custom_contact_list" is true.
        if ((boolean) app.getConfig("custom_contact_list", false))
            startService(new Intent(context, W38sService.class));
        // A deep link wins over the splash image: when both action and actionData are set, the
        // splash config is ignored.
        if (action != null && actionData != null) {
            switch (action) {
                case "transaction_details":
                    finish();
                    startActivity(
                            new Intent(context, TransactionDetailsActivity.class)
                                    .putExtra("id", Integer.parseInt(actionData))
                    );
                    break;
                case "deposit_details":
                    finish();
                    startActivity(
                            new Intent(context, DepositDetailsActivity.class)
                                    .putExtra("id", Integer.parseInt(actionData))
                    );
                    break;
                case "webview":
                    startActivity(
                            new Intent(context, HomeActivity.class)
                                    .putExtra("startup", true)
                                    .putExtra("webview", actionData)
                    );
                    finish();
                    break;
                case "popup_webview":
                    startActivity(
                            new Intent(context, HomeActivity.class)
                                    .putExtra("startup", true)
                                    .putExtra("popup_webview", actionData)
                    );
                    finish();
                    break;
                case "popup":
                    startActivity(
                            new Intent(context, HomeActivity.class)
                                    .putExtra("startup", true)
                                    .putExtra("popup", actionData)
                    );
                    finish();
                    break;
                // An unknown action opens HomeActivity without the action data and without the
                // clear-task flags used elsewhere.
                default:
                    finish();
                    startActivity(
                            new Intent(context, HomeActivity.class)
                                    .putExtra("startup", true)
                    );
            }
        } else if (value != null) {
            (splashLoader = new SplashImageLoader(value))
                    .setListener(new SplashCallback(this))
                    .load();
        } else {
            // Reached with no deep link and a null config, which happens after a JSON error, a
            // retry, or a reply with no successful splash_screen section.
            finish();
            startActivity(
                    new Intent(context, HomeActivity.class)
                            .putExtra("startup", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
            );
        }
    }

    /**
     * Decides whether a splash image is shown and reports the result to a SplashListener. A
     * Picasso download is started only when the URL is non-empty and not expired. The Target is
     * kept in a field because Picasso holds it only weakly.
     */
    static class SplashImageLoader {
        private final SplashConfig config;
        /**
         * Must be set before load(), which calls it without a null check.
         */
        private SplashListener     listener;
        private Target             target;

        SplashImageLoader(SplashConfig config) {
            this.config = config;
        }

        SplashImageLoader setListener(SplashListener listener) {
            this.listener = listener;
            return this;
        }

        void load() {
            // An empty URL skips straight to the next screen without touching Picasso.
            if (config.getImageUrl().isEmpty()) {
                listener.onSkip();
                return;
            }

            // Expiry is in Unix seconds, and 0 means it never expires. With expired = 1000 and now
            // = 2000 the splash is skipped; with expired = 0 it is always loaded.
            long now = System.currentTimeMillis() / 1000L;
            if (config.getExpired() != 0 && config.getExpired() < now) {
                listener.onSkip();
                return;
            }
            // The Target is assigned to the field in the same expression that hands it to Picasso,
            // so it stays reachable for the whole download.
            Picasso.get().load(config.getImageUrl())
                    .into(target = new Target() {
                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            // A failed download behaves like having no splash: SplashCallback
                            // opens HomeActivity at once.
                            listener.onSkip();
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            listener.onImageLoaded(bitmap, config.getTimeout(), config.getExpired());
                        }
                    });
        }
    }

    /**
     * Each load() call ends in onSkip (no URL, expired, or download failed) or in onImageLoaded
     * once Picasso returns a bitmap.
     */
    interface SplashListener {
        void onSkip();

        void onImageLoaded(Bitmap bitmap, int timeout, long expired);
    }

    /**
     * Filled by StartupConfigCallback from the splash_screen result. timeout is in seconds
     * (SplashCallback multiplies it by 1000), and exp is in Unix seconds, with 0 meaning no
     * expiry.
     */
    static class SplashConfig {
        private String imageUrl;
        private int   timeout;
        private long  exp;

        long getExpired() {
            return exp;
        }

        String getImageUrl() {
            return imageUrl;
        }

        int getTimeout() {
            return timeout;
        }

        void setExpired(long exp) {
            this.exp = exp;
        }

        void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        void setTimeout(int timeout) {
            this.timeout = timeout;
        }
    }

    private void showUnlockScreen() {
        String pin = app.getPin();
        // Without both auth key and token, no PIN is asked; the user goes to login.
        if (app.getAuthKey().isEmpty() || app.getAuthToken().isEmpty()) {
            openLogin();
            return;
        }
        // Server-checked PIN: every full entry goes to validate-pin and PinValidationCallback
        // decides what follows.
        if (app.useServerPin()) {
            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.GONE);
            otpLayout.setVisibility(View.VISIBLE);
            TextView title = findViewById(R.id.otp_title);
            title.setText(R.string.security_feature);
            TextView helper = findViewById(R.id.helper_text);
            helper.setText((String) app.getAppConfig("pin_helper", getString(R.string.default_pin_helper)));
            helper.setVisibility(View.VISIBLE);
            OtpView otpView = findViewById(R.id.otp_input);
            // The box count comes from the app's configured PIN length, not from a stored PIN.
            otpView.setItemCount(app.getPinLength());
            otpView.requestFocus();
            // Fires once every box is filled.
            otpView.setOtpCompletionListener(
                    otp -> validatePin(otpView, otp)
            );
            otpView.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard's done action submits once at least 4 characters are typed,
                    // even if the box count is higher. Returning false keeps the default editor
                    // handling.
                    if (otpView.getText() != null && otpView.getText().length() >= 4) {
                        validatePin(otpView, otpView.getText().toString());
                    }
                }
                return false;
            });
            MaterialButton showOtp = findViewById(R.id.show_otp);
            showOtp.setOnClickListener(
                    v -> {
                        // The button label tells the current state. When it reads "hide", masking
                        // is on, so it is turned off and the label changes to "show"; otherwise
                        // masking with a dot is turned on.
                        if (showOtp.getText().toString().equalsIgnoreCase(getString(R.string.hide))) {
                            otpView.setMaskingChar(null);
                            showOtp.setText(R.string.show);
                        } else {
                            otpView.setMaskingChar("●");
                            showOtp.setText(R.string.hide);
                        }
                    }
            );
            // Keeps the keyboard open and resizes the layout so the PIN boxes stay above it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            findViewById(R.id.exit).setOnClickListener(
                    v -> ExitActivity.exit(context)
            );
            findViewById(R.id.logout).setOnClickListener(
                    v ->
                            new AppAlertDialogBuilder(context)
                                    .setTitle(R.string.warning)
                                    .setMessage(getString(R.string.security_exit_msg))
                                    .setPositiveButton(
                                            R.string.ok, (dialog, which) -> {
                                                // The PIN screen is closed and login opens in its
                                                // place; the negative button only dismisses the
                                                // dialog.
                                                finish();
                                                startActivity(new Intent(context, LoginActivity.class));
                                            }
                                    )
                                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                    })
                                    .show()
            );
        } else if (!pin.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.GONE);
            otpLayout.setVisibility(View.VISIBLE);

            TextView error    = findViewById(R.id.error);
            OtpView  otpView  = findViewById(R.id.otp_input);

            // With one box per stored digit, the completion listener fires exactly when a
            // full-length PIN has been typed.
            otpView.setItemCount(pin.length());
            otpView.requestFocus();

            otpView.setOtpCompletionListener(
                    otp -> {
                        if (otp.equals(pin)) {
                            // The keyboard is hidden first, and the switch to loading waits 200 ms
                            // so it is out of the way before the layout changes.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null)
                                imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
                            new Handler().postDelayed(
                                    () -> {
                                        progressBar.setVisibility(View.VISIBLE);
                                        splashLayout.setVisibility(View.GONE);
                                        otpLayout.setVisibility(View.GONE);
                                        awaitLayoutThenLoad();
                                    }, 200
                            );
                        } else {
                            // A wrong PIN turns the boxes red for 500 ms, then clears them. The
                            // error view keeps the text it already has from the layout and shows
                            // it for 1500 ms with the fade animation.
                            otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                            otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.bg_otp_input_error));
                            new Handler().postDelayed(
                                    () -> {
                                        otpView.setText("");
                                        otpView.setTextColor(getResources().getColor(R.color.form));
                                        otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view_background));
                                    }, 500
                            );
                            error.setVisibility(View.VISIBLE);
                            error.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_out));
                            new Handler().postDelayed(
                                    () -> {
                                        error.clearAnimation();
                                        error.setVisibility(View.GONE);
                                    }, 1500
                            );
                        }
                    }
            );
            MaterialButton showOtp = findViewById(R.id.show_otp);
            showOtp.setOnClickListener(
                    v -> {
                        if (showOtp.getText().toString().equalsIgnoreCase(getString(R.string.hide))) {
                            otpView.setMaskingChar(null);
                            showOtp.setText(R.string.show);
                        } else {
                            otpView.setMaskingChar("●");
                            showOtp.setText(R.string.hide);
                        }
                    }
            );
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            findViewById(R.id.exit).setOnClickListener(
                    v -> ExitActivity.exit(context)
            );
            findViewById(R.id.logout).setOnClickListener(
                    v ->
                            new AppAlertDialogBuilder(context)
                                    .setTitle(R.string.warning)
                                    .setMessage(getString(R.string.security_exit_msg))
                                    .setPositiveButton(
                                            R.string.ok, (dialog, which) -> {
                                                finish();
                                                startActivity(new Intent(context, LoginActivity.class));
                                            }
                                    )
                                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                    })
                                    .show()
            );
        } else {
            // With no PIN set, loading starts straight away.
            awaitLayoutThenLoad();
        }
    }

    /**
     * Also called by StartupConfigCallback; finishing first keeps StartupActivity off the back
     * stack behind login.
     */
    final void openLogin() {
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Shows a non-cancelable dialog and sends the typed PIN with the default params to
     * validate-pin. PinValidationCallback dismisses the dialog when the reply arrives, whether it
     * succeeds or fails.
     */
    private void validatePin(OtpView otpView, String otp) {
        ProgressDialog dialog = new ProgressDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait))
                .setCancelable(false)
                .build();
        dialog.show();
        Map<String, String> params = app.getDefaultParams();
        params.put("pin", otp);
        new ApiClient(this).send(
                app.getApiUrl("validate-pin"), params, new PinValidationCallback(this, dialog, otpView)
        );
    }
}
