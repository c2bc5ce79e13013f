/*
 * Shows the courier options from the shipping cost request inside the dialog that CheckoutSheet
 * keeps as activeDialog, with a heading only above the first row. Choosing a row closes that
 * dialog, stores the courier on the owner and calls reloadCheckout, so the rebuilt summary shows
 * the shipping address, courier cost and total.
 */
package app.payment.sheets;

import models.Courier;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import java.util.ArrayList;

class CourierAdapter extends RecyclerView.Adapter<CheckoutSheet.CourierHolder> {
    final CheckoutSheet owner;
    final ArrayList<Courier> couriers;

    CourierAdapter(CheckoutSheet owner, ArrayList<Courier> couriers) {
        this.owner = owner;
        this.couriers = couriers;
    }

    public void bindCourier(CheckoutSheet.CourierHolder holder, int position) {
        if (position == 0) {
            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.GONE);
        }

        holder.nameView.setText(couriers.get(position).name());
        holder.costView.setText(couriers.get(position).costText());
        holder.etaView.setText(couriers.get(position).eta());
        holder.itemView.setOnClickListener(view -> {
            owner.activeDialog.dismiss();
            owner.courier = couriers.get(position);
            // reloadCheckout copies courier and shippingAddress into the new sheet, whose summary
            // reads courier whenever an address is present, so courier is set just before.
            owner.reloadCheckout();
        });
    }

    @Override
    public CheckoutSheet.CourierHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(owner.activity).inflate(R.layout.item_courier, parent, false);
        return new CheckoutSheet.CourierHolder(view);
    }

    @Override
    public int getItemCount() {
        return couriers.size();
    }

    @Override
    public void onBindViewHolder(CheckoutSheet.CourierHolder holder, int position) {
        bindCourier(holder, position);
    }
}
