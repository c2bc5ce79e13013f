/*
 * Lists saved shipping addresses in the checkout's address step, one row per entry of the given
 * list, with the heading shown only on the first row. Tapping a row stores that address on the
 * owning CheckoutSheet, closes the sheet and starts the shipping cost request, whose courier list
 * then leads back to a rebuilt checkout.
 */
package app.payment.sheets;

import models.ShippingAddress;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import java.util.ArrayList;

class AddressAdapter extends RecyclerView.Adapter<CheckoutSheet.AddressHolder> {
    final CheckoutSheet owner;
    final ArrayList<ShippingAddress> addresses;

    AddressAdapter(CheckoutSheet owner, ArrayList<ShippingAddress> addresses) {
        this.owner = owner;
        this.addresses = addresses;
    }

    public void bindAddress(CheckoutSheet.AddressHolder holder, int position) {
        ShippingAddress address = addresses.get(position);

        if (position == 0) {
            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.GONE);
        }

        holder.nameView.setText(address.name());
        holder.phoneView.setText(address.phone());
        // The row joins street, city, province and postal code, e.g. "Main St 1, Springfield,
        // North 12345".
        holder.addressView.setText(address.address() + ", " + address.city() + ", " + address.province() + " " + address.postalCode());
        // The old sheet's shippingAddress is assigned before requestShippingCosts runs, because
        // that request reads the address's province, city and postal code.
        holder.itemView.setOnClickListener(view -> {
            owner.shippingAddress = address;
            owner.sheet.dismiss();
            owner.requestShippingCosts();
        });
    }

    @Override
    public CheckoutSheet.AddressHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address, parent, false);
        return new CheckoutSheet.AddressHolder(view);
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public void onBindViewHolder(CheckoutSheet.AddressHolder holder, int position) {
        bindAddress(holder, position);
    }
}
