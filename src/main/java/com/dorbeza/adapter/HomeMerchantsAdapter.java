/*
 * Home-page list of merchants. setList copies merchants into the adapter, and getView draws each
 * row with name, follower count, address, a formatted distance, a follow button and a
 * not-supported label. Follow taps go through one shared click listener that reads the row index
 * stored on the button and forwards it to the registered OnCareItemClickListener. Indexes reported
 * to that listener and accepted by getItem are one-based, while getView reads the list by its
 * zero-based position, so the two agree after a shift by one.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorbeza.model.HomeMerchant;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页健身房列表页adapter
 */
public class HomeMerchantsAdapter extends BaseAdapter {

    /**
     * Stays null until a non-empty list is first given to setList, so every reader checks for
     * null.
     */
    private List<HomeMerchant> mLists;
    private Context mContext;
    /**
     * Receives follow-button taps; taps are dropped while it is null.
     */
    private OnCareItemClickListener mOnCareItemClickListener;
    private View.OnClickListener mOnCareClickListener;
    /**
     * Always one decimal digit and at least one integer digit, for example 0.5 becomes "0.5" and
     * 3.456 becomes "3.5".
     */
    private DecimalFormat mFormat = new DecimalFormat("#0.0");
    /**
     * Prefix put before every non-empty distance; it is read once when the adapter is created.
     */
    private String strDistanceTip = ViewUtils.getString(R.string.dist_tip);

    public HomeMerchantsAdapter(Context context) {
        this.mContext = context;
        mOnCareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag holds the one-based row index set in getView, boxed as an Integer.
                int merchantPosition = (int) v.getTag(R.attr.merchant_postion);
                if (mOnCareItemClickListener != null) {
                    mOnCareItemClickListener.onCareItemClick(v, merchantPosition);
                }
            }
        };
    }

    @Override
    public int getCount() {
        return null == mLists ? 0 : mLists.size();
    }

    @Override
    public HomeMerchant getItem(int position) {
        // One-based: position 1 returns the first merchant, and position 0 or anything above
        // getCount returns null, matching the index the follow listener reports.
        return (position > 0 && position <= getCount() && mLists != null) ? mLists.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Empties the existing list in place, then fills it from the new one, creating it on first
     * use; an empty or null argument leaves zero rows.
     */
    public void setList(List<HomeMerchant> newLists) {

        if (!LangUtils.isEmpty(mLists)) {
            mLists.clear();
        }

        if (!LangUtils.isEmpty(newLists)) {

            if (mLists == null) {
                mLists = new ArrayList<HomeMerchant>();
            }

            mLists.addAll(newLists);
        }

        this.notifyDataSetChanged();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_home_merchants, null);
            holder.tvMerchantName = (TextView) convertView.findViewById(R.id.tv_merchant_name);
            holder.tvCareNum = (TextView) convertView.findViewById(R.id.tv_merchant_care_num);
            holder.btnCare = (TextView) convertView.findViewById(R.id.tv_merchant_care);
            holder.vLineDistance = convertView.findViewById(R.id.view_vertical_line);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_merchant_distance);
            holder.tvLocation = (TextView) convertView.findViewById(R.id.tv_merchant_location);

            holder.ivNotSupportByXX = (TextView) convertView.findViewById(R.id.iv_not_support_by_xx);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A position outside the list leaves the recycled row showing its previous contents.
        if (LangUtils.isNotEmpty(mLists) && mLists.size() > position) {

            HomeMerchant merchant = mLists.get(position);
            holder.tvMerchantName.setText(merchant.getName());
            String strDistance = formatDistance(merchant.getDistance());
            holder.tvDistance.setText(strDistance);
            // The divider beside the distance is hidden whenever no distance text is shown.
            if (LangUtils.isEmpty(strDistance)) {
                holder.vLineDistance.setVisibility(View.GONE);
            } else {
                holder.vLineDistance.setVisibility(View.VISIBLE);
            }

            holder.tvLocation.setText(merchant.getLocation());
            holder.tvCareNum.setText(merchant.getFansCountDesc());

            // Both branches set text, colour and background, so a recycled row never keeps another
            // merchant's follow look.
            if (merchant.isFollowed()) {
                holder.btnCare.setText(R.string.is_favored);
                holder.btnCare.setTextColor(mContext.getResources().getColor(R.color.dark_shadow));
                holder.btnCare.setBackgroundResource(R.color.transparency);
            } else {
                holder.btnCare.setText(R.string.add_favor);
                holder.btnCare.setTextColor(mContext.getResources().getColorStateList(R.color.btn_orange_text));
                holder.btnCare.setBackgroundResource(R.drawable.corners_white_stroke_orange);
            }

            // Stored one-based: the row at position 0 reports 1, which getItem(1) maps back to
            // mLists.get(0).
            holder.btnCare.setTag(R.attr.merchant_postion, position + 1);
            // The same listener instance serves every row and tells rows apart only by this tag.
            holder.btnCare.setOnClickListener(mOnCareClickListener);

            // The label is shown only for merchants that do not support the card.
            if(merchant.isXXSupported()){
                holder.ivNotSupportByXX.setVisibility(View.GONE);
            }else{
                holder.ivNotSupportByXX.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }


    public void setOnCareItemClickListener(OnCareItemClickListener listener) {
        this.mOnCareItemClickListener = listener;
    }

    /**
     * Implemented by the screen to react to follow taps; position is the one-based row index.
     */
    public interface OnCareItemClickListener {
        void onCareItemClick(View view, int position);
    }

    /**
     * 返回格式化后的距离
     * <p/>
     * 如果距离不大于0，返回空串；
     * 如果距离(0,1000)的，展示“距离<1km”;
     * 如果距离[1000,10000)的，展示保留1位小数，如：距离3.5km；
     * 如果[10000,+∞)的，展示取整的公里数。如：距离12km，无论如何不展示小数
     *
     * @param distance 距离
     * @return 返回格式化后的距离串
     */
    private String formatDistance(double distance) {
        String strDistance = "";

        // Distances at or below one millionth of a metre count as missing and give an empty
        // string.
        if(distance <= 1.0E-6d){
            strDistance = "";
        }else if(distance > 1.0E-6d && distance <1000.0d){
            strDistance = strDistanceTip + "<1km" ;
        }else if(distance >= 1000.0d && distance < 10000.0d){
            // Rounding can reach the next range's look: 9999 m gives 9.999, which is formatted as
            // "10.0km".
            strDistance = strDistanceTip + mFormat.format(distance/1000) + "km";
        }else{
            // The int cast truncates, so 12800 m becomes 12km.
            strDistance = strDistanceTip + String.format("%dkm",(int)(distance/1000));
        }

        return strDistance;
    }

    /**
     * Caches the row's views, found once at inflation.
     */
    private class ViewHolder {

        private TextView tvMerchantName;        //健身房名称
        private TextView tvCareNum;             //健身房关注人数
        private TextView btnCare;               //加入关注按钮
        private View vLineDistance;             //竖直线
        private TextView tvDistance;            //健身房至手机最新位置距离
        private TextView tvLocation;            //地址信息

        //是否支持XX卡
        private TextView ivNotSupportByXX;
    }


}
