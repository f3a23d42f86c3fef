/*
 * Binds a list of CardOrder bookings to rows of an Android list. It groups the rows under a
 * section title and a day header, and decides for each row which action buttons show and whether
 * they look active. Data enters through the constructor, setDataList or addList, is read back by
 * getCount and getItem, and getView turns each order into a recycled row cached in a ViewHolder.
 * Five click listeners are built once in the constructor and shared by all rows. Each reads the
 * row position and a button type from view tags that getView writes, then forwards them to
 * whichever callback interface was registered through the two setters.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.manager.CardMessagePostManager;
import com.dorbeza.model.CardClass;
import com.dorbeza.model.CardOrder;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 我的预约列表适配器
 */
public class OrderListAdapter extends BaseAdapter {
    /**
     * The adapter's own list of orders. The constructor and setDataList copy items into it with
     * addAll, so later changes to the caller's list are not seen here. getView compares each row
     * with the one before it, so the order of this list decides where headers appear.
     */
    private List<CardOrder> mList;
    private Context mContext;

    /**
     * Which action a button shows. SHOW_REG and SHOW_COMMENT pick the label and listener of the
     * register-or-comment button. SHOW_INVITE and SHOW_PUNCH pick those of the invite-or-punch
     * button.
     */
    private static final int SHOW_REG = 0;
    private static final int SHOW_COMMENT = 1;
    private static final int SHOW_INVITE = 2;
    private static final int SHOW_PUNCH = 3;


    /**
     * Button states passed to the callbacks as nType. TYPE_START, TYPE_ING and TYPE_ALREADY get
     * the active text color, and TYPE_CANNOT gets the hint color. TYPE_CALENDAR is used only as
     * the calendar button's type.
     */
    public static final int TYPE_START = 0;
    public static final int TYPE_ING = 1;
    public static final int TYPE_ALREADY = 2;
    public static final int TYPE_CANNOT = 3;
    public static final int TYPE_CALENDAR = 4;

    /**
     * Working state for getView, kept in fields rather than locals. Every getView call with a
     * non-null item assigns both fields before reading them, so a value never carries over from an
     * earlier row.
     */
    private int nRegOrCommentBtnType = 0;
    private int nInviteOrPunchBtnType = 0;
    /**
     * Never reassigned in this class, so the calendar button always reports TYPE_CALENDAR.
     */
    private int mAddToCalendar = TYPE_CALENDAR;

