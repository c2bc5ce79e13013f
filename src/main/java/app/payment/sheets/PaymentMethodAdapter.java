/*
 * Lists payment methods in the dialog that CheckoutSheet keeps as activeDialog, with the heading
 * on the first row. Disabled methods are greyed, show the check icon and get no click handling,
 * while tapping an enabled one closes the dialog, stores its id as the owner's paymentMethod and
 * writes its name into the summary's label without rebuilding the sheet.
 */
package app.payment.sheets;

import models.PaymentMethod;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import java.util.ArrayList;

class PaymentMethodAdapter extends RecyclerView.Adapter<CheckoutSheet.PaymentHolder> {
    final CheckoutSheet owner;
    final ArrayList<PaymentMethod> methods;
    final TextView selectedLabel;

    PaymentMethodAdapter(CheckoutSheet owner, ArrayList<PaymentMethod> methods, TextView selectedLabel) {
        this.owner = owner;
        this.methods = methods;
        this.selectedLabel = selectedLabel;
    }

    public void bindPaymentMethod(CheckoutSheet.PaymentHolder holder, int position) {
        if (position == 0) {
            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.GONE);
        }

        holder.labelView.setText(methods.get(position).name());

        // Returns early for a disabled method, so neither the enabled styling nor the click
        // listener below reaches its row.
        if (!methods.get(position).enabled()) {
            holder.labelView.setTextColor(owner.activity.getResources().getColor(R.color.text_employee));
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(false);
            return;
        }

        holder.labelView.setTextColor(owner.activity.getResources().getColor(R.color.primaryTextColor));
        holder.checkIcon.setVisibility(View.GONE);
        holder.itemView.setEnabled(true);
        holder.itemView.setOnClickListener(view -> {
            owner.activeDialog.dismiss();
            // The id, not the name, is what buildOrderParams later sends as the payment param; the
            // label shows the name.
            owner.paymentMethod = methods.get(position).id();
            selectedLabel.setText(methods.get(position).name());
        });
    }

    @Override
    public CheckoutSheet.PaymentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(owner.activity).inflate(R.layout.item_payment_method, parent, false);
        return new CheckoutSheet.PaymentHolder(view);
    }

    @Override
    public int getItemCount() {
        return methods.size();
    }

    @Override
    public void onBindViewHolder(CheckoutSheet.PaymentHolder holder, int position) {
        bindPaymentMethod(holder, position);
    }
}
