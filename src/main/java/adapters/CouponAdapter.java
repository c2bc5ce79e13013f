/*
 * Backs a RecyclerView of coupons. Callers append Coupon values with addItem, and each append
 * notifies one inserted row at the end. onBindViewHolder fills a reused CouponHolder from the
 * Coupon at that position. Enabled rows get a click listener that reports the row's current
 * position to the one registered OnItemClick, which can read the coupon back with getItem;
 * disabled rows are dimmed and get no listener. Coupon is a holder with chained setters that turn
 * null into empty strings, and the binder relies on that when it calls isEmpty.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import java.util.ArrayList;

/**
 * Lists the coupons offered for an order. Disabled coupons are greyed out and cannot be picked.
 */
public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponHolder> {
    /**
     * Only appended to: nothing here removes entries, so a position reported by a click still
     * resolves through getItem.
     */
    private final ArrayList<Coupon> items = new ArrayList<>();
    /**
     * Null until setOnItemClick is called; clicks on enabled rows are ignored until then.
     */
    private OnItemClick onItemClick;

    /**
     * Receives the adapter position of a tapped enabled coupon; getItem turns it back into the
     * Coupon.
     */
    public interface OnItemClick {
        void onItemClick(int position);
    }

    public void addItem(Coupon coupon) {
        items.add(coupon);
        // The new coupon is last, so size - 1 is its position; for example, the third add notifies
        // position 2.
        notifyItemInserted(items.size() - 1);
    }

    public Coupon getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1.
        return items.get(position);
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    @NonNull
    @Override
    public CouponHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With attachToRoot false the RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        return new CouponHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_coupon, parent, false));
    }

    /**
     * Empty names and descriptions are hidden. Every view state is set on each bind since holders
     * are reused.
     */
    @Override
    public void onBindViewHolder(@NonNull CouponHolder holder, int position) {
        Coupon coupon = items.get(position);
        holder.nameView.setText(coupon.getName());
        // getName never returns null because the setters store "" for null, so isEmpty here cannot
        // throw.
        holder.nameView.setVisibility(coupon.getName().isEmpty() ? View.GONE : View.VISIBLE);
        holder.codeView.setText(coupon.getCode());
        holder.descriptionView.setText(coupon.getDescription());
        holder.descriptionView.setVisibility(coupon.getDescription().isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setEnabled(coupon.isEnabled());
        // On the children: the list's item animator resets the row's own alpha when it adds it.
        for (View view : new View[]{holder.nameView, holder.codeView, holder.descriptionView}) {
            // Disabled rows draw their text at 40% opacity; enabled ones are set back to full so a
            // reused holder drops an earlier dim state.
            view.setAlpha(coupon.isEnabled() ? 1f : 0.4f);
        }

        if (coupon.isEnabled()) {
            holder.itemView.setOnClickListener(v -> {
                // Read at click time rather than captured from position, because inserts before
                // this row shift it without a rebind; NO_POSITION means the row is no longer
                // bound.
                int current = holder.getBindingAdapterPosition();

                if (onItemClick != null && current != RecyclerView.NO_POSITION) {
                    onItemClick.onItemClick(current);
                }
            });
        } else {
            // setOnClickListener marks the view clickable even when given null, so clickable is
            // turned off right after it.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the three text views once per inflated row, so each bind only sets them.
     */
    public static class CouponHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView codeView;
        final TextView descriptionView;

        CouponHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.text_coupon_name);
            codeView = itemView.findViewById(R.id.text_coupon_code);
            descriptionView = itemView.findViewById(R.id.text_coupon_description);
        }
    }

    /**
     * A coupon from the server ("code", "ref_id", "name", "description", "enabled") or typed by
     * the user (empty ref id). Texts are never null.
     */
    public static class Coupon {
        /**
         * Empty defaults let a Coupon built without some setters still bind, and a new Coupon is
         * selectable until setEnabled(false).
         */
        private String code = "", refId = "", name = "", description = "";
        private boolean enabled = true;

        public String getCode() {
            return code;
        }

        public Coupon setCode(String code) {
            // Every setter returns this for chaining, e.g. new
            // Coupon().setCode(c).setName(n).setEnabled(false).
            this.code = code == null ? "" : code;
            return this;
        }

        public String getRefId() {
            return refId;
        }

        public Coupon setRefId(String refId) {
            this.refId = refId == null ? "" : refId;
            return this;
        }

        public String getName() {
            return name;
        }

        public Coupon setName(String name) {
            this.name = name == null ? "" : name;
            return this;
        }

        public String getDescription() {
            return description;
        }

        public Coupon setDescription(String description) {
            this.description = description == null ? "" : description;
            return this;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Coupon setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }
}
