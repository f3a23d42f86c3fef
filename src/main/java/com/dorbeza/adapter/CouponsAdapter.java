/*
 * Supplies coupon rows to an Android list: it keeps its own list of CardCoupon items, builds or
 * reuses a row view per position, and styles each row from the coupon's status and canUse flag.
 * Callers replace, append or select items through setList, addList and setItemSelected, each of
 * which ends with notifyDataSetChanged so the list redraws. getView reads that same list and the
 * shared date formatter.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.model.CardCoupon;
import com.dorbeza.model.CardCoupon.CouponStatus;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CouponsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Built once from a pattern string resource and reused for every row's expiry date.
     */
    private SimpleDateFormat format;
    private List<CardCoupon> list;
    private Date today;
    private boolean isNewUser = false;

    /**
     * The passed list's items are added to a new ArrayList, so later changes to the caller's list
     * do not reach the adapter until setList or addList is called.
     */
    public CouponsAdapter(Context con, List<CardCoupon> list, boolean isNewUser) {
        context = con;
        today = new Date();
        this.isNewUser = isNewUser;
        if (this.list == null) {
            this.list = new ArrayList<CardCoupon>();
        }
        if (LangUtils.isNotEmpty(list)) {
            this.list.addAll(list);
        }

        format = new SimpleDateFormat(context.getString(R.string.coupons_valid_date_format));
    }

    @Override
    public int getCount() {
        return this.list == null ? 0 : this.list.size();
    }

    @Override
    public CardCoupon getItem(int position) {
        return this.list == null ? null : this.list.get(position);
    }

    /**
     * Clears the selected flag on every coupon before marking one, so at most one stays selected;
     * -1 leaves none selected, and any other value must be a valid index or list.get throws.
     */
    public void setItemSelected(int position) {
        for (CardCoupon item : this.list) {
            item.setSelected(false);
        }
        if (position != -1) {
            this.list.get(position).setSelected(true);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A null argument becomes an empty list; otherwise the adapter keeps the caller's list itself,
     * so later edits to it show on the next redraw.
     */
    public void setList(List<CardCoupon> newList) {
        if (newList == null) {
            this.list = new ArrayList<CardCoupon>();
        } else {
            this.list = newList;
        }
        this.notifyDataSetChanged();
    }

    /**
     * Appends onto the current list, which after setList is the caller's own list.
     */
    public void addList(List<CardCoupon> addList) {
        if (this.list != null) {
            this.list.addAll(addList);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new row is inflated only when there is no recycled view; the holder stored in the tag
        // lets recycled rows skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.my_coupons_item, null);

            holder.tv_icon = (TextView) convertView.findViewById(R.id.tv_money_icon);
            holder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_rules = (TextView) convertView.findViewById(R.id.tv_rules);
            holder.tv_is_used = (TextView) convertView.findViewById(R.id.tv_coupons_used);
            holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.iv_selected = (ImageView) convertView.findViewById(R.id.iv_checked);

            holder.layout_item = (RelativeLayout) convertView.findViewById(R.id.item_layout);
            holder.supportLayout = (RelativeLayout) convertView.findViewById(R.id.tv_support_layout);
            holder.tvSupport = (TextView) convertView.findViewById(R.id.tv_support);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CardCoupon cardCoupon = list.get(position);

        holder.tv_money.setText(String.valueOf(cardCoupon.getPrice()));

        // Only an UNUSED coupon whose canUse flag is true gets the valid background and primary
        // colors; every other coupon, including an UNUSED one with canUse false, is greyed out.
        if (cardCoupon.getStatus() == CouponStatus.UNUSED && cardCoupon.getCanUse()) {
            holder.layout_item.setBackgroundResource(R.drawable.bg_coupons_valid);
            holder.tv_money.setTextColor(context.getResources().getColor(R.color.papaya_primary_color));
            holder.tv_name.setTextColor(context.getResources().getColor(R.color.text_color_deep_gray));
            holder.tv_rules.setTextColor(context.getResources().getColor(R.color.text_color_deep_gray));
            holder.tv_is_used.setTextColor(context.getResources().getColor(R.color.papaya_primary_color));
            holder.tv_date.setTextColor(context.getResources().getColor(R.color.papaya_primary_color));
            holder.tv_icon.setTextColor(context.getResources().getColor(R.color.papaya_primary_color));
            holder.tv_rules.setText(String.format(context.getString(R.string.coupons_rules),
                    cardCoupon.getEnoughAmount()));
        } else {
            holder.layout_item.setBackgroundResource(R.drawable.bg_coupons_invalid);
            holder.tv_money.setTextColor(context.getResources().getColor(R.color.text_color_gray));
            holder.tv_name.setTextColor(context.getResources().getColor(R.color.text_color_gray));
            holder.tv_rules.setTextColor(context.getResources().getColor(R.color.text_color_gray));
            holder.tv_is_used.setTextColor(context.getResources().getColor(R.color.text_color_gray));
            holder.tv_date.setTextColor(context.getResources().getColor(R.color.text_color_gray));
            holder.tv_icon.setTextColor(context.getResources().getColor(R.color.text_color_gray));
            // The rules line always shows coupons_rules formatted with the enough amount; a coupon
            // that cannot be used gets coupons_cannot_use appended, while a greyed USED coupon
            // with canUse true shows only the formatted rule.
            if (!cardCoupon.getCanUse()) {
                holder.tv_rules.setText(String.format(context.getString(R.string.coupons_rules),
                        cardCoupon.getEnoughAmount()) + context.getString(R.string.coupons_cannot_use));
            }else{
                holder.tv_rules.setText(String.format(context.getString(R.string.coupons_rules),
                        cardCoupon.getEnoughAmount()));
            }
        }

        // Support text is shown only when a restriction description exists; because this runs
        // before the status checks, the EXPIRED branch below can still hide it.
        String restrictDesc = cardCoupon.getRestrictDesc();
        if (LangUtils.isEmpty(restrictDesc)) {
            holder.supportLayout.setVisibility(View.GONE);
        } else {
            holder.supportLayout.setVisibility(View.VISIBLE);
            holder.tvSupport.setText(restrictDesc);
        }
        holder.tv_name.setText(cardCoupon.getName());
        if (cardCoupon.getStatus() == CouponStatus.UNUSED) {
            holder.tv_is_used.setText(context.getString(R.string.coupons_unused));
        } else if(cardCoupon.getStatus() == CouponStatus.USED) {
            holder.tv_is_used.setText(context.getString(R.string.coupons_already_used));
        } else if(cardCoupon.getStatus() == CouponStatus.EXPIRED){
            holder.tv_is_used.setText(context.getString(R.string.coupons_expired));
            holder.supportLayout.setVisibility(View.GONE);
        } else {
            // Any status other than UNUSED, USED or EXPIRED is labelled as in use.
            holder.tv_is_used.setText(context.getString(R.string.coupons_using));
        }
        // A missing expiry time leaves the date empty rather than formatting null.
        holder.tv_date.setText(cardCoupon.getExpiredTime() != null ? format.format(cardCoupon.getExpiredTime())
                : "");

        // Both branches set visibility so a recycled row does not keep the previous coupon's check
        // mark.
        if (cardCoupon.isSelected()) {
            holder.iv_selected.setVisibility(View.VISIBLE);
        } else {
            holder.iv_selected.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches a row's child views in its tag; since rows are reused, getView rewrites every
     * displayed field each time.
     */
    private class ViewHolder {
        private TextView tv_icon;
        private TextView tv_money;
        private TextView tv_name;
        private TextView tv_rules;
        private TextView tv_is_used;
        private ImageView iv_selected;
        private TextView tv_date;

        private RelativeLayout layout_item;
        private RelativeLayout supportLayout;

        private TextView tvSupport;

    }

}
