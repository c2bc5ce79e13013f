/*
 * Turns one Transaction into label/value string pairs for a RecyclerView. refresh rebuilds the
 * pair list from the transaction's fields in a fixed order, skipping null or empty values through
 * add, and then redraws the whole list. The binder only copies the pair at each position into a
 * reused RowHolder. The amount is the one value formatted here, through the shared AppSession's
 * formatPrice.
 */
package adapters;

import core.AppSession;

import models.Transaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import java.util.ArrayList;

/**
 * Label/value rows of one transaction; empty values are left out.
 */
public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.RowHolder> {
    private final Context context;
    /**
     * Each entry is {label, value}: index 0 is the resolved label text, index 1 the value, which
     * is never null or empty.
     */
    private final ArrayList<String[]> rows = new ArrayList<>();

    public TransactionListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Rebuilds the rows from the transaction; null clears them.
     */
    public void refresh(Transaction transaction) {
        rows.clear();
        if (transaction != null) {
            add(R.string.details_product, transaction.getProductName());
            add(R.string.details_customer_id, transaction.getCustomerId());
            add(R.string.details_phone, transaction.getPhone());
            add(R.string.details_price, transaction.getPriceLabel());
            // The amount is passed as formatted text, so this row is left out only if formatPrice
            // gives null or an empty string.
            add(R.string.details_amount, AppSession.getInstance(context).formatPrice(transaction.getAmount()));
            add(R.string.details_status, transaction.getStatusLabel());
            add(R.string.details_date, transaction.getDate());
            add(R.string.details_sn, transaction.getSn());
        }
        // The whole list is notified because the number of rows can differ from one refresh to the
        // next.
        notifyDataSetChanged();
    }

    /**
     * label is a string resource id; for example, a transaction whose getSn() is "" gets no
     * serial-number row.
     */
    private void add(int label, String value) {
        if (value != null && !value.isEmpty()) {
            rows.add(new String[]{context.getString(label), value});
        }
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        holder.labelView.setText(rows.get(position)[0]);
        holder.valueView.setText(rows.get(position)[1]);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        final TextView labelView, valueView;

        RowHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.text_label);
            valueView = itemView.findViewById(R.id.text_value);
        }
    }
}
