/*
 * Drives a bottom-sheet checkout for one product: showCheckout picks the step to show (quantity,
 * contact details, shipping address, coupon or the payment summary) from the fields set before it,
 * and a step that completes a choice calls reloadCheckout, which builds a fresh instance carrying
 * the chosen values and calls showCheckout again. The summary's order button turns the state into
 * request params, which go to the callback or through submit, the PIN dialog and submitOrder to
 * the order endpoint. After an accepted order, pollTransaction asks for the transaction until it
 * leaves processing or a one-second counter passes its limit, then finishTransaction hands the
 * result on. PollingStatusPanel runs a separate customer lookup inside the summary, and the
 * adapters and response handlers in this package write back into the package-private fields.
 */
package app.payment.sheets;

import models.Courier;
import models.PaymentMethod;
import models.PollingRequest;
import models.Product;
import models.ShippingAddress;
import models.VoucherConfig;

import utils.ApiClient;
import utils.DatabaseHelper;
import utils.Toaster;

import core.AppSession;

import ui.Messages;

import adapters.CouponAdapter;

import dialogs.ProgressDialog;

import keyboard.KeyboardObserver;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.R;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance shows one step in its own BottomSheetDialog; reloadCheckout dismisses it and moves
 * the chosen values into a new instance, so state set on an old instance after that point is not
 * seen by the new one.
 */
public class CheckoutSheet {
    /**
     * Created lazily by submitOrder and reused on each resubmission; finishTransaction and
     * pollTransaction close it once the order wait ends.
     */
    private ProgressDialog progressDialog;
    BottomSheetDialog sheet;
    final Activity activity;
    private final AppSession api;
    /**
     * 0 means no quantity was picked yet; every request sends 1 in that case, and showCheckout
     * asks for a quantity while it lies outside minQuantity..maxQuantity unless maxQuantity is 1
     * or less.
     */
    private int quantity;
    private Product product;
    private Drawable icon;
    private CheckoutCallback callback;
    private FavoriteListener favoriteListener;
    /**
     * Prefill text for the contact form's customer id and phone fields; they are not carried into
     * the sheet that reloadCheckout builds.
     */
    private String nameInput, extraInput;
    private boolean favorited;
    /**
     * Ticks once a second while an accepted order is checked; pollTransaction compares pollCount
     * with maxPollAttempts, so the limit counts seconds of waiting, not requests.
     */
    private Timer pollTimer;
    private int pollCount = 0;
    /**
     * A lookup result handed to the summary in place of a live lookup: a JSONArray of key-value
     * pairs or a string, as set by startPpobCheckout.
     */
    private Object extra;
    /**
     * Set by the coupon step; its code and ref id go into the order params and its code onto the
     * summary's coupon button.
     */
    private CouponAdapter.Coupon appliedCoupon;
    private Drawable endIcon;
    private String customerId = "", phone = "";
    private VoucherConfig voucherConfig;
    private final int maxPollAttempts = 10;
    private BroadcastReceiver tokenReceiver;
    /**
     * Set by the coupon button so the next showCheckout opens the coupon step; showCheckout clears
     * it first, so the call after that returns to the summary.
     */
    private boolean showVoucherOnOpen = false;
    /**
     * Package-private because AddressAdapter, CourierAdapter and PaymentMethodAdapter write these
     * directly.
     */
    ShippingAddress shippingAddress;
    Courier courier;
    String paymentMethod;
    /**
     * The courier or payment method dialog currently shown, kept so the adapter rows can dismiss
     * it.
     */
    AlertDialog activeDialog;
    /**
     * When true, showCheckout goes past the contact form even if a required phone or customer id
     * is missing.
     */
    private boolean skipContactForm = false;

    /**
     * With a callback set, onSubmit receives the built params in place of direct submission,
     * onError replaces the message box, onOrderResult replaces opening the details screen, and the
     * name and extra picks run from the contact fields' end icons.
     */
    public interface CheckoutCallback {
        void onSubmit(CheckoutSheet sheetInstance, Map<String, String> params);
        void onOrderResult(int trxId, String data);
        void onError(String message);
        void onNamePick(TextInputEditText field);
        void onExtraPick(TextInputEditText field);
    }

    public interface FavoriteListener {
        void onFavoriteChanged(int voucherId, boolean isFavorite);
    }

    /**
     * Quantity starts at 0; setProduct must be called before showCheckout, which reads both the
     * product and the voucher config it loads.
     */
    public CheckoutSheet(Activity activity) {
        sheet = new BottomSheetDialog(activity);
        this.activity = activity;
        this.api = AppSession.getInstance(activity);
        this.quantity = 0;
    }

    public void setProduct(Product product) {
        this.product = product;
        // The voucher config keyed by product code decides which contact fields are required,
        // their labels and how phone and customer id are cleaned.
        this.voucherConfig = api.loadVoucherConfig(product.code());
    }

    private void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setCustomerId(String customerId) {
        this.customerId = (customerId == null) ? "" : customerId;
    }

    public void setPhone(String phone) {
        // Non-digits are stripped only from strings of three or more characters, e.g. "08-12"
        // becomes "0812" while "+1" is kept; null is stored as an empty string, so later isEmpty
        // checks never meet null.
        if (phone != null && phone.length() >= 3) {
            phone = phone.replaceAll("\\D", "");
        }

        this.phone = (phone == null) ? "" : phone;
    }

