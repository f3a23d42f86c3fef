/*
 * Backs a search-result list of merchants. It keeps its own copy of the merchant list and draws
 * each row with the name, address and distance from the current device location. The first match
 * of the search text inside the name is coloured. setLists swaps the rows and redraws.
 * setSearchString only stores the text that getView reads later, so set it before the list
 * refreshes. Rows reuse inflated views through a ViewHolder kept in the view tag.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.maps2d.AMapUtils;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.model.CardMerchant;
import com.dorbeza.model.LocationCoordinate2D;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;

/**
 * 搜索返回结果适配器
 */
public class GYMSuggestionsAdapter extends BaseAdapter {

    private Context mCon;
    /**
     * Adapter-owned list that the constructor and setLists copy elements into, so later edits to
     * the caller's list do not change the rows.
     */
    private ArrayList<CardMerchant> gymLists;
    private String searchString;

    public GYMSuggestionsAdapter(Context con, ArrayList<CardMerchant> gymList) {
        this.mCon = con;

        // The field is always null at this point, so a new list is always created here.
        if (null == gymLists) {
            gymLists = new ArrayList<CardMerchant>();
        }
        if (LangUtils.isNotEmpty(gymList)) {
            gymLists.addAll(gymList);
        }

    }
    @Override
    public int getCount() {
        return LangUtils.isEmpty(gymLists) ?  0 : gymLists.size();
    }

    @Override
    public CardMerchant getItem(int position) {
        return  LangUtils.isEmpty(gymLists) ? null :  gymLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Clears and refills the same list object rather than replacing it, then notifies so the list
     * view redraws; a null or empty argument leaves zero rows.
     */
    public void setLists(ArrayList<CardMerchant> gymList) {
        gymLists.clear();
        if(LangUtils.isNotEmpty(gymList)) {
            gymLists.addAll(gymList);
        }
        this.notifyDataSetChanged();
    }


    /**
     * The text is only stored and nothing is redrawn here, so new text shows on the next getView
     * pass, for example after setLists.
     */
    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
    	if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mCon, R.layout.ui_address_search_item, null);
            holder.gymAddress = (TextView) convertView.findViewById(R.id.search_address_details);
            holder.gymName = (TextView) convertView.findViewById(R.id.search_address_main);
            holder.gymDistance = (TextView) convertView.findViewById(R.id.distance_to_location);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 设置GYM  名称  对比打印关键字  更换不同颜色
        String tmpStr = gymLists.get(position).getName();
        // Only the first occurrence is coloured: name "City Gym Gym" with search "Gym" gives
        // indexOf 5, so the span covers characters 5 to 8.
        if(tmpStr.contains(searchString)) {
            SpannableString spanStr = new SpannableString(tmpStr);
            // EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text inserted at either edge
            // of the match.
            spanStr.setSpan(new ForegroundColorSpan(mCon.getResources().getColor(R.color.papaya_primary_color)), tmpStr.indexOf(searchString), tmpStr.indexOf(searchString) + searchString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.gymName.setText(spanStr);
        } else {
            // The plain branch also drops any span left over from the row this recycled view
            // showed before.
            holder.gymName.setText(tmpStr);
        }

        // GYM 地址信息
		holder.gymAddress.setText(gymLists.get(position).getLocation());

        // GYM 距离信息
        if(CardLocationManager.getInstance().getLocation() != null) {
            // Straight-line distance in metres between the last known device location and the
            // merchant's coordinates.
            float betweenDistance = AMapUtils.calculateLineDistance(LocationCoordinate2D.toMapData(CardLocationManager.getInstance().getLocation()), LocationCoordinate2D.toMapData(gymLists.get(position).getLocationCoordinate2D()));

            // Anything under one kilometre is shown with the fixed value 1 in the "less than"
            // string.
            if (betweenDistance < 1000.0F) {
                holder.gymDistance.setText(String.format(mCon.getResources().getString(R.string.distance_less_to), 1));
            } else {
                // The float is cast to int before dividing, so kilometres are truncated: 2999.9 m
                // becomes 2999, then 2999 / 1000 = 2.
                holder.gymDistance.setText(String.format(mCon.getResources().getString(R.string.distance_equal_with), (int) betweenDistance / 1000));
            }
        } else {
            // The text is cleared rather than left alone, so a recycled row does not keep the
            // distance of the merchant it showed before.
            holder.gymDistance.setText("");
        }

		
		return convertView;
	}

	/**
	 * Holds the three text views found once at inflation, which saves repeated findViewById calls
	 * on every bind.
	 */
	private class ViewHolder {
        private TextView gymName;
        private TextView gymAddress;
        private TextView gymDistance;
    }
}
