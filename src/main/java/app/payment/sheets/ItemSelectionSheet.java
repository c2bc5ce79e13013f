/*
 * Shows a bottom sheet of purchasable items described by a JSON payload, lets the user pick
 * exactly one, and posts that choice to a server URL. show() fills an ItemAdapter from the
 * payload's "items" array, sets the title, the optional HTML message and the button labels, and
 * wires the buttons once the sheet is on screen. The positive button passes the selected item to
 * submitOrder, which sends it and then opens transaction details, opens a redirect URL or shows a
 * message toast. When none of these is in the reply, it polls again. The sheet and progressDialog
 * fields are shared between show() and the request callbacks, so show() has to run before any
 * order is submitted.
 */
package app.payment.sheets;

import utils.ApiClient;
import utils.Toaster;
import core.AppSession;
import dialogs.ProgressDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.w38s.R;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemSelectionSheet {

    private final int transactionId;
    private final JSONObject payload;
    /**
     * Built lazily by submitOrder and reused across polling rounds. dismissProgress sets it back
     * to null, and the success and parse-error handlers treat null as "stop handling this reply".
     */
    ProgressDialog progressDialog;
    /**
     * Assigned in show() and dismissed by submitOrder's callbacks, so it must be set before an
     * order is sent.
     */
    BottomSheetDialog sheet;
    final Activity activity;

    public ItemSelectionSheet(
            Activity activity,
            int transactionId,
            JSONObject payload
    ) {
        this.activity = activity;
        this.transactionId = transactionId;
        this.payload = payload;
    }

    /**
     * Sends the transaction id and the chosen item id to url and acts on the JSON reply. It can
     * call itself again later to poll, keeping the same progress dialog on screen the whole time.
     */
    final void submitOrder(String url, ItemAdapter.ItemModel item) {
        // The dialog is built only once and is not cancelable, so the user cannot close it while a
        // request or a polling round is still pending.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog.ProgressDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.text_28))
                    .setCancelable(false)
                    .build();
        }

        // On a polling round the dialog is already visible, so it is not shown a second time.
        if (!progressDialog.isShowing())
            progressDialog.show();

        final AppSession appSession = AppSession.getInstance(activity);
        // The two order fields are added on top of the session's default request parameters.
        final Map<String, String> postParams = appSession.getDefaultParams();
        postParams.put("transaction_id", String.valueOf(transactionId));
        postParams.put("id", item.getId());

        final ApiClient client = new ApiClient(activity);
        client.send(url, postParams, new ApiClient.Callback() {
            @Override
            public void onError(String message) {
                // A transport error ends the attempt: the progress dialog is dismissed, the error
                // is shown, and no retry is scheduled.
                progressDialog.dismiss();
                Toaster.make(activity, message, Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    final JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        // Absent keys fall back to "", null and 0, and a transaction id of 0
                        // counts as "no transaction".
                        final String redirectUrl = object.has("redirect_url") ? object.getString("redirect_url") : "";
                        final JSONArray jsonArray = object.has("message") ? object.getJSONArray("message") : null;
                        final int transactionID = object.has("transaction_id") ? object.getInt("transaction_id") : 0;

                        // A null dialog means dismissProgress ran while the request was in flight,
                        // so the reply is dropped and no further polling happens.
                        if (progressDialog != null) {
                            // The branches are checked in order: transaction id, then redirect
                            // URL, then message array, and otherwise a 5-second repeat of the same
                            // request. For example, {"success":true,"redirect_url":"x"} gives
                            // transactionID 0 and redirectUrl "x", so the sheet closes and "x" is
                            // opened. A reply of {"success":true} alone keeps polling.
                            if (transactionID != 0) {
                                progressDialog.dismiss();
                                sheet.dismiss();

                                final Intent intent = new Intent(activity, TransactionDetailsActivity.class);
                                intent.putExtra("id", transactionID);
                                // The details screen receives the new transaction's id under the
                                // "id" extra.
                                activity.startActivity(intent);
                            } else if (!redirectUrl.isEmpty()) {
                                progressDialog.dismiss();

                                sheet.dismiss();
                                appSession.openUrl(redirectUrl);

                            } else if (jsonArray != null) {
                                progressDialog.dismiss();
                                sheet.dismiss();

                                // The message array is read positionally: index 0 is the toast
                                // text and index 1 is an int passed as the Toaster type.
                                Toaster.make(
                                        activity,
                                        jsonArray.getString(0),
                                        Toast.LENGTH_SHORT,
                                        jsonArray.getInt(1)
                                ).show();
                            } else {
                                // No result yet: send the order again after 5 seconds
                                new Handler(Looper.getMainLooper()).postDelayed(
                                        () -> activity.runOnUiThread(
                                                () -> submitOrder(url, item)
                                        ),
                                        5000
                                );
                            }
                        }
                    } else if (progressDialog != null) {
                        // A reply with success false ends polling and shows the server's "message"
                        // string as an error.
                        progressDialog.dismiss();
                        Toaster.make(activity, object.getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON, or that has a key of the wrong type, ends
                    // polling and shows the parse error text.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        Toaster.make(activity, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    }
                }
            }
        });
    }

    /**
     * Returns the payload's button.show_list label, or the fixed fallback text when "button" or
     * that key is absent.
     */
    public String getShowListLabel() {
        try {
            return payload.getJSONObject("button").getString("show_list");
        } catch (JSONException ignored) {
            return "TAMPILKAN DAFTAR";
        }
    }

    /**
     * Reports whether the dialog object exists, not whether it is on screen. The result is true
     * from the first submitOrder until dismissProgress clears the field.
     */
    public boolean isProgressShowing() {
        return progressDialog != null;
    }

    /**
     * Throws JSONException if "items", any item's id, name, description or price, "title", or the
     * button labels order_negative and order_positive are absent. "url" is read later, when the
     * sheet shows.
     */
    public ItemSelectionSheet show() throws JSONException {
        final View rootView = View.inflate(activity, R.layout.dialog_item_selection, null);

        final RecyclerView rvItems = rootView.findViewById(R.id.rv_items);
        final ItemAdapter adapter = new ItemAdapter();

        rvItems.setLayoutManager(new LinearLayoutManager(activity));
        rvItems.setItemAnimator(new DefaultItemAnimator());
        rvItems.setAdapter(adapter);
        // Every tap on a row goes to selectItem, which keeps the list down to a single selection.
        adapter.setListener(pos
                -> adapter.selectItem(pos));

        final JSONArray jsonArray = payload.getJSONArray("items");
        for (int i = 0; i < jsonArray.length(); i++) {
            final JSONObject nItem = jsonArray.getJSONObject(i);

            final ItemAdapter.ItemModel item = new ItemAdapter.ItemModel();
            item.setId(nItem.getString("id"));
            item.setName(nItem.getString("name"));
            item.setDescription(nItem.getString("description"));
            item.setPrice(nItem.getString("price"));

            adapter.addItem(item);
        }

        final TextView titleLb = rootView.findViewById(R.id.label_1);
        titleLb.setText(payload.getString("title"));

        // The message row stays hidden unless the payload has a non-empty "message". HTML is
        // parsed with the legacy mode on API 24 and above, and with the single-argument overload
        // below that.
        if (payload.has("message") && !payload.getString("message").isEmpty()) {
            final TextView messageLb = rootView.findViewById(R.id.label_2);
            messageLb.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(payload.getString("message"), Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(payload.getString("message")));
            messageLb.setVisibility(View.VISIBLE);
        }

        final MaterialButton btnNegative = rootView.findViewById(R.id.btn_1);
        btnNegative.setText(payload.getJSONObject("button").getString("order_negative"));

        final MaterialButton btnPositive = rootView.findViewById(R.id.btn_2);
        btnPositive.setText(payload.getJSONObject("button").getString("order_positive"));

        // A new sheet is created on each call and stored in the field, so submitOrder's callbacks
        // dismiss the most recently shown sheet.
        sheet = new BottomSheetDialog(activity);
        sheet.setContentView(rootView);
        // The buttons get their listeners only once the sheet is shown, and the peek height is set
        // to the full content height so all of the content is visible without dragging.
        sheet.setOnShowListener(dialog -> {
            final FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(rootView.getHeight());
            }

            btnNegative.setOnClickListener(view -> sheet.dismiss());

            try {
                // If the payload has no "url", an error toast appears and the positive button gets
                // no click listener.
                final String url = payload.getString("url");
                btnPositive.setOnClickListener(view -> {
                    final ItemAdapter.ItemModel item = adapter.getSelectedItem();
                    // An order is sent only when a row is selected; otherwise a prompt toast is
                    // shown.
                    if (item == null) {
                        Toaster.make(activity, "Silakan pilih item terlebih dahulu!", Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    } else {
                        submitOrder(url, item);
                    }
                });
            } catch (JSONException e) {
                Toaster.make(activity, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }
        });

        sheet.show();

        // Returns this, so a caller can keep the instance for later calls such as dismissProgress.
        return this;
    }

    /**
     * Clearing the field means the next submitOrder builds a new dialog, and replies that are
     * still pending are ignored.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Holds the items as models that each carry their own selected flag, and uses that flag to
     * colour and expand each row.
     */
    static class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

        ArrayList<ItemModel> items = new ArrayList<>();

        public void addItem(ItemModel item) {
            items.add(item);
            notifyItemInserted(items.size());
        }

        /**
         * Returns the first selected model or null. Since selectItem leaves at most one item
         * selected, this is the selection itself.
         */
        public ItemModel getSelectedItem() {
            for (int i = 0; i < items.size(); i++) {
                final ItemModel item = items.get(i);
                if (item.isSelected()) {
                    return item;
                }
            }
            return null;
        }

        /**
         * The selected row is drawn in blue and the others in gray on the card stroke, icon tint
         * and accent bar. The description area opens only on the selected row, and only when its
         * description is non-empty.
         */
        public void bindItem(
                ItemViewHolder holder,
                int position
        ) {
            final ItemModel item = items.get(position);
            holder.nameView.setText(item.getName());
            holder.priceView.setText(item.getPrice());

            final MaterialCardView card = (MaterialCardView) holder.itemView;
            final int color = item.isSelected()
                    ? holder.itemView.getContext().getResources().getColor(R.color.windows10_blue)
                    : holder.itemView.getContext().getResources().getColor(R.color.windows10_gray);

            card.setStrokeColor(color);
            holder.iconView.setImageTintList(ColorStateList.valueOf(color));
            holder.accentView.setBackgroundColor(color);

            if (item.isSelected()) {
                if (item.getDescription() != null && !item.getDescription().isEmpty()) {
                    holder.detailView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY)
                            : Html.fromHtml(item.getDescription()));
                    holder.detailContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.detailView.setText("");
                    holder.detailContainer.setVisibility(View.GONE);
                }
            } else {
                holder.detailView.setText("");
                holder.detailContainer.setVisibility(View.GONE);
            }

            // The click listener captures the position given at bind time. Rows are only ever
            // appended, so that position keeps pointing at the same item.
            if (listener != null) {
                holder.itemView.setOnClickListener(view
                        -> listener.onItemClick(position));
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.dialog_item_selection_list, parent, false);

            return new ItemViewHolder(itemView);
        }

        public void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        /**
         * Clears every selected item, noting the last one cleared, and then selects the tapped
         * position unless it was that same item. Tapping the selected row therefore toggles it
         * off. For example, with row 2 selected, tapping 2 leaves nothing selected, while tapping
         * 3 clears 2 and selects 3. The MAX_VALUE start means a first tap always selects.
         */
        public void selectItem(int position) {
            // Unselect old item(s)
            int oldItemIndex = Integer.MAX_VALUE;
            for (int i = 0; i < items.size(); i++) {
                ItemModel item = items.get(i);
                if (item.isSelected()) {
                    item.setSelected(false);
                    items.set(i, item);
                    oldItemIndex = i;
                    notifyItemChanged(i);
                }
            }

            // Select new item
            if (oldItemIndex != position) {
                ItemModel item = items.get(position);
                item.setSelected(true);
                items.set(position, item);
                notifyItemChanged(position);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            bindItem(
                    holder,
                    position
            );
        }

        /**
         * Set through setListener before rows are bound. Rows bound while it is null get no click
         * handler.
         */
        OnItemClickListener listener;

        interface OnItemClickListener {
            void onItemClick(int position);
        }

        /**
         * A plain holder for one payload item. Every field is a string exactly as it came from the
         * JSON, and price is displayed without any formatting.
         */
        static class ItemModel {
            private String id, name, price, description;
            private boolean selected;

            public String getDescription() {
                return description;
            }

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getPrice() {
                return price;
            }

            public boolean isSelected() {
                return selected;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setPrice(String price) {
                this.price = price;
            }

            public void setSelected(boolean selected) {
                this.selected = selected;
            }
        }

        /**
         * Looks up the row's child views once, when the holder is created, so that binding only
         * writes to them.
         */
        static class ItemViewHolder extends RecyclerView.ViewHolder {

            private final TextView nameView;
            private final TextView priceView;
            private final ImageView iconView;
            private final LinearLayout detailContainer;
            private final View accentView;
            private final TextView detailView;

            ItemViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.label_item_name);
                priceView = itemView.findViewById(R.id.label_item_price);
                iconView = itemView.findViewById(R.id.image_1);
                detailContainer = itemView.findViewById(R.id.item_detail_container);
                accentView = itemView.findViewById(R.id.view_1);
                detailView = itemView.findViewById(R.id.label_3);
            }
        }
    }
}