    private void setShippingAddress(ShippingAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public void setFavoriteListener(FavoriteListener favoriteListener) {
        this.favoriteListener = favoriteListener;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public void setExtraInput(String extraInput) {
        this.extraInput = extraInput;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    private void setCourier(Courier courier) {
        this.courier = courier;
    }

    public void setCallback(CheckoutCallback callback) {
        this.callback = callback;
    }

    /**
     * Picks this instance's step from current state and then shows the sheet; a product with an
     * external checkout URL skips the sheet entirely.
     */
    public void showCheckout() {
        if (product.checkoutUrl() != null && !product.checkoutUrl().isEmpty()) {
            // Appends voucher_id, the URL-encoded phone and customer_id, joined with "&" when the
            // URL already has a query and "?" otherwise, then returns before the sheet is shown.
            api.openUrl(product.checkoutUrl() + (product.checkoutUrl().contains("?") ? "&" : "?") + "voucher_id=" + product.voucherId() + "&phone=" + ((phone == null) ? "" : Uri.encode(phone)) + "&customer_id=" + ((customerId == null) ? "" : Uri.encode(customerId)));
            return;
        }

        try (SQLiteOpenHelper dbHelper = new DatabaseHelper(activity)) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // The branches run in order: the coupon step if requested, an empty-address prompt for
            // non-zero kinds, then either the quantity prompt or the contact, address or summary
            // step.
            if (showVoucherOnOpen) {
                showVoucherOnOpen = false;
                showCouponSheet();
            } else if (product.kind() != 0 && DatabaseUtils.queryNumEntries(db, "shipping_address") == 0) {
                showAddressPrompt();
            } else if ((product.minQuantity() <= quantity && quantity <= product.maxQuantity()) || product.maxQuantity() <= 1) {
                // For kind 0 only, the contact form opens when the config needs a phone and none
                // is set, or has an extra label and the customer id is empty, unless
                // setContactSkipped(true) was called.
                if (((phone.isEmpty() && voucherConfig.needsPhone()) || (voucherConfig.extraLabel() != null && customerId.isEmpty())) && product.kind() == 0 && !skipContactForm) {
                    showContactForm();
                } else if (product.kind() != 0 && shippingAddress == null) {
                    showAddressList();
                } else {
                    showPaymentSheet();
                }
            } else {
                showQuantityInput();
            }
        }

        // Every branch above only sets content and listeners, so this single show opens whichever
        // step was chosen and fires its show listener.
        sheet.show();
    }

    public void dismissSheet() {
        if (sheet != null && sheet.isShowing()) {
            sheet.dismiss();
        }
    }

    /**
     * Builds the summary step: product header, optional favorite toggle and info page, shipping
     * block or customer lookup, price, payment method and the order and coupon buttons.
     */
    private void showPaymentSheet() {
        // Normalized here rather than in setPhone, so the phone shown and later sent follows the
        // config of the product being paid.
        if (voucherConfig.normalizesPhone()) phone = api.formatPhone(phone);

        View view = View.inflate(activity, R.layout.dialog_sheet_checkout, null);
        ((TextView) view.findViewById(R.id.text_title)).setText(R.string.title_checkout);
        view.findViewById(R.id.image_exit).setOnClickListener(v -> sheet.dismiss());

        if (favoriteListener != null) {
            ImageButton imageFavorite = view.findViewById(R.id.image_favorite);

            try (SQLiteOpenHelper dbHelper = new DatabaseHelper(activity)) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // The favorite state is read once per summary from the favorites table by voucher
                // id; the click handler then flips the field and writes the table to match.
                favorited = DatabaseUtils.queryNumEntries(db, "favorites", "voucher_id=" + product.voucherId(), null) != 0;
            }

            if (favorited) {
                imageFavorite.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
            }

            imageFavorite.setVisibility(View.VISIBLE);
            // Deletes or inserts the favorites row for this voucher, swaps the star icon, shows a
            // toast, then reports the new state to the listener.
            imageFavorite.setOnClickListener(v -> {
                if (favorited) {
                    favorited = false;

                    try (SQLiteOpenHelper dbHelper = new DatabaseHelper(activity)) {
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        db.delete("favorites", "voucher_id=" + product.voucherId(), null);
                    }

                    imageFavorite.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_border));
                    Toaster.make(activity, activity.getString(R.string.toast_unfavorited), Toast.LENGTH_SHORT, Toaster.DEFAULT_STYLE).show();
                } else {
                    favorited = true;
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("product_id", product.code());
                    contentValues.put("provider_id", product.providerId());
                    contentValues.put("voucher_id", product.voucherId());

                    try (SQLiteOpenHelper dbHelper = new DatabaseHelper(activity)) {
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        db.insert("favorites", null, contentValues);
                    }

                    imageFavorite.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
                    Toaster.make(activity, activity.getString(R.string.toast_favorited), Toast.LENGTH_SHORT, Toaster.DEFAULT_STYLE).show();
                }

                favoriteListener.onFavoriteChanged(product.voucherId(), favorited);
            });
        }

        ImageView imageIcon = view.findViewById(R.id.image_icon);

        if (icon != null) {
            imageIcon.setImageDrawable(icon);
        } else {
            imageIcon.setVisibility(View.GONE);
        }

        TextView textCheckout = view.findViewById(R.id.text_checkout);
        TextView textProductName = view.findViewById(R.id.text_product_name);
        TextView textDescription = view.findViewById(R.id.text_description);
        TextView textPrice = view.findViewById(R.id.text_price);
        TextView textCustomerId = view.findViewById(R.id.customer_id);
        TextView textPhone = view.findViewById(R.id.phone);

        textCheckout.setText(voucherConfig.title());
        ((TextView) view.findViewById(R.id.text_label_phone)).setText(voucherConfig.phoneLabel());
        textProductName.setText(product.title());
        ((TextView) view.findViewById(R.id.text_label_customer_id)).setText(voucherConfig.nameLabel());
        textDescription.setText(product.subtitle());

        // When the session has page content for this product it is shown in a WebView; a link
        // tapped there closes the sheet and opens through the session instead of navigating inside
        // the view.
        String pageContent = api.getPageUrl(product.code(), product.voucherId());