    public OrderListAdapter(Context con, List<CardOrder> list) {
        mContext = con;
        if (mList == null) {
            mList = new ArrayList<CardOrder>();
        }
        if (LangUtils.isNotEmpty(list)) {
            mList.addAll(list);
        }

        // Each listener is created once and shared by every row, which is why the row position and
        // button type come from view tags rather than from the listener itself. A click with no
        // registered callback is dropped.
        mOnClickListenerReg = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // getView sets both keyed tags before attaching this listener, so the casts find
                // Integer values.
                int nPos = (Integer) v.getTag(R.attr.order_postion);
                int nType = (Integer) v.getTag(R.attr.btn_type);
                if (mOnRegOrCommentItemClickListener != null) {
                    mOnRegOrCommentItemClickListener.onRegisterClick(v, nPos, nType);
                }
            }
        };

        mOnClickListenerComment = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int nPos = (Integer) v.getTag(R.attr.order_postion);
                int nType = (Integer) v.getTag(R.attr.btn_type);
                if (mOnRegOrCommentItemClickListener != null) {
                    mOnRegOrCommentItemClickListener.onCommentClick(v, nPos, nType);
                }
            }
        };

        mOnClickListenerInvite = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int nPos = (Integer) v.getTag(R.attr.order_postion);
                int nType = (Integer) v.getTag(R.attr.btn_type);
                if (mOnInviteOrPunchItemClickListener != null) {
                    mOnInviteOrPunchItemClickListener.onInviteClick(v, nPos, nType);
                }
            }
        };
        mOnClickListenerPunch = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int nPos = (Integer) v.getTag(R.attr.order_postion);
                int nType = (Integer) v.getTag(R.attr.btn_type);
                if (mOnInviteOrPunchItemClickListener != null) {
                    mOnInviteOrPunchItemClickListener.onPunchClick(v, nPos, nType);
                }
            }
        };

        // The calendar button reports through the invite-or-punch callback interface. If only
        // OnRegOrCommentItemClickListener is registered, calendar clicks reach no callback.
        mOnClickLisenerCalendar = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int nPos = (Integer) v.getTag(R.attr.order_postion);
                int nType = (Integer) v.getTag(R.attr.btn_type);
                if (mOnInviteOrPunchItemClickListener != null) {
                    mOnInviteOrPunchItemClickListener.onCalendarClick(v, nPos, nType);
                }
            }
        };
    }

    /**
     * 设置预约数据源
     *
     * @param list
     */
    public void setDataList(List<CardOrder> list) {
        // Replaces the content by clearing first and then copying, so a null or empty list leaves
        // the adapter empty. Unlike addList, the refresh is handed to ViewUtils.runInHandlerThread
        // rather than called directly.
        if (mList != null) {
            mList.clear();
        }
        if (LangUtils.isNotEmpty(list)) {
            mList.addAll(list);
        }
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        // Treats a missing list as empty.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public CardOrder getItem(int position) {
        // Returns null for a position at or past the end instead of throwing. getView relies on
        // this when it fetches the row and its predecessor.
        return mList != null && mList.size() > position ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when items are inserted or removed.
        return position;
    }

    public void addList(List<CardOrder> addList) {
        // Appends without clearing. A null list changes nothing and skips the refresh, while an
        // empty non-null list still triggers notifyDataSetChanged directly on the calling thread.
        if (mList == null) {
            mList = new ArrayList<CardOrder>();
        }
        if (addList != null) {
            mList.addAll(addList);
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Holds the row's child views, looked up once when a row is inflated and kept as the row's
     * plain tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private TextView tvHeadDate;
        private TextView tvOrderCode;
        private TextView tvOrderStatus;
        private TextView tvOrderName;
        private TextView tvOrderTime;
        private TextView tvMerchantName;
        private ImageView ivClassType;
        private TextView tvOrderNoticeTitle;
        private TextView tvOrderNotice;
        private View vHeadLogo;
        private View tvOrderLine;

        private RelativeLayout layoutUnfinished;

        private TextView tvTitle;
        private TextView btnRegisterOrComment;
        private View lineView;
        private TextView btnInviteOrPunch;
        private TextView btnCalendarAdd;
        private LinearLayout layoutTitle;
        private RelativeLayout layoutWholeItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a fresh row must be inflated. Otherwise the recycled row's
        // holder is reused, and every view below must be reset because it still shows the previous
        // order.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.my_order_list_item, null);
            holder.tvHeadDate = (TextView) convertView.findViewById(R.id.tv_head_date);
            holder.tvOrderCode = (TextView) convertView.findViewById(R.id.tv_code);
            holder.tvOrderStatus = (TextView) convertView.findViewById(R.id.tv_status);
            holder.tvOrderName = (TextView) convertView.findViewById(R.id.tv_order_name);
            holder.tvOrderTime = (TextView) convertView.findViewById(R.id.tv_order_time);
            holder.tvMerchantName = (TextView) convertView.findViewById(R.id.tv_merchant_name);
            holder.ivClassType = (ImageView) convertView.findViewById(R.id.iv_type);
            holder.tvOrderNoticeTitle = (TextView) convertView.findViewById(R.id.tv_care_prefix);
            holder.tvOrderNotice = (TextView) convertView.findViewById(R.id.tv_care);
            holder.tvOrderLine = convertView.findViewById(R.id.line_horizontal_1);
            holder.vHeadLogo = convertView.findViewById(R.id.v_head_logo);

            holder.layoutUnfinished = (RelativeLayout) convertView.findViewById(R.id.layout_unfinished);

            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.btnInviteOrPunch = (TextView) convertView.findViewById(R.id.tv_invite_or_share);
            holder.btnRegisterOrComment = (TextView) convertView.findViewById(R.id.tv_register_or_comment);
            holder.btnCalendarAdd = (TextView) convertView.findViewById(R.id.tv_add_to_local_calendar);
            holder.lineView = convertView.findViewById(R.id.line_vertical1);
            holder.layoutTitle = (LinearLayout) convertView.findViewById(R.id.layout_title);
            holder.layoutWholeItem = (RelativeLayout) convertView.findViewById(R.id.layout_item);

            // The plain tag holds the holder, while the buttons use keyed tags, so the two do not
            // overwrite each other.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // getItem returns null past the end, and in that case the recycled row is returned
        // unchanged.
        CardOrder item = getItem(position);
        CardOrder preItem = null;
        if (position > 0) {
            preItem = getItem(position - 1);
        }
        if (item != null) {
            boolean isDateChanged = false;
            boolean isNewTitle = false;
            // Section titles assume unexpired orders come before expired ones. For the sequence
            // open, open, expired, expired, a title shows at row 0 with ready_to_start and at row
            // 2 with finished. An open row that follows an expired one gets no title.
            if (position == 0) {
                isNewTitle = true;
                holder.layoutTitle.setVisibility(View.VISIBLE);
                holder.tvTitle.setText(!item.isExpired() ? R.string.ready_to_start : R.string.finished);
            } else if (preItem != null && !preItem.isExpired() && item.isExpired()) {
                isNewTitle  = true;
                holder.layoutTitle.setVisibility(View.VISIBLE);
                holder.tvTitle.setText(R.string.finished);
            } else {
                holder.layoutTitle.setVisibility(View.GONE);
            }

            // Row 0 has no predecessor, so its date header comes from isNewTitle instead.
            isDateChanged = preItem != null && !LangUtils.isSameDay(preItem.getStartTime(), item.getStartTime());

            // The day header shows at a section start or wherever the start day differs from the
            // row above. For example, two orders starting on the same day show it only on the
            // first, unless a section title falls between them.
            if (isNewTitle || isDateChanged) {
                holder.vHeadLogo.setVisibility(View.VISIBLE);
                holder.tvHeadDate.setVisibility(View.VISIBLE);
                holder.tvHeadDate.setText(LangUtils.formatDate(item.getStartTime(), mContext.getString(R.string.format_ignore_year_month_hour)));
            } else {
                holder.vHeadLogo.setVisibility(View.GONE);
                holder.tvHeadDate.setVisibility(View.GONE);
            }

            String notice = item.getNotice();
            // All three notice views hide together. The old notice text stays in the hidden view
            // until a row with a notice overwrites it.
            if (LangUtils.isEmpty(notice)) {
                holder.tvOrderNoticeTitle.setVisibility(View.GONE);
                holder.tvOrderNotice.setVisibility(View.GONE);
                holder.tvOrderLine.setVisibility(View.GONE);
            } else {
                holder.tvOrderNoticeTitle.setVisibility(View.VISIBLE);
                holder.tvOrderNotice.setText(item.getNotice());
                holder.tvOrderNotice.setVisibility(View.VISIBLE);
                holder.tvOrderLine.setVisibility(View.VISIBLE);
            }
            // A null class name or merchant name clears the recycled text.
            if (item.getClassName() != null) {
                holder.tvOrderName.setText(item.getClassName());
            } else {
                holder.tvOrderName.setText("");
            }
            // Start and end are formatted with the same pattern and joined by a hyphen.
            String strFormat = mContext.getString(R.string.fomat_ignore_year_month_day_week);
            holder.tvOrderTime.setText(LangUtils.formatDate(
                    item.getStartTime(), strFormat) + "-"
                    + LangUtils.formatDate(
                    item.getEndTime(), strFormat));
            if (item.getMerchantName() != null) {
                holder.tvMerchantName.setText(item.getMerchantName());
            } else {
                holder.tvMerchantName.setText("");
            }
            holder.ivClassType.setImageResource(CardClass.getClassTypeDrawableID(item.getClassType()));

            int showReg = SHOW_REG;
            int showInvite = SHOW_INVITE;
            String strOrderCode = null;
            // Orders that have not expired show the unfinished panel and pick their buttons from
            // the order status. Expired orders go to the else branch.
            if (!item.isExpired()) {
                holder.layoutUnfinished.setVisibility(View.VISIBLE);

                //未结束
                holder.btnCalendarAdd.setTag(R.attr.order_postion, position);
                holder.btnCalendarAdd.setTag(R.attr.btn_type, mAddToCalendar);

                int nColorTextCode = 0;
                int nColorStatus = 0;
                String strStatus = null;

                // Each case sets both button types and the calendar button's visibility and
                // listener, so nothing carries over from a recycled row.
                switch (item.getOrderStatus()) {
                    case OrderStatusUnused:
                        //未使用
                        holder.btnCalendarAdd.setVisibility(View.VISIBLE);
                        holder.lineView.setVisibility(View.VISIBLE);
                        holder.btnCalendarAdd.setOnClickListener(mOnClickLisenerCalendar);
                        nColorTextCode = mContext.getResources().getColor(R.color.text_color_net_btn);

                        // An order code that is null or the literal text "null" is shown as the
                        // cancel message instead.
                        if (item.getOrderCode() == null || "null".equals(item.getOrderCode())) {
                            strOrderCode = mContext.getString(R.string.order_prefix_cancel_msg);
                        } else {
                            strOrderCode = item.getShowOrderCode();
                        }

                        strStatus = mContext.getString(R.string.order_prefix_unused);
                        nColorStatus = mContext.getResources().getColor(R.color.papaya_primary_color);

                        showInvite = SHOW_INVITE;
                        nInviteOrPunchBtnType = TYPE_START;

                        showReg = SHOW_REG;
                        // Register is active only when getCoType() is 1; any other value shows it
                        // disabled.
                        if (item.getCoType() == 1) {
                            nRegOrCommentBtnType = TYPE_START;
                        } else {
                            nRegOrCommentBtnType = TYPE_CANNOT;
                        }
                        break;
                    // A finished order that has not expired. The calendar button and unfinished
                    // panel are hidden, and comment and punch are both active. strOrderCode stays
                    // null in this case, so the code text is set to null below.
                    case OrderStatusFinished:
                        //已结束
                        holder.btnCalendarAdd.setVisibility(View.GONE);
                        holder.lineView.setVisibility(View.GONE);
                        holder.btnCalendarAdd.setOnClickListener(null);
                        nColorStatus = mContext.getResources().getColor(R.color.text_color_deep_gray);
                        nColorTextCode = mContext.getResources().getColor(R.color.text_color_gray);
                        strStatus = mContext.getString(R.string.order_prefix_finished);
                        holder.layoutUnfinished.setVisibility(View.GONE);
                        holder.tvOrderStatus.setVisibility(View.VISIBLE);
                        holder.tvOrderStatus.setText("");
                        showInvite = SHOW_PUNCH;
                        nInviteOrPunchBtnType = TYPE_START;

                        showReg = SHOW_COMMENT;
                        nRegOrCommentBtnType = TYPE_START;
                        break;
                    // Any other status is shown like an unused order, but with both action buttons
                    // disabled.
                    default:
                        holder.btnCalendarAdd.setVisibility(View.VISIBLE);
                        holder.lineView.setVisibility(View.VISIBLE);
                        holder.btnCalendarAdd.setOnClickListener(mOnClickLisenerCalendar);
                        nColorTextCode = mContext.getResources().getColor(R.color.text_color_net_btn);
                        strOrderCode = item.getShowOrderCode();
                        strStatus = mContext.getString(R.string.order_prefix_unused);
                        nColorStatus = mContext.getResources().getColor(R.color.papaya_primary_color);
                        holder.tvOrderCode.setTextColor(mContext.getResources().getColor(R.color.text_color_net_btn));
                        showInvite = SHOW_INVITE;
                        nInviteOrPunchBtnType = TYPE_CANNOT;

                        showReg = SHOW_REG;
                        nRegOrCommentBtnType = TYPE_CANNOT;
                        break;
                }
                holder.tvOrderCode.setTextColor(nColorTextCode);
                holder.tvOrderCode.setText(strOrderCode);

                holder.tvOrderStatus.setText(strStatus);
                holder.tvOrderStatus.setTextColor(nColorStatus);
                // A getCoType() of 0 or 2 hides the status label whatever the case above chose;
                // other values show it.
                if (item.getCoType() == 0 || item.getCoType() == 2) {
                    holder.tvOrderStatus.setVisibility(View.GONE);
                } else {
                    holder.tvOrderStatus.setVisibility(View.VISIBLE);
                }

            } else {
                //已结束
                holder.layoutUnfinished.setVisibility(View.GONE);
                // Expired rows hide the calendar button and drop its listener, so a recycled row
                // cannot fire onCalendarClick.
                holder.btnCalendarAdd.setVisibility(View.GONE);
                holder.lineView.setVisibility(View.GONE);
                holder.btnCalendarAdd.setOnClickListener(null);
                holder.tvOrderStatus.setVisibility(View.VISIBLE);
                holder.tvOrderStatus.setText("");
                // Expired but unused orders show punch and comment, both disabled. Any other
                // status keeps the SHOW_INVITE and SHOW_REG defaults set above, with both
                // button types disabled.
                if (item.getOrderStatus() == CardOrder.OrderStatus.OrderStatusUnused) {
                    showInvite = SHOW_PUNCH;
                    nInviteOrPunchBtnType = TYPE_CANNOT;

                    showReg = SHOW_COMMENT;
                    nRegOrCommentBtnType = TYPE_CANNOT;

                } else if (item.getOrderStatus() == CardOrder.OrderStatus.OrderStatusFinished) {
                    showInvite = SHOW_PUNCH;
                    nInviteOrPunchBtnType = TYPE_START;

                    showReg = SHOW_COMMENT;
                    nRegOrCommentBtnType = TYPE_START;
                } else {
                    nInviteOrPunchBtnType = TYPE_CANNOT;
                    nRegOrCommentBtnType = TYPE_CANNOT;
                }
            }

            //邀请朋友or打卡按钮
            String strBtnInviteOrPunch = null;
            // The status logic above only chooses TYPE_START or TYPE_CANNOT. This step refines
            // TYPE_START by checking the order's own flag first and then a pending local message.
            // For example, an open unused order that is not yet invited, but has a message from
            // CardMessagePostManager.getLocalMessage(item, 0), ends as TYPE_ING with the
            // order_invite_ing label. The invite lookup passes 0 and the punch lookup passes 1.
            if (showInvite == SHOW_INVITE) {
                strBtnInviteOrPunch = mContext.getString(R.string.order_invite);
                if (nInviteOrPunchBtnType == TYPE_START) {
                    if (item.isAlreadyInvite()) {
                        //已邀请
                        nInviteOrPunchBtnType = TYPE_ALREADY;
                        strBtnInviteOrPunch = mContext.getString(R.string.order_invite_already);
                    } else if (CardMessagePostManager.getLocalMessage(item, 0) != null) {
                        //正在邀请
                        nInviteOrPunchBtnType = TYPE_ING;
                        strBtnInviteOrPunch = mContext.getString(R.string.order_invite_ing);
                    }
                }
            } else {
                strBtnInviteOrPunch = mContext.getString(R.string.order_punch);
                if (nInviteOrPunchBtnType == TYPE_START) {
                    if (item.isAlreadyPunch()) {
                        //已打卡
                        nInviteOrPunchBtnType = TYPE_ALREADY;
                        strBtnInviteOrPunch = mContext.getString(R.string.order_punch_already);
                    } else if (CardMessagePostManager.getLocalMessage(item, 1) != null) {
                        //正在打卡
                        nInviteOrPunchBtnType = TYPE_ING;
                        strBtnInviteOrPunch = mContext.getString(R.string.order_punch_ing);
                    }
                }
            }
            holder.btnInviteOrPunch.setText(strBtnInviteOrPunch);
            // TYPE_START, TYPE_ING and TYPE_ALREADY use a color state list, while TYPE_CANNOT gets
            // flat hint gray. A listener is attached in every state, so the button still reports
            // clicks and passes the resolved type to the callback.
            if (nInviteOrPunchBtnType == TYPE_START
                    || nInviteOrPunchBtnType == TYPE_ALREADY
                    || nInviteOrPunchBtnType == TYPE_ING) {
                holder.btnInviteOrPunch.setTextColor(mContext.getResources().getColorStateList(R.color.btn_gray_66_text));
            } else {
                holder.btnInviteOrPunch.setTextColor(mContext.getResources().getColor(R.color.hint_gray));
            }
            // Position and resolved type are written before the listener is attached, so a click
            // reports this row's final state. For example, a finished order that was already
            // punched sends TYPE_ALREADY to onPunchClick.
            holder.btnInviteOrPunch.setTag(R.attr.order_postion, position);
            holder.btnInviteOrPunch.setTag(R.attr.btn_type, nInviteOrPunchBtnType);
            // showInvite is always SHOW_INVITE or SHOW_PUNCH at this point, so one of these
            // listeners always replaces the one a recycled row had.
            if (showInvite == SHOW_INVITE) {
                holder.btnInviteOrPunch.setOnClickListener(mOnClickListenerInvite);
            } else if (showInvite == SHOW_PUNCH) {
                holder.btnInviteOrPunch.setOnClickListener(mOnClickListenerPunch);
            }

            //签到or评论按钮
            if (showReg == SHOW_REG) {
                holder.btnRegisterOrComment.setText(R.string.order_auto_register);
            } else if (showReg == SHOW_COMMENT) {
                holder.btnRegisterOrComment.setText(R.string.order_comment);
            }
            if (nRegOrCommentBtnType == TYPE_START) {
                holder.btnRegisterOrComment.setTextColor(mContext.getResources().getColorStateList(R.color.btn_gray_66_text));
            } else {
                holder.btnRegisterOrComment.setTextColor(mContext.getResources().getColor(R.color.hint_gray));
            }
            holder.btnRegisterOrComment.setTag(R.attr.order_postion, position);
            holder.btnRegisterOrComment.setTag(R.attr.btn_type, nRegOrCommentBtnType);
            if (showReg == SHOW_REG) {
                holder.btnRegisterOrComment.setOnClickListener(mOnClickListenerReg);
            } else if (showReg == SHOW_COMMENT) {
                holder.btnRegisterOrComment.setOnClickListener(mOnClickListenerComment);
            }
        }

        return convertView;
    }

    /**
     * Callbacks registered by the owner. Either may be null, and then its clicks are dropped.
     */
    private OnRegOrCommentItemClickListener mOnRegOrCommentItemClickListener;
    private OnInviteOrPunchItemClickListener mOnInviteOrPunchItemClickListener;
    private OnClickListener mOnClickListenerInvite;
    private OnClickListener mOnClickListenerPunch;
    private OnClickListener mOnClickListenerReg;
    private OnClickListener mOnClickListenerComment;
    private OnClickListener mOnClickLisenerCalendar;

    /**
     * Receives register-or-comment button clicks with the row position and a button type from the
     * TYPE_ constants.
     */
    public interface OnRegOrCommentItemClickListener {
        void onRegisterClick(View v, int nPos, int nType);

        void onCommentClick(View v, int nPos, int nType);
    }

    /**
     * Replaces any earlier listener, and null stops these callbacks. It can be set at any time,
     * because the shared click listeners read this field when the click happens.
     */
    public void setOnRegOrCommentItemClickListener(OnRegOrCommentItemClickListener listener) {
        mOnRegOrCommentItemClickListener = listener;
    }

    /**
     * Receives invite-or-punch button clicks, and also calendar button clicks, whose nType is
     * TYPE_CALENDAR.
     */
    public interface OnInviteOrPunchItemClickListener {
        void onInviteClick(View v, int nPos, int nType);

        void onPunchClick(View v, int nPos, int nType);

        void onCalendarClick(View v, int nPos, int nType);
    }

    /**
     * Replaces any earlier listener. The invite, punch and calendar clicks all route to the one
     * object set here.
     */
    public void setOnInviteOrPunchItemClickListener(OnInviteOrPunchItemClickListener listener) {
        mOnInviteOrPunchItemClickListener = listener;
    }
}
