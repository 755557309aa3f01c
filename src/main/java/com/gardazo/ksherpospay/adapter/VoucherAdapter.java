/*
 * RecyclerView adapter for voucher items. Each row shows the item's title, state, code and
 * appointment time, a fixed quantity of "1", an image and a state badge. Rows whose item passes
 * canUse() are tappable: the adapter itself is the click listener. It reads the position stored in
 * the row's tag, flips that item's checked flag, repaints the background and reports the position
 * and new flag to the onCheckChanged listener. Rows that can't be used get no listener and stay
 * gray.
 */
package com.gardazo.ksherpospay.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardazo.ksherpospay.network.resp.VoucherInfo;
import com.gardazo.ksherpospay.picasso.PicassoProvider;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.RoundImageView;
import com.solviro.ksherboss.R;

import java.util.ArrayList;
import java.util.List;

public class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.ViewHolder>
        implements View.OnClickListener {

    List<VoucherInfo.VoucherItem> mVoucherItems = new ArrayList<>();
    Context mContext;


    public VoucherAdapter(Context context) {
        mContext = context;
    }

    /**
     * The incoming list is copied into the adapter's own list, so data must not be null. No change
     * notification is sent here.
     */
    public void setList(List<VoucherInfo.VoucherItem> data) {
        mVoucherItems.clear();
        mVoucherItems.addAll(data);
    }

    /**
     * Returns the live list, not a copy, so the checked flags changed by taps can be read from it.
     */
    public List<VoucherInfo.VoucherItem> getList() {
        return mVoucherItems;
    }

    /**
     * May stay null; taps then only change the item and its background.
     */
    onCheckChanged onCheckChangedListener;

    public interface onCheckChanged {
        void onChange(int position, boolean ischeck);
    }

    public void setOnCheckChanged(onCheckChanged onCheckChanged) {
        onCheckChangedListener = onCheckChanged;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public RoundImageView image;
        public TextView couponCode;
        public TextView name;
        public TextView qty;
        public TextView booking_time;
        public TextView state;
        public RoundImageView iv_state;


        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            image = itemView.findViewById(R.id.iv_image);
            couponCode = itemView.findViewById(R.id.tv_coupon_code);
            name = itemView.findViewById(R.id.tv_name);
            qty = itemView.findViewById(R.id.tv_qty);
            booking_time = itemView.findViewById(R.id.tv_booking_time);
            state = itemView.findViewById(R.id.tv_state);
            iv_state = itemView.findViewById(R.id.iv_state);

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voucher, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        VoucherInfo.VoucherItem item = mVoucherItems.get(position);
        holder.name.setText(item.coupon_title_en);
        holder.state.setText(item.state);
        holder.couponCode.setText(item.coupon_code);
        holder.booking_time.setText(item.appointment_time);
        holder.qty.setText("1");
        // Only usable rows get the position tag and this listener. The other branch must clear the
        // listener, because a recycled row may still carry one from a usable item bound earlier.
        // The tag is rewritten on every bind because a recycled row may now stand for a different
        // position.
        if (item.canUse()) {
            holder.container.setTag(Integer.valueOf(position));
            holder.container.setOnClickListener(this);
            showCheckState(holder.container,item);
        } else {
            holder.container.setOnClickListener(null);
            holder.container.setBackgroundColor(0xffd8d8d8);
        }

        VoucherInfo.VoucherState state = item.getVoucherState();
        if (!TextUtils.isEmpty(item.coupon_image)) {
            // A used voucher shows the gray image when one is given and falls back to the normal
            // image. With no coupon_image, the default image is shown.
            Util.showImage(holder.image, state != VoucherInfo.VoucherState.USED ? item.coupon_image : (TextUtils.isEmpty(item.coupon_image_gray)?item.coupon_image:item.coupon_image_gray), R.drawable.ic_coupon_default);
        } else {
            // A recycled row drops the earlier voucher's image, and any load of it still running.
            PicassoProvider.get().cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.ic_coupon_default);
        }
        // Expired and unknown share the expired badge. Normal clears the bitmap so a recycled row
        // doesn't keep the badge of an earlier voucher.
        switch (state) {
            case EXPIRED:
            case UNKNOWN:
                holder.iv_state.setImageResource(R.drawable.ic_expirde);
                break;
            case USED:
                holder.iv_state.setImageResource(R.drawable.ic_used);
                break;
            case NORMAL:
                holder.iv_state.setImageBitmap(null);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mVoucherItems.size();
    }

    @Override
    public void onClick(View view) {
        // Unboxes the Integer set in onBindViewHolder. Only usable rows have this listener, so the
        // tag is always present here.
        int pos = (int) view.getTag();
        // Example: tapping position 3 while its item is unchecked sets the item checked, paints
        // the row white and calls onChange(3, true).
        mVoucherItems.get(pos).setChecked(!mVoucherItems.get(pos).isChecked());
        showCheckState(view,mVoucherItems.get(pos));
        if (onCheckChangedListener != null) {
            onCheckChangedListener.onChange(pos, mVoucherItems.get(pos).isChecked());
        }
    }


    /**
     * White marks a checked row and light gray an unchecked one; the gray is the same as for rows
     * that can't be used.
     */
    private void showCheckState(View v,VoucherInfo.VoucherItem item) {
        v.setBackgroundColor(item.isChecked() ? 0xffffffff : 0xffd8d8d8);
    }
}