        if (pageContent != null && !pageContent.isEmpty()) {
            WebView webPage = view.findViewById(R.id.web_page);
            webPage.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    sheet.dismiss();
                    api.openUrl(url);
                    return true;
                }
            });
            api.loadHtml(activity, webPage, pageContent, null);
            view.findViewById(R.id.container_page).setVisibility(View.VISIBLE);
        }

        // A set shipping address implies a chosen courier: courier is read without a null check,
        // and its payment amount text replaces the product price as the total.
        if (shippingAddress != null) {
            ((TextView) view.findViewById(R.id.text_shipping_name)).setText(shippingAddress.name());
            ((TextView) view.findViewById(R.id.text_shipping_phone)).setText(shippingAddress.phone());
            ((TextView) view.findViewById(R.id.text_shipping_address)).setText(shippingAddress.address() + " " + shippingAddress.city() + " - " + shippingAddress.province() + " " + shippingAddress.postalCode());
            ((TextView) view.findViewById(R.id.text_courier_name)).setText(courier.name());
            ((TextView) view.findViewById(R.id.text_courier_eta)).setText(courier.eta());
            ((TextView) view.findViewById(R.id.text_shipping_price)).setText(courier.costText().substring(5));
            ((TextView) view.findViewById(R.id.text_total)).setText(courier.paymentAmountText());
        } else {
            view.findViewById(R.id.container_shipping_address).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.text_total)).setText(product.priceLabel());
        }

        PollingStatusPanel pollingStatusPanel = null;
        PollingRequest pollingRequest = null;

        // Only kind 0 shows the customer id and phone rows and can run a live lookup; at most one
        // PollingStatusPanel is created, because each later branch checks that none exists yet.
        if (product.kind() == 0) {
            pollingRequest = api.findPollingRequest(product.providerId(), product.voucherId());

            // A preset extra shows that result without contacting the server.
            if (extra != null) {
                pollingStatusPanel = new PollingStatusPanel(activity, view, pollingRequest);
                pollingStatusPanel.showResult(extra);
            } else if (pollingRequest != null) {
                pollingStatusPanel = new PollingStatusPanel(activity, view, pollingRequest);
                pollingStatusPanel.start(customerId, phone);
            } else {
                // Otherwise a customer_id lookup with an empty id is built; below, the product's
                // contact id reference fills the id and starts it, and the phone reference is used
                // only when that did not happen.
                pollingRequest = new PollingRequest();
                pollingRequest.setProviderId(product.providerId());
                pollingRequest.setVoucherId(product.voucherId());
                pollingRequest.setId("");
                pollingRequest.setType("customer_id");
            }

            if (voucherConfig.extraLabel() != null) {
                textCustomerId.setText(customerId);
                ((TextView) view.findViewById(R.id.text_label_extra)).setText(voucherConfig.extraLabel());

                if (pollingStatusPanel == null && pollingRequest != null && product.contactIdRef() != null) {
                    pollingRequest.setId(product.contactIdRef());
                    pollingStatusPanel = new PollingStatusPanel(activity, view, pollingRequest);
                    pollingStatusPanel.start(customerId, phone);
                }
            } else {
                ((LinearLayout) textCustomerId.getParent().getParent()).setVisibility(View.GONE);
            }

            if (voucherConfig.needsPhone()) {
                textPhone.setText(phone);

                if (pollingStatusPanel == null && pollingRequest != null && product.contactPhoneRef() != null) {
                    pollingRequest.setId(product.contactPhoneRef());
                    pollingStatusPanel = new PollingStatusPanel(activity, view, pollingRequest);
                    pollingStatusPanel.start(customerId, phone);
                }
            } else {
                ((LinearLayout) textPhone.getParent().getParent()).setVisibility(View.GONE);
            }
        } else {
            ((LinearLayout) textCustomerId.getParent().getParent()).setVisibility(View.GONE);
            ((LinearLayout) textPhone.getParent().getParent()).setVisibility(View.GONE);
        }

        // With quantity above 1 the line shows unit price, count and total, e.g. price 5000 and
        // quantity 3 give formatPrice(5000) + " x 3 = " + formatPrice(15000); otherwise the
        // product's own price label is used.
        if (quantity > 1) {
            textPrice.setText(api.formatPrice(product.price()) + " x " + quantity + " = " + api.formatPrice(product.price() * quantity));
        } else {
            textPrice.setText(product.priceLabel());
        }

        ArrayList<PaymentMethod> paymentMethods = api.getPaymentMethods();

        // With no methods from the session the order is paid by "balance" and the method label is
        // hidden.
        if (paymentMethods.isEmpty()) {
            paymentMethod = "balance";
            view.findViewById(R.id.text_payment_method).setVisibility(View.GONE);
        } else {
            // Maps ids to names and names to ids
            Map<String, String> paymentMap = new HashMap<>();
            ArrayList<String> paymentAvailable = new ArrayList<>();

            for (int i = 0; i < paymentMethods.size(); i++) {
                PaymentMethod paymentMethod = paymentMethods.get(i);
                paymentMap.put(paymentMethod.id(), paymentMethod.name());
                paymentMap.put(paymentMethod.name(), paymentMethod.id());

                if (paymentMethod.enabled()) {
                    paymentAvailable.add(paymentMethod.name());
                }
            }

            // "balance" is the default id, and its display name is looked up through the two-way
            // map built above.
            paymentMethod = "balance";
            TextView textPaymentMethod = view.findViewById(R.id.text_payment_method);
            textPaymentMethod.setText(paymentMap.get("balance"));

            // The picker opens only when some enabled method other than balance exists; a list
            // whose single enabled entry is the balance name keeps the label hidden and gives the
            // button no listener.
            if (paymentAvailable.size() == 1 && paymentAvailable.get(0).equals(paymentMap.get("balance"))) {
                view.findViewById(R.id.text_payment_method).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.button_payment).setOnClickListener(v -> {
                    showPaymentMethods(paymentMethods, textPaymentMethod);
                });
            }
        }

        MaterialCheckBox checkShare = view.findViewById(R.id.check_share);
        TextInputEditText inputPrice = view.findViewById(R.id.input_price);
        TextInputLayout layoutPrice = (TextInputLayout) inputPrice.getParent().getParent();
        MaterialButton buttonOrder = view.findViewById(R.id.button_order);
        // By precedence the contact check is ORed with kind != 0, so shipped products start
        // enabled, while kind 0 needs a phone when the config asks for one and a customer id when
        // it has an extra label.
        buttonOrder.setEnabled((!phone.isEmpty() || !voucherConfig.needsPhone()) && ((voucherConfig.extraLabel() == null || !customerId.isEmpty())) || product.kind() != 0);

        // The first matching code or subtitle prefix sets the button text; with no match the
        // layout's own text stays.
        if (product.code().startsWith("rental") || product.code().startsWith("sewa")) {
            buttonOrder.setText(R.string.order_button_rental);
        } else if (product.code().startsWith("donasi")) {
            buttonOrder.setText(R.string.donate);
        } else if (product.subtitle().toLowerCase().startsWith("cek")) {
            buttonOrder.setText(R.string.ppob_cek_button);
        } else if (product.subtitle().toLowerCase().startsWith("bayar")) {
            buttonOrder.setText(R.string.ppob_bayar_button);
        }

        // With the share box ticked, the price field's text becomes the sms_notification param and
        // must be at least 8 characters long; unticked, the order goes out with an empty value.
        buttonOrder.setOnClickListener(v -> {
            if (checkShare.isChecked()) {
                if (inputPrice.getText() != null) {
                    if (inputPrice.getText().toString().length() < 8) {
                        layoutPrice.setError(activity.getString(R.string.error_price_invalid));
                        layoutPrice.setErrorEnabled(true);
                    } else {
                        buildOrderParams(product.voucherId(), inputPrice.getText().toString());
                    }
                } else {
                    layoutPrice.setError(activity.getString(R.string.error_price_invalid));
                    layoutPrice.setErrorEnabled(true);
                }
            } else {
                buildOrderParams(product.voucherId(), "");
            }
        });

        // The coupon step: showCheckout opens it once, and closing it rebuilds this view.
        MaterialButton buttonCoupon = view.findViewById(R.id.button_coupon);
        if (appliedCoupon != null) {
            buttonCoupon.setText(appliedCoupon.getCode());
        }
        buttonCoupon.setOnClickListener(v -> {
            // Closed first so showing the coupon step runs its show listener.
            sheet.dismiss();
            // The flag makes showCheckout open the coupon step on this same instance, so the
            // applied coupon survives; the coupon step's dismiss listener then calls showCheckout
            // again for the summary.
            showVoucherOnOpen = true;
            showCheckout();
        });

        // Any status other than 1 overrides the text and enabled state set above, so this check
        // must stay after them.
        if (product.status() != 1) {
            buttonOrder.setText(activity.getString(R.string.product_empty));
            buttonOrder.setEnabled(false);
        }

        sheet.setContentView(view);
        // The peek height is set from the laid-out content once the sheet is showing, so the whole
        // step is visible without dragging; every step in this class sets the same listener.
        sheet.setOnShowListener(dialog -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }
        });
    }

    /**
     * Asks for the customer id, shown only when the config has an extra label, and the phone,
     * shown only when the config needs it; a valid entry stores both and rebuilds the checkout.
     */
    private void showContactForm() {
        View view = View.inflate(activity, R.layout.dialog_sheet_contact, null);
        TextInputEditText inputCustomerId = view.findViewById(R.id.customer_id);
        TextInputLayout layoutCustomerId = (TextInputLayout) inputCustomerId.getParent().getParent();

        if (voucherConfig.extraLabel() != null) {
            layoutCustomerId.setHint(voucherConfig.extraLabel());
            layoutCustomerId.setVisibility(View.VISIBLE);

            if (endIcon != null) {
                layoutCustomerId.setEndIconDrawable(endIcon);
            }

            layoutCustomerId.setEndIconTintList(AppCompatResources.getColorStateList(activity, R.color.pillVariantBg));
            inputCustomerId.requestFocus();
        }

        TextInputEditText inputPhone = view.findViewById(R.id.phone);
        TextInputLayout layoutPhone = (TextInputLayout) inputPhone.getParent().getParent();

        // Focus goes to the phone only when the customer id field did not take it; without a phone
        // field the customer id's keyboard action becomes Done so the same validation runs from
        // it.
        if (voucherConfig.needsPhone()) {
            if (!inputCustomerId.isFocused()) {
                inputPhone.requestFocus();
            }
        } else {
            layoutPhone.setVisibility(View.GONE);

            if (voucherConfig.extraLabel() != null) {
                inputCustomerId.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }

        // The end icons hand the field itself to the callback, which can fill it in.
        if (callback != null) {
            layoutCustomerId.setEndIconOnClickListener(v -> callback.onNamePick(inputCustomerId));
            layoutPhone.setEndIconOnClickListener(v -> callback.onExtraPick(inputPhone));
        }

        if (nameInput != null) {
            inputCustomerId.setText(nameInput);
            inputCustomerId.setSelection(nameInput.length());
        }

        if (extraInput != null) {
            inputPhone.setText(extraInput);
            inputPhone.setSelection(extraInput.length());
        }

        // The Done action and the save button run the same checks in the same order, customer id
        // first, then phone, so only the first missing field is flagged at a time.
        TextView.OnEditorActionListener onDone = (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Editable editableCustomerId = inputCustomerId.getText();
                Editable editablePhone = inputPhone.getText();

                if (voucherConfig.extraLabel() != null && (editableCustomerId == null || editableCustomerId.length() == 0)) {
                    layoutCustomerId.setError(activity.getString(R.string.field_incomplete).replace("{FIELD}", voucherConfig.extraLabel()));
                } else if (voucherConfig.needsPhone() && (editablePhone == null || editablePhone.length() == 0)) {
                    layoutPhone.setError(activity.getString(R.string.field_incomplete).replace("{FIELD}", activity.getString(R.string.phone_label)));
                    layoutPhone.setErrorEnabled(true);
                } else {
                    // phone is replaced only when the config needs it, while the customer id is
                    // taken from its field whether or not that field is shown.
                    if (voucherConfig.needsPhone()) {
                        phone = editablePhone != null ? editablePhone.toString() : "";
                    }

                    if (editableCustomerId != null) {
                        customerId = editableCustomerId.toString();
                    }

                    // The new instance gets these values, so its showCheckout finds the contact
                    // details complete and moves on.
                    reloadCheckout();
                }
            }

            // Returning false leaves the keyboard's own handling of the action in place.
            return false;
        };
        inputPhone.setOnEditorActionListener(onDone);
        inputCustomerId.setOnEditorActionListener(onDone);

        FloatingActionButton fab = view.findViewById(R.id.fab_save);
        fab.setColorFilter(Color.WHITE);

        // The save button is hidden while the keyboard is up, so the keyboard's Done action is the
        // way to submit then.
        KeyboardObserver.observe(activity, keyboardVisible -> {
            if (keyboardVisible) {
                fab.setVisibility(View.GONE);
            } else {
                fab.setVisibility(View.VISIBLE);
            }
        });

        fab.setOnClickListener(v -> {
            Editable editableCustomerId = inputCustomerId.getText();
            Editable editablePhone = inputPhone.getText();

            if (voucherConfig.extraLabel() != null && (editableCustomerId == null || editableCustomerId.length() == 0)) {
                layoutCustomerId.setError(activity.getString(R.string.field_incomplete).replace("{FIELD}", voucherConfig.extraLabel()));
            } else if (voucherConfig.needsPhone() && (editablePhone == null || editablePhone.length() == 0)) {
                layoutPhone.setError(activity.getString(R.string.field_incomplete).replace("{FIELD}", activity.getString(R.string.phone_label)));
                layoutPhone.setErrorEnabled(true);
            } else {
                if (voucherConfig.needsPhone()) {
                    phone = editablePhone != null ? editablePhone.toString() : "";
                }

                if (editableCustomerId != null) {
                    customerId = editableCustomerId.toString();
                }

                reloadCheckout();
            }
        });

        sheet.setContentView(view);
        sheet.setOnShowListener(dialog -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

            // The soft input mode keeps the keyboard shown and resizes the window so the fields
            // stay above it.
            if (bottomSheetDialog.getWindow() != null) {
                bottomSheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }
        });
    }

    /**
     * Shows the PIN dialog; a cancel drops the order, while an entered PIN is added as "pin" and
     * submit runs again, which now passes straight to submitOrder.
     */
    private void requestPin(Map<String, String> params) {
        PinDialog pinDialog = new PinDialog(activity);
        pinDialog.setListener(new PinDialog.Listener() {
            @Override
            public void onCancel(PinDialog pinDialog) {
                pinDialog.dismiss();
            }

            @Override
            public void onPinEntered(PinDialog pinDialog, String pin) {
                pinDialog.dismiss();
                params.put("pin", pin);
                submit(params);
            }
        }).show();
    }

    /**
     * Errors go to the callback when one is set, otherwise to a message box on the activity.
     */
    private void showError(String message) {
        if (callback == null) {
            Messages.show(activity, message, false);
        } else {
            callback.onError(message);
        }
    }

    /**
     * A repeat-order message leads to one confirmation at most: the added "confirm" key makes a
     * second such reply fall through to the normal error path.
     */
    private void handleOrderError(Map<String, String> params, String message) {
        // The server reports a repeated order; let the user confirm it
        if (message.toLowerCase().contains("sudah pernah dilakukan pada") && !params.containsKey("confirm")) {
            // The negative button only closes the dialog; nothing is resubmitted.
            new AppAlertDialogBuilder(activity).setCancelable(false).setTitle(R.string.error_alert_title).setMessage(message).setNegativeButton(R.string.button_negative, (dialog, which) -> {

            }).setPositiveButton(R.string.error_alert_proceed, (dialog, which) -> {
                params.put("confirm", "1");
                submitOrder(params);
            }).show();
        } else if (callback == null) {
            Messages.show(activity, message, false);
        } else {
            callback.onError(message);
        }
    }

    /**
     * Public so a callback given the params through onSubmit can send them; the PIN is asked for
     * only when the session requires one and the params hold none yet.
     */
    public void submit(Map<String, String> params) {
        if (api.requiresPin() && !params.containsKey("pin")) {
            requestPin(params);
        } else {
            submitOrder(params);
        }
    }

    /**
     * Asks for a quantity within the product's min and max; an accepted value is stored and the
     * checkout rebuilt with it.
     */
    private void showQuantityInput() {
        View view = View.inflate(activity, R.layout.dialog_sheet_quantity, null);
        TextInputEditText input = view.findViewById(R.id.input_quantity);
        input.setText(String.valueOf(product.minQuantity()));
        // The field holds String.valueOf(minQuantity), at least one character long, so cursor
        // position 1 is always in range; for a one-digit minimum it lands at the end.
        input.setSelection(1);

        TextInputLayout layout = (TextInputLayout) input.getParent().getParent();
        String errorText = activity.getString(R.string.error_quantity_invalid).replace("{MIN}", String.valueOf(product.minQuantity())).replace("{MAX}", String.valueOf(product.maxQuantity()));

        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Editable editable = input.getText();

                if (editable != null && editable.length() != 0) {
                    int quantity = Integer.parseInt(editable.toString());

                    // Both ends are inclusive: with min 1 and max 5, 5 is accepted and 6 shows the
                    // error built from those limits.
                    if (quantity < product.minQuantity() || quantity > product.maxQuantity()) {
                        layout.setError(errorText);
                        layout.setErrorEnabled(true);
                    } else {
                        this.quantity = quantity;
                        reloadCheckout();
                    }
                } else {
                    layout.setError(errorText);
                    layout.setErrorEnabled(true);
                }
            }

            return false;
        });

        FloatingActionButton fab = view.findViewById(R.id.fab_save);
        fab.setColorFilter(Color.WHITE);

        KeyboardObserver.observe(activity, keyboardVisible -> {
            if (keyboardVisible) {
                fab.setVisibility(View.GONE);
            } else {
                fab.setVisibility(View.VISIBLE);
            }
        });

        // The save button repeats the Done handler's checks so either path accepts the same
        // values.
        fab.setOnClickListener(v -> {
            Editable editable = input.getText();

            if (editable != null && editable.length() != 0) {
                int quantity = Integer.parseInt(editable.toString());

                if (quantity < product.minQuantity() || quantity > product.maxQuantity()) {
                    layout.setError(errorText);
                    layout.setErrorEnabled(true);
                } else {
                    this.quantity = quantity;
                    reloadCheckout();
                }
            } else {
                layout.setError(errorText);
                layout.setErrorEnabled(true);
            }
        });

        sheet.setContentView(view);
        sheet.setOnShowListener(dialog -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

            if (bottomSheetDialog.getWindow() != null) {
                bottomSheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }
        });
    }

    /**
     * Shows the coupon step: the code field, the list the server returns for this order and the
     * apply button; each way out dismisses the sheet, and the dismiss listener returns to the
     * summary.
     */
    private void showCouponSheet() {
        View view = View.inflate(activity, R.layout.dialog_sheet_coupon, null);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left);

        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(Color.BLACK);
        }

        EditText editCoupon = view.findViewById(R.id.edit_coupon);

        if (appliedCoupon != null) {
            editCoupon.setText(appliedCoupon.getCode());
        }

        MaterialButton buttonCoupon = view.findViewById(R.id.button_submit);
        TextView textCoupon = view.findViewById(R.id.text_title);
        LinearLayout linearProgress = view.findViewById(R.id.linear_progress);
        RecyclerView recyclerCoupon = view.findViewById(R.id.recycler_view);
        recyclerCoupon.setLayoutManager(new LinearLayoutManager(activity));
        recyclerCoupon.setItemAnimator(new DefaultItemAnimator());
        CouponAdapter couponAdapter = new CouponAdapter();
        recyclerCoupon.setAdapter(couponAdapter);

        sheet.setCancelable(true);
        sheet.setContentView(view);
        // The listener clears itself first, so later dismisses of this sheet do not call
        // showCheckout again.
        sheet.setOnDismissListener(dialog -> {
            sheet.setOnDismissListener(null);
            showCheckout();
        });

        // Listeners and the coupon request are set up only once the sheet is showing;
        // CouponResponseHandler later checks that it still is.
        sheet.setOnShowListener(dialog -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }

            toolbar.setNavigationOnClickListener(v -> sheet.dismiss());

            // Picking a listed coupon keeps its server ref id, which buildOrderParams sends along
            // with the code.
            couponAdapter.setOnItemClick(position -> {
                appliedCoupon = couponAdapter.getItem(position);
                sheet.dismiss();
            });

            buttonCoupon.setOnClickListener(v -> {
                String coupon = editCoupon.getText().toString();

                if (!coupon.isEmpty()) {
                    // A typed code matching the applied coupon keeps that coupon, so a listed
                    // coupon's ref id survives; a new code becomes a coupon with an empty ref id,
                    // and an empty field removes the coupon.
                    if (appliedCoupon == null || !appliedCoupon.getCode().equals(coupon)) {
                        appliedCoupon = new CouponAdapter.Coupon()
                                .setCode(editCoupon.getText().toString())
                                .setRefId("")
                                .setName("")
                                .setDescription("")
                                .setEnabled(true);
                    }
                } else {
                    appliedCoupon = null;
                }

                sheet.dismiss();
            });

            // The request carries the current order state; quantity 0 is sent as 1 and a missing
            // courier or payment method as an empty string.
            Map<String, String> params = api.getDefaultParams();
            params.put("requests[coupon][product]", String.valueOf(product.code()));
            params.put("requests[coupon][provider_id]", String.valueOf(product.providerId()));
            params.put("requests[coupon][voucher_id]", String.valueOf(product.voucherId()));
            params.put("requests[coupon][phone_number]", phone == null ? "" : phone);
            params.put("requests[coupon][customer_id]", customerId != null && !customerId.isEmpty() ? customerId : "");
            params.put("requests[coupon][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));
            params.put("requests[coupon][courier]", courier != null ? courier.id() : "");
            params.put("requests[coupon][payment]", paymentMethod != null ? paymentMethod : "");
            ApiClient client = new ApiClient(activity);
            client.send(api.getApiUrl("get"), params, new CouponResponseHandler(this, dialog, linearProgress, textCoupon, couponAdapter));
        });
    }

    /**
     * Shown when no shipping address is saved; the add button closes the sheet and opens the
     * address screen with "add" set to true.
     */
    private void showAddressPrompt() {
        View view = View.inflate(activity, R.layout.dialog_sheet_address, null);
        view.findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
        view.findViewById(R.id.recycler_view).setVisibility(View.GONE);

        view.findViewById(R.id.button_close).setOnClickListener(v -> sheet.dismiss());
        view.findViewById(R.id.button_submit).setOnClickListener(v -> {
            sheet.dismiss();
            activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
        });

        sheet.setContentView(view);
        sheet.setOnShowListener(dialog -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }
        });
    }

    /**
     * Loads every saved address, newest id first, into AddressAdapter; tapping one leads to the
     * shipping cost request.
     */
    private void showAddressList() {
        View view = View.inflate(activity, R.layout.dialog_sheet_address, null);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        ArrayList<ShippingAddress> addresses = new ArrayList<>();

        try (SQLiteOpenHelper dbHelper = new DatabaseHelper(activity)) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "select * from shipping_address order by id desc";
            Cursor cursor = db.rawQuery(query, null);
            int size = cursor.getCount();
            cursor.moveToFirst();

            // The loop runs getCount times after moveToFirst, stepping once per row, so an empty
            // table adds nothing.
            for (int i = 0; i < size; i++) {
                ShippingAddress address = new ShippingAddress();
                address.setId(cursor.getInt(cursor.getColumnIndex("id")));
                address.setName(cursor.getString(cursor.getColumnIndex("name")));
                address.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                address.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
                address.setProvince(cursor.getString(cursor.getColumnIndex("province")));
                address.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
                address.setCity(cursor.getString(cursor.getColumnIndex("city")));
                address.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
                address.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                addresses.add(address);
                cursor.moveToNext();
            }

            cursor.close();
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        AddressAdapter addressAdapter = new AddressAdapter(this, addresses);
        recyclerView.setAdapter(addressAdapter);

        view.findViewById(R.id.button_close).setOnClickListener(v -> sheet.dismiss());
        view.findViewById(R.id.button_submit).setOnClickListener(v -> {
            sheet.dismiss();
            activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
        });

        sheet.setContentView(view);
        sheet.setOnShowListener(dialog -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }
        });
    }

    /**
     * Requires shippingAddress to be set, as AddressAdapter does before calling; a successful
     * reply opens the courier list and any failure goes to showError.
     */
    final void requestShippingCosts() {
        // This local dialog shadows the field, so finishTransaction never closes it; the callbacks
        // below dismiss it themselves.
        ProgressDialog progressDialog = new ProgressDialog.ProgressDialogBuilder(activity).setMessage(activity.getString(R.string.progress_loading)).setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = api.getDefaultParams();
        params.put("requests[shipping_costs][voucher_id]", String.valueOf(product.voucherId()));
        params.put("requests[shipping_costs][province_id]", String.valueOf(shippingAddress.provinceId()));
        params.put("requests[shipping_costs][city_id]", String.valueOf(shippingAddress.cityId()));
        params.put("requests[shipping_costs][postal_code]", shippingAddress.postalCode());
        params.put("requests[shipping_costs][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));
        ApiClient apiClient = new ApiClient(activity);
        apiClient.send(api.getApiUrl("get"), params, new ApiClient.Callback() {
            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                showError(error);
            }

            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);

                    // Success is read at two levels: the outer reply, then shipping_costs, whose
                    // results array holds the couriers; each failing level shows its own message.
                    if (json.getBoolean("success")) {
                        JSONObject shippingCosts = json.getJSONObject("shipping_costs");

                        if (shippingCosts.getBoolean("success")) {
                            showCourierList(shippingCosts.getJSONArray("results"));
                        } else {
                            showError(shippingCosts.getString("message"));
                        }
                    } else {
                        showError(json.getString("message"));
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Opens a fresh checkout for the product named in an inquiry reply, passing the lookup result
     * as extra so its summary shows that result without a new lookup.
     */
    private void startPpobCheckout(JSONObject json, Product product) throws JSONException {
        CheckoutSheet sheet = new CheckoutSheet(activity);
        sheet.setProduct(product);

        // billing_details, when present, wins over sn; an empty array or an empty sn string passes
        // null, so the new summary acts as if no result were given.
        if (json.has("billing_details")) {
            sheet.setExtra(json.getJSONArray("billing_details").length() > 0 ? json.getJSONArray("billing_details") : null);
        } else {
            sheet.setExtra(!json.getString("sn").isEmpty() ? json.getString("sn") : null);
        }

        sheet.setPhone(phone);

        if (customerId != null) {
            sheet.setCustomerId(customerId);
        }

        if (callback != null) {
            sheet.setCallback(callback);
        }

        sheet.showCheckout();
    }

    /**
     * Asks for the transaction's state and asks again as soon as each in-process reply arrives,
     * with no delay between requests; the one-second counter from submitOrder bounds how long this
     * goes on.
     */
    private void pollTransaction(ApiClient apiClient, int trxId) {
        api.checkTransaction(apiClient, trxId, new ApiClient.Callback() {
            @Override
            public void onError(String error) {
                finishTransaction(trxId, null);
            }

            @Override
            public void onSuccess(String response) {
                // A counter at 0 ends the wait at once with no data.
                if (pollCount == 0) {
                    finishTransaction(trxId, null);
                } else {
                    try {
                        JSONObject json = new JSONObject(response).getJSONObject("transaction_details");

                        if (json.getBoolean("success")) {
                            JSONObject results = json.getJSONObject("results");

                            // Only inquiry replies can lead anywhere but finishTransaction: to a
                            // new checkout for the product found, or to the choice sheet when
                            // product_choices has items.
                            if ((results.has("is_inquiry_product") && results.getBoolean("is_inquiry_product")) || (results.has("is_ppob_cek") && results.getBoolean("is_ppob_cek"))) {
                                if (results.has("ppob_product")) {
                                    progressDialog.dismiss();
                                    pollTimer.cancel();
                                    // The progress dialog and timer are closed here since
                                    // finishTransaction is not called on this path.
                                    startPpobCheckout(results, Product.from(activity, results.getJSONObject("ppob_product")));
                                    return;
                                }

                                // On the choice sheet path the progress dialog and counter are
                                // closed here, since finishTransaction is not called.
                                if (results.has("product_choices") && results.getJSONObject("product_choices").getJSONArray("items").length() > 0) {
                                    progressDialog.dismiss();
                                    pollTimer.cancel();
                                    new ItemSelectionSheet(activity, results.getInt("id"), results.getJSONObject("product_choices")).show();
                                } else if (results.getBoolean("is_in_process")) {
                                    // The counter starts at 1 and its first tick fires at once, so
                                    // with the limit of 10 the wait ends about eight seconds after
                                    // the order was accepted, passing the last reply on as data.
                                    if (pollCount >= maxPollAttempts) {
                                        if (pollTimer != null) {
                                            pollTimer.cancel();
                                            pollTimer.purge();
                                            pollTimer = null;
                                        }
                                        finishTransaction(trxId, response);
                                    } else {
                                        pollTransaction(apiClient, trxId);
                                    }
                                } else {
                                    finishTransaction(trxId, response);
                                }
                            } else {
                                finishTransaction(trxId, response);
                            }
                        } else {
                            finishTransaction(trxId, response);
                        }
                    } catch (JSONException e) {
                        finishTransaction(trxId, null);
                    }
                }
            }
        });
    }

    /**
     * Stops the wait and closes progress, then either opens the transaction details screen and
     * finishes the activity, or hands the result to the callback. data is null when no details are
     * available.
     */
    private void finishTransaction(int trxId, String data) {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Without a callback the details screen opens with the id and any data and the hosting
        // activity finishes; with one, the callback gets the same id and data.
        if (callback == null) {
            sheet.dismiss();
            Intent intent = new Intent(activity, TransactionDetailsActivity.class);
            intent.putExtra("id", trxId);

            if (data != null) {
                intent.putExtra("data", data);
            }

            activity.startActivity(intent);
            activity.finish();
        } else {
            sheet.dismiss();
            callback.onOrderResult(trxId, data);
        }
    }

    /**
     * Rebuilds the checkout in a new instance carrying quantity, product, customer id, phone,
     * icon, courier, shipping address and callback; other state, such as the applied coupon,
     * payment method, favorite listener and extra, starts fresh there.
     */
    final void reloadCheckout() {
        if (sheet.isShowing()) {
            sheet.dismiss();
        }

        // The local name shadows the field; the field keeps referring to the sheet dismissed
        // above.
        CheckoutSheet sheet = new CheckoutSheet(activity);
        sheet.setQuantity(quantity);
        sheet.setProduct(product);
        sheet.setCustomerId(customerId);
        sheet.setPhone(phone);
        sheet.setIcon(icon);
        sheet.setCourier(courier);
        sheet.setShippingAddress(shippingAddress);
        sheet.setCallback(callback);
        sheet.showCheckout();
    }

    /**
     * Turns the shipping cost results into couriers and shows them in a dialog stored as
     * activeDialog for CourierAdapter to close.
     */
    private void showCourierList(JSONArray jsonArray) {
        String eta = activity.getResources().getString(R.string.shipping_service_estimate_time);
        ArrayList<Courier> couriers = new ArrayList<>();

        // The catch sits outside the loop, so an item missing a field ends parsing there and the
        // couriers read before it are still shown.
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                Courier courier = new Courier();
                courier.setId(item.getString("id"));
                courier.setName(item.getString("name"));
                courier.setCost(item.getInt("cost"));
                courier.setCostText(item.getString("cost_str"));
                // The estimate string's {EST} placeholder is replaced by the item's etd value.
                courier.setEta(eta.replace("{EST}", item.getString("etd")));
                courier.setPaymentAmount(item.getInt("payment_amount"));
                courier.setPaymentAmountText(item.getString("payment_amount_str"));
                couriers.add(courier);
            }
        } catch (JSONException e) {
            // Do nothing
        }

        View view = View.inflate(activity, R.layout.dialog_sheet_courier, null);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        CourierAdapter adapter = new CourierAdapter(this, couriers);
        recyclerView.setAdapter(adapter);

        AppAlertDialogBuilder builder = new AppAlertDialogBuilder(activity);
        builder.setCancelable(true);
        builder.setView(view);
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * PaymentMethodAdapter updates paymentMethod and the summary label in place, so choosing a
     * method does not rebuild the sheet.
     */
    private void showPaymentMethods(ArrayList<PaymentMethod> paymentMethods, TextView textPaymentMethod) {
        View view = View.inflate(activity, R.layout.dialog_sheet_payment_method, null);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        PaymentMethodAdapter adapter = new PaymentMethodAdapter(this, paymentMethods, textPaymentMethod);
        recyclerView.setAdapter(adapter);

        AppAlertDialogBuilder builder = new AppAlertDialogBuilder(activity);
        builder.setCancelable(true);
        builder.setView(view);
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Collects the order params from this instance's state and passes them to submitParams;
     * voucher id 0 falls back to the product's.
     */
    private void buildOrderParams(int voucherId, String smsNotification) {
        Map<String, String> params = api.getDefaultParams();
        params.put("voucher_id", String.valueOf(voucherId == 0 ? product.voucherId() : voucherId));
        // When the config's provider for a field is "rp", that value is reduced to digits, e.g.
        // "12-34 56" becomes "123456"; a null value is sent as an empty string.
        params.put("id_plgn", customerId != null ? (voucherConfig.customerProvider() != null && voucherConfig.customerProvider().equals("rp") ? customerId.replaceAll("\\D", "") : customerId) : "");
        params.put("phone", phone != null ? (voucherConfig.phoneProvider() != null && voucherConfig.phoneProvider().equals("rp") ? phone.replaceAll("\\D", "") : phone) : "");
        params.put("quantity", quantity == 0 ? "1" : String.valueOf(quantity));
        params.put("sms_notification", smsNotification);

        if (appliedCoupon != null) {
            params.put("coupon_code", appliedCoupon.getCode());
            params.put("coupon_ref_id", appliedCoupon.getRefId());
        }

        // A shipping address overrides the phone param with the address's phone and adds the
        // shipping fields.
        if (shippingAddress != null) {
            params.put("phone", shippingAddress.phone());
            params.put("shipping[name]", shippingAddress.name());
            params.put("shipping[phone]", shippingAddress.phone());
            params.put("shipping[province_id]", String.valueOf(shippingAddress.provinceId()));
            params.put("shipping[city_id]", String.valueOf(shippingAddress.cityId()));
            params.put("shipping[postal_code]", shippingAddress.postalCode());
            params.put("shipping[address]", shippingAddress.address());
        }

        if (courier != null) {
            params.put("shipping[courier_id]", courier.id());
        }

        params.put("payment", paymentMethod != null ? paymentMethod : "");
        submitParams(params);
    }

    /**
     * A set callback takes over sending; without one, submit handles the PIN and the order.
     */
    private void submitParams(Map<String, String> params) {
        if (callback != null) {
            callback.onSubmit(this, params);
        } else {
            submit(params);
        }
    }

    /**
     * Adds location and a fallback phone, shows progress, listens for a token broadcast and sends
     * the order; an accepted order starts the transaction wait.
     */
    private void submitOrder(Map<String, String> params) {
        params.put("longitude", api.getPrefs().getString("longitude", ""));
        params.put("latitude", api.getPrefs().getString("latitude", ""));
        params.put("location_updated", String.valueOf(api.getPrefs().getLong("location_updated", 0L)));

        // Only a phone param that is present but empty is filled from the stored user phone; an
        // absent key stays absent.
        String phone = params.get("phone");

        if (phone != null && phone.isEmpty()) {
            params.put("phone", api.getPrefs().getString("user_phone", ""));
        }

        // The dialog is kept across resubmissions, so a token, PIN or confirm retry reuses the one
        // already shown.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog.ProgressDialogBuilder(activity).setMessage(activity.getString(R.string.progress_loading)).setCancelable(false).build();
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // Registered only while no receiver is held, and only for this app's broadcasts. A
        // broadcast without a token, a placed order or a request error unregisters it.
        if (tokenReceiver == null) {
            // A received token resubmits the order with it
            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // params already holds any PIN, so without a callback the resubmission skips
                    // the PIN dialog and reaches submitOrder, which keeps this receiver because
                    // the field is still set.
                    if (intent.getStringExtra("token") != null) {
                        params.put("token", intent.getStringExtra("token"));
                        submitParams(params);
                    } else {
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;
                        progressDialog.dismiss();
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.w38s.TOKEN_RECEIVER");
            ContextCompat.registerReceiver(activity, tokenReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        ApiClient apiClient = new ApiClient(activity);
        apiClient.send(api.getApiUrl("order"), params, new ApiClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    if (json.getBoolean("success")) {
                        if (json.getBoolean("status")) {
                            // The saved key is id_plgn, which buildOrderParams always puts, when
                            // it is non-empty, and the phone param otherwise.
                            api.saveTransaction(voucherConfig.sessionKey(), !Objects.requireNonNull(params.get("id_plgn")).isEmpty() ? params.get("id_plgn") : params.get("phone"));
                            activity.unregisterReceiver(tokenReceiver);
                            tokenReceiver = null;
                            sheet.dismiss();
                            // The counter is set before the first check so pollTransaction's 0
                            // test does not end the wait at once.
                            pollCount = 1;
                            pollTimer = new Timer();
                            // Counts the seconds spent waiting for the transaction
                            pollTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    pollCount++;
                                }
                            }, 0, 1000);
                            // The transaction id comes from results.id of the order reply.
                            pollTransaction(apiClient, json.getJSONObject("results").getInt("id"));
                        } else {
                            // A reply with success but a false status, and an unsuccessful reply,
                            // both go to handleOrderError with the server's message.
                            progressDialog.dismiss();
                            handleOrderError(params, json.getString("message"));
                        }
                    } else {
                        progressDialog.dismiss();
                        handleOrderError(params, json.getString("message"));
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    showError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                activity.unregisterReceiver(tokenReceiver);
                tokenReceiver = null;
                progressDialog.dismiss();
                showError(error);
            }
        });
    }

    public void setNameInput(String nameInput) {
        this.nameInput = nameInput;
    }

    public void setEndIcon(Drawable endIcon) {
        this.endIcon = endIcon;
    }

    public void setContactSkipped(boolean skipped) {
        this.skipContactForm = skipped;
    }

    /**
     * Runs a customer lookup inside the summary's status area: start sets the inputs and a
     * one-second counter, pollStatus sends one check request, PollingResponseHandler decides what
     * each reply leads to, and showResult draws the outcome.
     */
    static class PollingStatusPanel {
        Activity activity;
        PollingRequest request;
        String customerId;
        String phone;
        LinearLayout statusLayout;
        ProgressBar progressBar;
        LinearLayout resultLayout;
        TextView messageView;
        LinearLayout infoLayout;
        private Timer pollTimer;
        /**
         * The lookup's wait in seconds when the server gives no timeout.
         */
        final int maxPolls = 30;
        /**
         * Read by PollingResponseHandler: at 0 a reply is not used, and otherwise the value is
         * compared with the server's timeout.
         */
        int pollCount = 0;

        PollingStatusPanel(Activity activity, View view, PollingRequest request) {
            this.activity = activity;
            this.request = request;
            this.statusLayout = view.findViewById(R.id.linear_status);
            this.resultLayout = view.findViewById(R.id.linear_result);
            this.messageView = view.findViewById(R.id.text_info);
            this.infoLayout = view.findViewById(R.id.linear_info);
            this.progressBar = view.findViewById(R.id.progress_circular);
        }

        final void cancelTimer() {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer.purge();
                pollTimer = null;
            }
        }

        /**
         * Shows the spinner and hides any earlier result before sending; every param is nested
         * under the request's type, e.g. type customer_id gives
         * requests[customer_id][action]=check.
         */
        final void pollStatus() {
            resultLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.VISIBLE);
            AppSession api = AppSession.getInstance(activity);
            Map<String, String> params = api.getDefaultParams();
            params.put("requests[" + request.type() + "][action]", "check");
            params.put("requests[" + request.type() + "][id]", request.id());
            params.put("requests[" + request.type() + "][provider_id]", String.valueOf(request.providerId()));
            params.put("requests[" + request.type() + "][voucher_id]", String.valueOf(request.voucherId()));
            params.put("requests[" + request.type() + "][customer_id]", customerId != null ? customerId : "");
            params.put("requests[" + request.type() + "][phone_number]", phone != null ? phone : "");
            ApiClient client = new ApiClient(activity);
            client.send(api.getApiUrl("get"), params, new PollingResponseHandler(this));
        }

        /**
         * Stores the inputs, with null as an empty string, starts the counter at 1 and sends the
         * first request at once.
         */
        void start(String customerId, String phone) {
            this.customerId = customerId != null ? customerId : "";
            this.phone = phone != null ? phone : "";
            pollCount = 1;
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pollCount++;
                }
            }, 0L, 1000);
            pollStatus();
        }

        /**
         * Hides the spinner and shows either rows of key-value pairs, HTML text or, for any other
         * value, nothing.
         */
        void showResult(Object obj) {
            progressBar.setVisibility(View.GONE);
            if (obj instanceof JSONArray && ((JSONArray) obj).length() > 0) {
                messageView.setVisibility(View.GONE);
                infoLayout.removeAllViews();

                try {
                    for (int i = 0; i < ((JSONArray) obj).length(); i++) {
                        // Each element is itself an array whose index 0 is the key text and index
                        // 1 the value; a malformed element hides the whole status area.
                        JSONArray pair = ((JSONArray) obj).getJSONArray(i);
                        View row = View.inflate(activity, R.layout.item_info_pair, null);
                        ((TextView) row.findViewById(R.id.text_info_key)).setText(pair.getString(0));
                        ((TextView) row.findViewById(R.id.text_info_value)).setText(pair.getString(1));
                        infoLayout.addView(row);
                    }
                    infoLayout.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.VISIBLE);
                    statusLayout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    statusLayout.setVisibility(View.GONE);
                }
            } else if (obj instanceof String && !((String) obj).isEmpty()) {
                infoLayout.setVisibility(View.GONE);
                // The legacy HTML mode matches the single-argument call used before Android N.
                messageView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml((String) obj, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml((String) obj));
                messageView.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.VISIBLE);
            } else {
                statusLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * header is a heading that the adapters show only on the first row.
     */
    static class AddressHolder extends RecyclerView.ViewHolder {
        final View header;
        final TextView nameView;
        final TextView phoneView;
        final TextView addressView;

        AddressHolder(View view) {
            super(view);
            header = view.findViewById(R.id.container_header);
            nameView = view.findViewById(R.id.text_shipping_name);
            phoneView = view.findViewById(R.id.text_shipping_phone);
            addressView = view.findViewById(R.id.text_shipping_address);
        }
    }

    /**
     * Row holder for PaymentMethodAdapter; checkIcon is shown on rows of disabled methods.
     */
    static class PaymentHolder extends RecyclerView.ViewHolder {
        final View header;
        final TextView labelView;
        final ImageView checkIcon;

        PaymentHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.container_header);
            labelView = itemView.findViewById(R.id.text_label);
            checkIcon = itemView.findViewById(R.id.image_check);
        }
    }

    /**
     * Row holder for CourierAdapter; nameView reads the text_label view.
     */
    static class CourierHolder extends RecyclerView.ViewHolder {
        final View header;
        final TextView nameView;
        final TextView costView;
        final TextView etaView;

        CourierHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.container_header);
            nameView = itemView.findViewById(R.id.text_label);
            costView = itemView.findViewById(R.id.text_cost);
            etaView = itemView.findViewById(R.id.text_eta);
        }
    }

}
