/*
 * Builds one pager page per advertisement message from a shared item layout, or a single
 * placeholder page when the message list is empty. The constructor and setLists copy the messages
 * into the adapter's own list and call initView, which builds every page up front into mViews;
 * instantiateItem only attaches those cached views. Clicking a page marks its message as seen,
 * stores the page index and the whole message list, hides the new mark, opens the message's URL
 * through JumpCenter and logs an "activities_click" event with the ad ID.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.model.AdvertisementMessage;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.view.SelectableRoundedImageView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class AdvertisementPagerAdapter extends PagerAdapter {
    private ArrayList<AdvertisementMessage> messageList;
    private Context                         mContext;
    private List<View>                      mViews;

    /**
     * The messages are copied into the adapter's own list, so later changes to the caller's list
     * do not reach the pages until setLists is called; a null context falls back to the
     * application context from CardManager.
     */
    public AdvertisementPagerAdapter(Context context, List<AdvertisementMessage> messageList) {
        if (this.messageList == null) {
            this.messageList = new ArrayList<AdvertisementMessage>();
        }
        if (mViews == null) {
            mViews = new ArrayList<View>();
        }
        this.mContext = context;
        if (mContext == null) {
            mContext = CardManager.getApplicationContext();
        }
        this.messageList.addAll(messageList);
        initView();
    }

    /**
     * Rebuilds every page at once after clearing the old ones, so a change to the messages is
     * visible only after this method runs.
     */
    private void initView() {
        mViews.clear();
        if (LangUtils.isEmpty(messageList)) { // 如果广告列表为空，构造一个对应的页面，显示无广告
            LinearLayout constractView = (LinearLayout) View.inflate(mContext, R.layout.ttt_viewpager_item_layout, null);
            SelectableRoundedImageView vPagerImage = (SelectableRoundedImageView) constractView.findViewById(R.id.image_id);
            ViewGroup.LayoutParams params = vPagerImage.getLayoutParams();
            // The image is five-sixths of SysUtils.WIDTH wide and 8/7 of that width tall, in
            // integer arithmetic; a WIDTH of 720 gives 600 by 685.
            params.width = SysUtils.WIDTH * 5 / 6;
            params.height = params.width * 8 / 7;
            vPagerImage.setLayoutParams(params);
            TextView textTitle = (TextView) constractView.findViewById(R.id.image_title);
            ViewGroup.LayoutParams titleParams = textTitle.getLayoutParams();
            titleParams.width = SysUtils.WIDTH * 5 / 6;
            textTitle.setLayoutParams(titleParams);
            TextView endTime = (TextView) constractView.findViewById(R.id.image_end_time);
            ViewGroup.LayoutParams endTimeParams = endTime.getLayoutParams();
            endTimeParams.width = SysUtils.WIDTH * 5 / 6;
            endTime.setLayoutParams(endTimeParams);
            vPagerImage.setDefaultImageResId(R.drawable.ic_advertisement_no);
            textTitle.setText(R.string.no_advertisement);
            endTime.setText("");
            mViews.add(constractView);
        } else {
            for (int index = 0; index < messageList.size(); index++) {
                // Copied into a final local so that each page's click listener keeps its own
                // index.
                final int skimPos = index;
                AdvertisementMessage advertisementMessage = messageList.get(index);
                LinearLayout viewObj = (LinearLayout) View.inflate(mContext, R.layout.ttt_viewpager_item_layout, null);
                SelectableRoundedImageView vPagerImage = (SelectableRoundedImageView) viewObj.findViewById(R.id.image_id);
                ViewGroup.LayoutParams params = vPagerImage.getLayoutParams();
                params.width = SysUtils.WIDTH * 5 / 6;
                params.height = params.width * 8 / 7;
                vPagerImage.setLayoutParams(params);
                TextView textTitle = (TextView) viewObj.findViewById(R.id.image_title);
                TextView endTime = (TextView) viewObj.findViewById(R.id.image_end_time);
                ViewGroup.LayoutParams titleParams = textTitle.getLayoutParams();
                titleParams.width = SysUtils.WIDTH * 5 / 6;
                textTitle.setLayoutParams(titleParams);
                ViewGroup.LayoutParams endTimeParams = endTime.getLayoutParams();
                endTimeParams.width = SysUtils.WIDTH * 5 / 6;
                endTime.setLayoutParams(endTimeParams);
                final ImageView newImageMark = (ImageView) viewObj.findViewById(R.id.new_img_mark);
                vPagerImage.setImageKey(advertisementMessage.getBitmapKey());
                newImageMark.setVisibility(advertisementMessage.getNew() ? View.VISIBLE : View.GONE);
                textTitle.setText(advertisementMessage.getAdTitle());
                // Only the first ten characters of the end value are passed into the formatted
                // resource string, so a value shorter than ten characters makes substring throw.
                endTime.setText(String.format(mContext.getResources().getString(R.string.advertisment_end), advertisementMessage.getAdEnd().substring(0, 10)));
                mViews.add(viewObj);
                viewObj.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index captured when the page was built is checked against the list's
                        // current size before it is used.
                        if (skimPos < messageList.size()) {
                            messageList.get(skimPos).setNew(false); // 设置已经浏览过
                            // 保存已经浏览的广告位置和广告消息
                            IOUtils.savePreferenceValue("ad_skim_position", String.valueOf(skimPos));
                            CardDataManager.save(messageList);
                            newImageMark.setVisibility(View.GONE);
                            JumpCenter.JumpWebActivity(mContext, messageList.get(skimPos).getAdUrl());
                            CardManager.logUmengEvent("activities_click", messageList.get(skimPos).getAdID());
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces the messages, rebuilds the pages and notifies the pager so that it reads the new
     * count.
     */
    public void setLists(List<AdvertisementMessage> messageList) {
        this.messageList.clear();
        if (this.messageList == null) {
            this.messageList = new ArrayList<AdvertisementMessage>();
        }
        this.messageList.addAll(messageList);
        initView();
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (LangUtils.isEmpty(mViews)) return null;
        if (position < mViews.size()) {
            container.addView(mViews.get(position));
            return mViews.get(position);
        }
        // A position past the cached pages returns the first page without adding it to the
        // container.
        return mViews.get(0);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by the View itself, matching instantiateItem, which returns the view it
        // attached.
        return view == object;
    }

    @Override
    public int getCount() {
        // After initView this is never zero, because an empty message list still yields the
        // placeholder page.
        return mViews == null ? 0 : mViews.size();
    }
}
