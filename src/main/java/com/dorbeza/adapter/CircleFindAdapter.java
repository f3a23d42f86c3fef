/*
 * Feeds a list with one fixed header row followed by rows of up to three circle thumbnails.
 * setListData packs the incoming CardCircle list into three-slot units, and getCount and getItem
 * shift every unit down by one row to make room for the header. getView inflates or reuses a
 * three-cell row and binds each filled slot. A tapped cell carries a 1-based tag, and the click
 * reports the matching 0-based index of the original list through OnImgClickListner. setHeadView
 * must be called before row 0 is first drawn, because getView hands out that view as the header.
 */
package com.dorbeza.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorbeza.base.utils.XGlideUtils;
import com.dorbeza.model.CardCircle;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class CircleFindAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    private View headView;
    private List<CardCirclesUnit> cardCircleUnitList;

    /**
     * View type ids; both must stay within 0..getViewTypeCount()-1 for the list's view recycling.
     */
    private final int HEAD_VIEW_TYPE = 0;
    private final int FIND_IMGS_TYPE = 1;

    private OnImgClickListner onImgClickListener;

    /**
     * Holders are fields that each getView call overwrites, so they only refer to the row bound
     * last.
     */
    ViewHolderHead holderHead = null;
    ViewHolderFindImgs holderFindImgs = null;

    private View.OnClickListener mImgListLogoClicker;

    public void setOnImgClickListener(OnImgClickListner l) {
        this.onImgClickListener = l;
    }

    public CircleFindAdapter(Context context) {
        this.mContext = context;
        
        if (mImgListLogoClicker == null) {
            mImgListLogoClicker = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag is (row - 1) * 3 + slot, with slot 1..3, so subtracting 1 gives the
                    // flat list index. Example: the center cell of row 2 has tag (2 - 1) * 3 + 2 =
                    // 5 and reports 4, which is cardCircles.get(4).
                    int position = (Integer) v.getTag();
                    if (onImgClickListener != null) {
                        onImgClickListener.onImgClick(position - 1);
                    }
                }
            };
        }
    }

    public void setListData(List<CardCircle> cardCircles) {
        if (cardCircleUnitList == null) {
            cardCircleUnitList = new ArrayList<CardCirclesUnit>();
        }
        // Cleared first so each call replaces the rows rather than appending to them.
        cardCircleUnitList.clear();

        if (LangUtils.isNotEmpty(cardCircles)) {
            int circlesSize = cardCircles.size();
            // Ceiling division by three. For example, 7 circles give (7 + 2) / 3 = 3 units, and
            // the last unit holds only cardCircle0.
            int unitCount = (circlesSize + 2) / 3;

            for (int i = 0; i < unitCount; i++) {
                CardCirclesUnit ccu = new CardCirclesUnit();
                int baseIndex = i * 3;
                // Slot 0 is always filled, because baseIndex is below circlesSize for every i
                // below unitCount.
                ccu.cardCircle0 = cardCircles.get(baseIndex);

                if (baseIndex + 1 < circlesSize) {
                    ccu.cardCircle1 = cardCircles.get(baseIndex + 1);
                }

                if (baseIndex + 2 < circlesSize) {
                    ccu.cardCircle2 = cardCircles.get(baseIndex + 2);
                }

                cardCircleUnitList.add(ccu);
            }
        }

        notifyDataSetChanged();
    }

    public void setHeadView(View headView) {
        this.headView = headView;
    }

    @Override
    public int getCount() {
        // Always at least 1, so the header shows even with no data.
        return LangUtils.isEmpty(cardCircleUnitList) ? 1 : cardCircleUnitList.size() + 1;
    }

    @Override
    public CardCirclesUnit getItem(int position) {
        // Null for the header row; other positions are shifted down by one into the unit list.
        return (LangUtils.isEmpty(cardCircleUnitList) || position == 0) ? null : cardCircleUnitList.get(position - 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return HEAD_VIEW_TYPE;
        else {
            return FIND_IMGS_TYPE;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View v = convertView;

        if (type == HEAD_VIEW_TYPE) {
            v = convertView;
            // A new header takes the supplied headView itself, so row 0 always shows that one
            // instance; ViewHolderHead holds no views.
            if (v == null) {

                holderHead = new ViewHolderHead();
                v = headView;
                v.setTag(holderHead);
            } else {
                holderHead = (ViewHolderHead) v.getTag();
            }
        } else {
            v = convertView;
            if (v == null) {
                holderFindImgs = new ViewHolderFindImgs();

                v = View.inflate(mContext, R.layout.circle_fragment_find_unit, null);
                holderFindImgs.layoutLeft = (LinearLayout) ViewUtils.find(v, R.id.layout_left);
                holderFindImgs.ivLeft = (ImageView) ViewUtils.find(v, R.id.iv_left);

                holderFindImgs.layoutCenter = (LinearLayout) ViewUtils.find(v, R.id.layout_center);
                holderFindImgs.ivCenter = (ImageView) ViewUtils.find(v, R.id.iv_center);

                holderFindImgs.layoutRight = (LinearLayout) ViewUtils.find(v, R.id.layout_right);
                holderFindImgs.ivRight = (ImageView) ViewUtils.find(v, R.id.iv_right);
                v.setTag(holderFindImgs);
            } else {
                holderFindImgs = (ViewHolderFindImgs) v.getTag();
            }

            // Rows outside the unit list are returned without rebinding.
            if (LangUtils.isNotEmpty(cardCircleUnitList)) {
                if (position >= 1 && (position - 1) < cardCircleUnitList.size()) {
                    CardCirclesUnit ccu = cardCircleUnitList.get(position - 1);

                    if (ccu.cardCircle0 != null) {
                        holderFindImgs.layoutLeft.setVisibility(View.VISIBLE);
                        // 1-based tags; the shared click listener subtracts one when it reports
                        // the index.
                        holderFindImgs.layoutLeft.setTag((position - 1) * 3 + 1);
                        holderFindImgs.layoutLeft.setOnClickListener(mImgListLogoClicker);
                        // The left cell shows the default avatar until the thumbnail load replaces
                        // it.
                        holderFindImgs.ivLeft.setImageResource(R.drawable.ic_user_logo_default_88_in_user_info);
                        XGlideUtils.loadImage(holderFindImgs.ivLeft, ccu.cardCircle0.getHomeThumb(), true);
                    } else {
                        // INVISIBLE keeps the cell's space, so a short last row stays aligned.
                        // Clearing the listener stops a recycled cell from reporting a stale
                        // index.
                        holderFindImgs.layoutLeft.setVisibility(View.INVISIBLE);
                        holderFindImgs.layoutLeft.setOnClickListener(null);
                    }

                    if (ccu.cardCircle1 != null) {
                        holderFindImgs.layoutCenter.setVisibility(View.VISIBLE);
                        holderFindImgs.layoutCenter.setTag((position - 1) * 3 + 2);
                        holderFindImgs.layoutCenter.setOnClickListener(mImgListLogoClicker);
                        XGlideUtils.loadImage(holderFindImgs.ivCenter, ccu.cardCircle1.getHomeThumb(), true);
                    } else {
                        holderFindImgs.layoutCenter.setVisibility(View.INVISIBLE);
                        holderFindImgs.layoutCenter.setOnClickListener(null);
                    }

                    if (ccu.cardCircle2 != null) {
                        holderFindImgs.layoutRight.setVisibility(View.VISIBLE);
                        holderFindImgs.layoutRight.setTag((position - 1) * 3 + 3);
                        holderFindImgs.layoutRight.setOnClickListener(mImgListLogoClicker);
                        XGlideUtils.loadImage(holderFindImgs.ivRight, ccu.cardCircle2.getHomeThumb(), true);
                    } else {
                        holderFindImgs.layoutRight.setVisibility(View.INVISIBLE);
                        holderFindImgs.layoutRight.setOnClickListener(null);
                    }
                }
            }

        }
        return v;
    }

    @Override
    public void onClick(View v) {
    }

    private class ViewHolderHead {
    }

    private class ViewHolderFindImgs {
        LinearLayout layoutLeft;
        ImageView ivLeft;
        LinearLayout layoutCenter;
        ImageView ivCenter;
        LinearLayout layoutRight;
        ImageView ivRight;
    }

    private class CardCirclesUnit {
        public CardCircle cardCircle0;
        public CardCircle cardCircle1;
        public CardCircle cardCircle2;
    }

    /**
     * Receives the 0-based index into the list last passed to setListData.
     */
    public interface OnImgClickListner {
        void onImgClick(int position);
    }

}
