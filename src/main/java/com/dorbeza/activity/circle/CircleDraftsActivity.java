/*
 * Shows the circle messages that are still waiting to be posted and lets the user delete or retry
 * each one. The list is read from CardMessagePostManager and reversed before the inner adapter
 * shows it. The activity registers with EventBus after the first load and reloads the list
 * whenever a post-state event carries a non-zero state. A delete click reloads at once and sets a
 * flag that is returned to the caller on back; a retry click removes the row locally and hands the
 * message back to the manager to post again.
 */
package com.dorbeza.activity.circle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardMessagePostManager;
import com.dorbeza.model.CardCircle;
import com.dorbeza.model.event.CircleMsgPostStateEvent;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 圈子缓存列表 activity
 */
public class CircleDraftsActivity extends BaseActivity {

    private ListView mListView;
    private CircleDraftsListAdapter mAdapter;
    /**
     * Set only by the delete button; onBackPressed returns it as the "circle_drafts_data_changed"
     * extra. A retry does not set it.
     */
    private boolean bDataChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_drafts);
        setTitle(getString(R.string.circle_draft_title), true);
        initUI();
        refreshData();
        
        // Registration comes after the first refreshData, so any later state change reloads the
        // list; onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onBackPressed() {
        // The result is set only on this path, so the caller gets the changed flag only when the
        // user leaves with back.
        Intent i = new Intent();
        i.putExtra("circle_drafts_data_changed", bDataChanged);
        setResult(Activity.RESULT_OK, i);
        super.onBackPressed();
    }

    private void initUI() {
        mListView = (ListView) findViewById(R.id.lv_circle_drafts);
        mAdapter = new CircleDraftsListAdapter(CircleDraftsActivity.this);
        mListView.setAdapter(mAdapter);

    }

    private void refreshData() {
        List<CardCircle> list = CardMessagePostManager.getInstance().getUnPostMsgs();
        if (LangUtils.isNotEmpty(list)) {
            // The manager's list is reversed in place, so rows appear in the opposite order to the
            // one the manager returns.
            Collections.reverse(list);
        }
        // setList copies the entries into the adapter's own list, so later changes to this list
        // object do not reach the adapter.
        mAdapter.setList(list);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCircleMsgPostStateEventMainThread(CircleMsgPostStateEvent event) {
    	LogUtils.d(">>>> CircleDraftsActivity onCircleMsgPostStateEventMainThread");
    	// A state of 0 is ignored; any other state reloads the drafts from the manager.
    	if (0 != event.state) {
            refreshData();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 草稿列表 adapter
     */
    public class CircleDraftsListAdapter extends BaseAdapter {
        /**
         * Stays null until the first non-empty setList, which is why getCount checks for null.
         */
        private List<CardCircle> mList;
        private Context mContext;

        public CircleDraftsListAdapter(Context con) {
            mContext = con;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public CardCircle getItem(int position) {
            // Only negative positions give null; a null list or a position past the end throws.
            return position < 0 ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever a row above is removed.
            return position;
        }

        public void setList(List<CardCircle> newList) {
            // The same ArrayList is cleared and refilled rather than replaced. An empty or null
            // newList leaves it empty or null, so getCount returns 0 and the list shows nothing.
            if (!LangUtils.isEmpty(mList)) {
                mList.clear();
            }
            if (!LangUtils.isEmpty(newList)) {
                if (mList == null) {
                    mList = new ArrayList<CardCircle>();
                }
                mList.addAll(newList);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int commentPostion, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final CardCircle cc;
            if (null == convertView) {
                holder = new ViewHolder();
                // Rows are inflated once and their child views cached in a ViewHolder on the tag,
                // so recycled rows skip findViewById.
                convertView = View.inflate(mContext, R.layout.circle_draft_list_item, null);
                holder.tvTypeTitle = (TextView) convertView.findViewById(R.id.tv_draft_title);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_draft_time);
                holder.tvGymName = (TextView) convertView.findViewById(R.id.tv_draft_gym);
                holder.tvRetry = (TextView) convertView.findViewById(R.id.tv_draft_retry);
                holder.tvDelete = (TextView) convertView.findViewById(R.id.tv_draft_delete);
                holder.tvSubhead = (TextView) convertView.findViewById(R.id.tv_draft_subhead);
                holder.ivDetailPic = (ImageView) convertView.findViewById(R.id.iv_draft_detail_pic);
                holder.tvDetail = (TextView) convertView.findViewById(R.id.tv_draft_detail);
                holder.tvFailTip = (TextView) convertView.findViewById(R.id.tv_draft_fail_tip);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A position at or past the end of the list returns the row untouched, so a recycled
            // row keeps whatever it showed before.
            if (LangUtils.isNotEmpty(mList) && mList.size() > commentPostion) {
                cc = mList.get(commentPostion);
            } else {
                cc = null;
            }
            if (null == cc) {
                return convertView;
            }

            holder.tvTypeTitle.setText(cc.getTypeTitile());

            Date date = LangUtils.formatDate(cc.getEditTime(), "yyyy-MM-dd'T'HH:mm:ss");
            // When the edit time does not parse, the time text is cleared.
            if (null != date) {
                holder.tvTime.setText(getBetweenMinutes(date, new Date()));
            } else {
                holder.tvTime.setText("");
            }
            
            // Messages of type 2 hide both the merchant name and the subhead; every other type
            // shows both.
            if (cc.getMsgType() == 2) {
            	holder.tvGymName.setVisibility(View.GONE);
                holder.tvSubhead.setVisibility(View.GONE);
            } else {
                holder.tvGymName.setVisibility(View.VISIBLE);
                holder.tvSubhead.setVisibility(View.VISIBLE);

                holder.tvGymName.setText(cc.getMerchantName());
                // The subhead is framed by a box-drawing dash on each side, for example "─ Yoga
                // ─".
                String subhead = String.format("\u2500 %s \u2500", cc.getSubHead());
                int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                // Both measure specs are unconstrained, so vW is whatever width the view measures
                // to as it stands. If vW is 0, the float % gives NaN, neither check matches and no
                // break is added.
                holder.tvSubhead.measure(w, h);
                int vW = holder.tvSubhead.getMeasuredWidth();
                Paint paint = holder.tvSubhead.getPaint();
                float tvWidth = paint.measureText(subhead);
                // keep the trailing dash on the same line as the text when the line would break right before it
                if (0 == (tvWidth - paint.measureText(" ─")) % vW
                        || 0 == (tvWidth - paint.measureText("─")) % vW) {
                    StringBuilder sb = new StringBuilder(subhead);
                    // The break goes three characters from the end. For "─ Yoga ─" (length 8) it
                    // lands at index 5, giving "─ Yog\na ─", so the last letter wraps together
                    // with the closing dash.
                    sb.insert(sb.length() - 3, "\n");
                    subhead = sb.toString();
                }
                SpannableString span = new SpannableString(subhead);
                // Only the first and last characters, the two dashes, are grey. The inserted break
                // sits before the final three characters, so the last character is still the dash.
                span.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(
                        R.color.text_color_gray)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(
                        R.color.text_color_gray)), subhead.length() - 1, subhead.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tvSubhead.setText(span);
            }
            
            List<String> picList = cc.getImgPathOrThumbUrls();
            if (LangUtils.isNotEmpty(picList)) {
                LogUtils.d("2424 picList.get(0)=%s", picList.get(0));
                holder.ivDetailPic.setVisibility(View.VISIBLE);
                Uri uri;
                // Paths starting with "http" are loaded as remote URLs; anything else is treated
                // as a local file path.
                if (picList.get(0).startsWith("http")) {
                    uri = Uri.parse(picList.get(0));
                } else {
                    uri = Uri.fromFile(new File(picList.get(0)));
                }
                // Only the first image is shown, decoded at 100 by 100 scaled units. The
                // placeholder shows while it loads and the error image shows on failure.
                Glide.with(mContext).load(uri).centerCrop().placeholder(R.drawable.ic_merchant_default_photo).error(R.drawable.default_pic_fail)
                        .override(ViewUtils.rp(100), ViewUtils.rp(100)).into(holder.ivDetailPic);
            } else {
                holder.ivDetailPic.setVisibility(View.GONE);
            }
            holder.tvDetail.setText(cc.getContent());

            holder.tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting goes through the manager and then reloads the whole list from it,
                    // so the row disappears without waiting for an event.
                    CardMessagePostManager.getInstance().removeMessageMark(cc);
                    refreshData();
                    bDataChanged = true;
                }
            });

            holder.tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is dropped from the adapter's own copy at once. Its mark is removed,
                    // saved again and the message is reposted; the result arrives later as a
                    // CircleMsgPostStateEvent, and a non-zero state reloads the list from the
                    // manager.
                    mList.remove(commentPostion);
                    CardMessagePostManager.getInstance().removeMessageMark(cc);
                    CardMessagePostManager.saveMessageMark(cc);
                    CardMessagePostManager.getInstance().postMessage(cc);
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        @SuppressLint("SimpleDateFormat")
        private String getBetweenMinutes(Date date1, Date date2) {
            String time = null;
            if (null != date1 && null != date2) {
                Calendar c1 = Calendar.getInstance();
                Calendar c2 = Calendar.getInstance();
                c1.setTime(date1);
                c2.setTime(date2);

                if (c1.after(c2)) {
                    String s = mContext.getResources().getString(R.string.circle_out_year_format);
                    SimpleDateFormat format = new SimpleDateFormat(s);
                    time = format.format(date1);
                } else {
                    // Years and days compare calendar fields, not elapsed time. From 31 December
                    // 23:50 to 1 January 00:10, betweenYears is 1 and the out-year format is used;
                    // from yesterday 23:50 to today 00:10, the day string is used for a 20-minute
                    // gap.
                    int betweenYears = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
                    int betweenDays = c2.get(Calendar.DAY_OF_YEAR) - c1.get(Calendar.DAY_OF_YEAR);
                    // Hours and minutes are whole units of elapsed milliseconds, cut off toward
                    // zero. For an edit at 10:00 read at 12:30, betweenHours is 2 and the hour
                    // format gets 2. At 10:45 read at 11:30 it is 0 hours, so the minute format
                    // gets 45.
                    int betweenHours = (int) ((c2.getTimeInMillis() - c1.getTimeInMillis()) / (3600 * 1000));
                    int betweenMinutes = (int) ((c2.getTimeInMillis() - c1.getTimeInMillis()) / (60 * 1000));

                    if (betweenYears >= 1) {
                        String s = mContext.getResources().getString(R.string.circle_out_year_format);
                        SimpleDateFormat format = new SimpleDateFormat(s);
                        time = format.format(date1);
                    } else {
                        if (betweenDays > 1) {
                            String s = mContext.getResources().getString(R.string.circle_year_format);
                            SimpleDateFormat format = new SimpleDateFormat(s);
                            time = format.format(date1);
                        } else {
                            if (betweenDays == 1) {
                                time = mContext.getResources().getString(R.string.circle_day_format);
                            } else {
                                if (betweenHours >= 1) {
                                    String s = mContext.getResources().getString(
                                            R.string.circle_hour_format);
                                    time = String.format(s, betweenHours);
                                } else {
                                    if (betweenMinutes >= 1) {
                                        String s = mContext.getResources().getString(
                                                R.string.circle_minu_format);
                                        time = String.format(s, betweenMinutes);
                                    } else {
                                        if (betweenMinutes < 1) {
                                            time = mContext.getResources().getString(
                                                    R.string.circle_l_minu_format);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return time;
        }

        /**
         * Holds the child views found once per inflated row, stored as the row's tag.
         */
        private class ViewHolder {
            TextView tvTypeTitle;
            TextView tvTime;
            TextView tvGymName;
            TextView tvSubhead;
            TextView tvFailTip;
            TextView tvRetry;
            TextView tvDelete;
            ImageView ivDetailPic;
            TextView tvDetail;
        }
    }
}
