/*
 * Binds promotion items to list rows using the view-holder pattern. It forwards two kinds of tap
 * to an optional handler: one on the rule text and one on the promotion area, which carries the
 * item's share title, description and link.
 */
package com.dorbeza.activity.promotion;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeza.base.adapter.XSimpleAdapter;
import com.dorbeza.model.response.PromotionItemsResponse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.xx.R;

import java.util.List;

public class PromotionItemAdapter extends XSimpleAdapter<PromotionItemsResponse.PromotionItem> {

    private OnItemClickHandler mItemClickHandler;

    public PromotionItemAdapter(Context context, List<PromotionItemsResponse.PromotionItem> dataList) {
        super(context, dataList);
    }

    public void setItemClickHandler(OnItemClickHandler itemClickHandler) {
        mItemClickHandler = itemClickHandler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when no recycled view is offered. Its child views are looked
        // up once and kept in the holder stored as the view's tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.promotion_list_item, null);

            viewHolder = new ViewHolder();

            viewHolder.tvRule = (TextView) convertView.findViewById(R.id.tv_rule);
            viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
            viewHolder.tvGym = (TextView) convertView.findViewById(R.id.tv_gym);
            viewHolder.tvCondition = (TextView) convertView.findViewById(R.id.tv_condition);
            viewHolder.tvBeginTime = (TextView) convertView.findViewById(R.id.tv_begin_time);
            viewHolder.tvEndTime = (TextView) convertView.findViewById(R.id.tv_end_time);
            viewHolder.llPromotion = (LinearLayout) convertView.findViewById(R.id.ll_promotion);

            // The rule click is the same for every row, so it is attached once at inflation. The
            // handler is read at click time, so a handler set later still takes effect.
            viewHolder.tvRule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickHandler != null) {
                        mItemClickHandler.onReadRuleClicked();
                    }
                }
            });

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows are rebound on every call, so each field in setData must be set in both
        // branches. Otherwise a row would show values left over from an earlier item.
        setData(viewHolder, getItem(position));
        return convertView;
    }

    private void setData(ViewHolder holder, final PromotionItemsResponse.PromotionItem item) {
        // A missing holder or item leaves the row unchanged.
        if (holder == null || item == null) return;

        // Both the price and the promotion amount below are divided by 100 before display. The
        // original price instead comes from item.getOriginPrice().
        holder.tvPrice.setText(String.valueOf(item.price / 100));
        holder.tvName.setText(item.name);

        String temp = String.format("原价%s元，购买优惠%s元", item.getOriginPrice(), item.promotionPrice / 100);
        holder.tvDesc.setText(temp);

        if (item.gym != null) {
            holder.tvGym.setText(item.gym.name);
        } else {
            holder.tvGym.setText("");
        }

        String strCondition;
        if (item.isForNew) {
            strCondition = "仅限新用户购买";
        } else {
            strCondition = "使用无限制";
        }
        holder.tvCondition.setText(strCondition);

        holder.tvBeginTime.setText(LangUtils.formatAlldayTime(item.startTime));
        holder.tvEndTime.setText(LangUtils.formatAlldayTime(item.endTime));

        // This listener is replaced on every bind because it captures the current item. Without a
        // share object the tap does nothing.
        holder.llPromotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickHandler != null && item.share != null) {
                    mItemClickHandler.onPopularizedViewClicked(item.share.title, item.share.desc,
                            item.share.link);
                }
            }
        });
    }

    private static class ViewHolder {
        TextView tvRule;
        TextView tvPrice;
        TextView tvName;
        TextView tvDesc;
        TextView tvGym;
        TextView tvCondition;
        TextView tvBeginTime;
        TextView tvEndTime;
        LinearLayout llPromotion;
    }

    public interface OnItemClickHandler {
        void onReadRuleClicked();

        void onPopularizedViewClicked(String title, String content, String url);
    }
}
