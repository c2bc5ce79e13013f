/*
 * Turns the batched "get" reply into stored app state and then picks the next step. A successful
 * reply first clears product, main page and payment caches. It then saves account, menu, product,
 * regional, layout and payment data, builds an optional SplashConfig and calls showSplashImage. An
 * unsuccessful reply leads to verification, to login after clearing the token, or to an error
 * dialog. A network error shows a dialog with Exit, plus Retry when regional data is already held.
 */
package com.w38s;

import app.payment.sheets.AppAlertDialogBuilder;

import data.DataInitializer;

import utils.ApiClient;
import utils.Toaster;

import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

class StartupConfigCallback implements ApiClient.Callback {
    final StartupActivity activity;

    StartupConfigCallback(final StartupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(String error) {
        AppAlertDialogBuilder builder = new AppAlertDialogBuilder(activity.context);
        builder.setTitle(R.string.error);
        builder.setMessage(error);
        builder.setNegativeButton(
                R.string.exit, (dialog, which) ->
                        ExitActivity.exit(activity.context)
        );
        // Retry continues with showSplashImage(null) on already-stored data, so it is offered only
        // when regional data was saved by an earlier load.
        if (!activity.app.getRegionalData().isEmpty())
            builder.setPositiveButton(
                    R.string.retry, (dialog, which) ->
                            activity.showSplashImage(null)
            );
        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    public void onSuccess(String response) {
        // These run before the JSON is parsed, so even a failure reply or malformed JSON leaves
        // the caches empty.
        activity.app.clearProductsCache();
        activity.app.clearMainPageCache();
        activity.app.clearPaymentsCache();
        activity.app.getPrefs().edit().remove("product_info").apply();
        try {
            JSONObject responseJSON = new JSONObject(response);
            if (responseJSON.getBoolean("success")) {
                // account, main_page, products and payments are read without has() checks; if one
                // is missing, a JSONException is thrown and the catch block continues without a
                // splash.
                JSONObject accountJSON = responseJSON.getJSONObject("account")
                        .getJSONObject("results");
                activity.app.getPrefs().edit()
                        .putString("balance_str", accountJSON.getString("balance_str"))
                        .putString("user_name", accountJSON.getString("name"))
                        .putString("user_email", accountJSON.getString("email"))
                        .putString("user_phone", accountJSON.getString("phone"))
                        .apply();
                activity.app.setMainPage(
                        responseJSON.getJSONObject("main_page")
                                .getJSONArray("results")
                );
                activity.app.setProducts(
                        responseJSON.getJSONObject("products")
                                .getJSONArray("results")
                );
                // Present only when loadStartupData asked for it, which it does only while no
                // regional data is stored.
                if (responseJSON.has("regional"))
                    activity.app.setRegional(
                            responseJSON.getJSONObject("regional")
                                    .getJSONArray("results")
                    );
                if (responseJSON.has("other_menu"))
                    activity.app.getPrefs().edit()
                            .putString(
                                    "other_menu",
                                    responseJSON.getJSONObject("other_menu")
                                            .getJSONArray("results")
                                            .toString()
                            )
                            .apply();
                // The custom menu is kept only when its own success flag is true; otherwise the
                // key is removed so an earlier value is not shown.
                if (responseJSON.has("top_menu_v5") && responseJSON.getJSONObject("top_menu_v5").getBoolean("success"))
                    activity.app.getPrefs().edit()
                            .putString("custom_top_menu_v5", responseJSON.getJSONObject("top_menu_v5").getJSONObject("results").toString())
                            .apply();
                else
                    activity.app.getPrefs().edit().remove("custom_top_menu_v5").apply();
                // The older menu keys are removed on every successful load, whatever the reply
                // contains.
                activity.app.getPrefs().edit().remove("custom_top_menu_v4").apply();
                activity.app.getPrefs().edit().remove("custom_top_menu_v3").apply();
                activity.app.getPrefs().edit().remove("custom_top_menu_v2").apply();
                activity.app.getPrefs().edit().remove("custom_top_menu").apply();
                activity.app.getPrefs().edit().remove("custom_bottom_menu").apply();
                activity.app.saveStartupData(responseJSON);
                // Below API 24 (N) the layout is always "list"; from N on, the server's value is
                // used when present, falling back to "list".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (responseJSON.has("product_layout"))
                        activity.app.setProductLayout(
                                responseJSON.getJSONObject("product_layout")
                                        .getString("result")
                        );
                     else
                        activity.app.setProductLayout("list");
                } else
                    activity.app.setProductLayout("list");
                JSONObject webJSON = new JSONObject();
                JSONObject popupJSON = new JSONObject();
                DataInitializer.initialize(activity.context, webJSON, popupJSON);
                StartupActivity.SplashConfig config = null;
                // A splash config is built only when splash_screen reports success. If image_url,
                // timeout or expired is missing, the catch path runs and the data saved above
                // stays in place.
                if (responseJSON.has("splash_screen") && responseJSON.getJSONObject("splash_screen").getBoolean("success")) {
                    JSONObject resultJSON = responseJSON.getJSONObject("splash_screen").getJSONObject("results");
                    config = new StartupActivity.SplashConfig();
                    config.setImageUrl(activity.app.getFullUrl(resultJSON.getString("image_url")));
                    config.setTimeout(resultJSON.getInt("timeout"));
                    config.setExpired(resultJSON.getLong("expired"));
                }
                activity.app.setPayments(
                        responseJSON.getJSONObject("payments")
                                .getJSONArray("results")
                );
                if (responseJSON.has("payment_group"))
                    activity.app.setPaymentGroup(
                            responseJSON.getJSONObject("payment_group")
                                    .getJSONObject("results")
                    );
                // A null config means no splash: openNextScreen goes to a deep link or
                // HomeActivity.
                activity.showSplashImage(config);
            } else {
                // For an unverified account, VerificationsActivity opens on top without
                // StartupActivity being finished.
                if (responseJSON.has("error_code") && responseJSON.getString("error_code").equals("unverified")) {
                    Toaster.make(activity.context, responseJSON.getString("message"), Toast.LENGTH_SHORT, Toaster.WARNING).show();
                    activity.startActivity(new Intent(activity.context, VerificationsActivity.class));
                }
                else {
                    // A message starting with this fixed prefix clears the stored token and sends
                    // the user to login.
                    if (responseJSON.getString("message").startsWith("Token tidak benar")) {
                        activity.app.setToken("");
                        activity.openLogin();
                    }
                    else {
                        // Any other failure shows a non-cancelable dialog: Exit closes the app and
                        // OK opens login.
                        AppAlertDialogBuilder builder = new AppAlertDialogBuilder(activity.context);
                        builder.setMessage(responseJSON.getString("message"));
                        builder.setCancelable(false);
                        builder.setNegativeButton(
                                R.string.exit, (dialog, which) ->
                                        ExitActivity.exit(activity.context)
                        );
                        builder.setPositiveButton(
                                R.string.ok, (dialog, which) ->
                                        activity.openLogin()
                        );
                        builder.setTitle(R.string.error);
                        builder.show();
                    }
                }
            }
        } catch (JSONException exc) {
            // A parse error still lets startup go on, without a splash image.
            Toaster.make(activity.context, exc.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
            activity.showSplashImage(null);
        }
    }
}
