/*
 * Handles the coupon lookup reply for the coupon step, filling the step's adapter with the coupons
 * the server returns. Each callback first checks that the sheet it was started for is still
 * showing, so a reply that arrives after the step is closed changes nothing.
 */
package app.payment.sheets;

import adapters.CouponAdapter;

import utils.ApiClient;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CouponResponseHandler implements ApiClient.Callback {
    final CheckoutSheet owner;
    final DialogInterface dialog;
    final LinearLayout loadingLayout;
    final TextView couponHeader;
    final CouponAdapter couponAdapter;

    CouponResponseHandler(CheckoutSheet owner, DialogInterface dialog, LinearLayout loadingLayout, TextView couponHeader, CouponAdapter couponAdapter) {
        this.owner = owner;
        this.dialog = dialog;
        this.loadingLayout = loadingLayout;
        this.couponHeader = couponHeader;
        this.couponAdapter = couponAdapter;
    }

    @Override
    public void onSuccess(String response) {
        // dialog is the one passed to the sheet's show listener, so the cast to BottomSheetDialog
        // holds for this caller.
        if (((BottomSheetDialog) dialog).isShowing()) {
            try {
                JSONObject json = new JSONObject(response);
                // The loading row is hidden as soon as the body parses as JSON, before any success
                // flag is read.
                loadingLayout.setVisibility(View.GONE);

                // Coupons are read from coupon.results only when both the outer and the coupon
                // success flags are true; the header appears only when at least one coupon came
                // back.
                if (json.getBoolean("success")) {
                    if (json.has("coupon")) {
                        JSONObject coupon = json.getJSONObject("coupon");

                        if (coupon.getBoolean("success")) {
                            JSONArray results = coupon.getJSONArray("results");

                            if (results.length() > 0) {
                                couponHeader.setVisibility(View.VISIBLE);

                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject item = results.getJSONObject(i);
                                    couponAdapter.addItem(new CouponAdapter.Coupon()
                                            .setCode(item.getString("code"))
                                            .setRefId(item.getString("ref_id"))
                                            .setName(item.getString("name"))
                                            .setDescription(item.getString("description"))
                                            .setEnabled(item.getBoolean("enabled")));
                                }
                            }
                        }
                    } else if (((BottomSheetDialog) dialog).isShowing()) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                loadingLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onError(String error) {
        if (((BottomSheetDialog) dialog).isShowing()) {
            loadingLayout.setVisibility(View.GONE);
        }
    }
}
