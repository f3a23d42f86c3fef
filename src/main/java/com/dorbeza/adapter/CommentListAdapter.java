/*
 * Binds a list of CardComment objects to comment_item rows, showing author name, text, like count
 * and state, date, course icons, avatar, a picture grid and a one-to-five star rating. Callers
 * fill it through setList and register the praise and image listeners. Each row stores its list
 * position as a view tag, and the shared click listeners read that tag back to know which comment
 * was tapped. Tapping an avatar opens UserHomePageActivity for the comment's user id, which needs
 * the Context passed in to be a BaseActivity. Rows are recycled through ViewHolder, so each bind
 * sets again the views it changes.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardManager;
import com.dorbeza.model.CardComment;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.view.CollapsibleBlueTextView;
import com.dorbeza.view.NoScrollGridView;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class CommentListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Null until setList first receives a non-empty list; until then getCount reports zero.
     */
    private List<CardComment> mList;
    private OnImageItemClickListener mOnImageItemClickListener;
    /**
     * Optional; when null, taps on the praise area do nothing.
     */
    private OnPraiseClickListner mOnPraiseClickListner;
    /**
     * One instance serves every row's avatar; it finds the comment from the Integer tag set in
     * getView.
     */
    private OnClickListener mOnClickUserLogo;
    /**
     * One instance serves every row's praise layout. It reads mOnPraiseClickListner at click time,
     * so a listener set after binding still receives the taps.
     */
    private OnClickListener mOnClickPraiseListener;

    public CommentListAdapter(Context con) {
        mContext = con;
        mOnClickPraiseListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The tag must be the Integer set in getView; a view without that tag fails the
                // unboxing.
                final int commentPostion = (Integer) v.getTag();
                if (mOnPraiseClickListner != null) {
                    mOnPraiseClickListner.onPraiseClick(v, commentPostion);
                }
            }
        };
        if (mOnClickUserLogo == null) {
            mOnClickUserLogo = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int commentPostion = (Integer) v.getTag();
                    CardComment comment = null;
                    // Guards against a stale position after the list shrank: a tag at or beyond
                    // the current size leaves comment null and the tap is ignored.
                    if (LangUtils.isNotEmpty(mList) && mList.size() > commentPostion) {
                        comment = mList.get(commentPostion);
                    }
                    // Only a user id of zero or more opens the home page; negative ids are
                    // skipped.
                    if (comment != null && comment.getUserID() > -1) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("current_user_id", comment.getUserID());
                        // The cast needs mContext to be a BaseActivity; any other Context type
                        // throws ClassCastException here.
                        JumpCenter.Jump2Activity((BaseActivity) mContext, UserHomePageActivity.class, -1,
                                        bundle);
                    }

                }
            };
        }
    }


    /**
     * 图片单击监听事件
     * 
     * @param onImageItemClickListener
     */
    public void setOnImageItemClickListener(OnImageItemClickListener onImageItemClickListener) {
        mOnImageItemClickListener = onImageItemClickListener;
    }

    /**
     * 评论赞单击事件
     * 
     * @param onPraiseClickListner
     */
    public void setOnPraiseClickListner(OnPraiseClickListner onPraiseClickListner) {
        mOnPraiseClickListner = onPraiseClickListner;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public CardComment getItem(int position) {
        // Negative positions give null; other positions go straight to the list.
        return position < 0 || mList == null ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 添加数据
     * 
     * @param data
     */
    public void setList(List<CardComment> data) {
        // Clears and refills rather than replacing, so the adapter keeps its own list holding a
        // copy of the caller's elements; an empty or null argument leaves the adapter with no
        // rows.
        if (!LangUtils.isEmpty(mList)) {
            mList.clear();
        }
        if (!LangUtils.isEmpty(data)) {
            // Created lazily on the first non-empty data.
            if (mList == null) {
                mList = new ArrayList<>();
            }
            mList.addAll(data);
        }
        // Runs in every case, so an emptied list also refreshes the view.
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int commentPostion, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // The first use of a row inflates comment_item and caches every child view in a ViewHolder
        // stored as the view's tag; recycled rows reuse that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.comment_item, null);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvDec = (CollapsibleBlueTextView) convertView.findViewById(R.id.tv_dec);
            holder.tvPraiseNum = (TextView) convertView.findViewById(R.id.tv_praise_num);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.ivLogo = (RoundLazyImageView) convertView.findViewById(R.id.iv_user_logo);
            holder.ivLevel1 = (ImageView) convertView.findViewById(R.id.iv_judge_1);
            holder.ivLevel2 = (ImageView) convertView.findViewById(R.id.iv_judge_2);
            holder.ivLevel3 = (ImageView) convertView.findViewById(R.id.iv_judge_3);
            holder.ivLevel4 = (ImageView) convertView.findViewById(R.id.iv_judge_4);
            holder.ivLevel5 = (ImageView) convertView.findViewById(R.id.iv_judge_5);
            holder.layoutPraise = (LinearLayout) convertView.findViewById(R.id.layout_praise);
            holder.ivPraise = (ImageView) convertView.findViewById(R.id.iv_praise);
            holder.ivCourseSwim = (ImageView) convertView.findViewById(R.id.iv_swim);
            holder.ivCourseBike = (ImageView) convertView.findViewById(R.id.iv_bike);
            holder.ivCourseDance = (ImageView) convertView.findViewById(R.id.iv_dance);
            holder.ivCourseHickey = (ImageView) convertView.findViewById(R.id.iv_hickey);
            holder.ivCourseWushu = (ImageView) convertView.findViewById(R.id.iv_wushu);
            holder.ivCourseYoga = (ImageView) convertView.findViewById(R.id.iv_yoga);
            holder.gvPics = (NoScrollGridView) convertView.findViewById(R.id.gv_pic);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CardComment uc = null;
        // Same bounds guard as the avatar listener; an out-of-range position leaves uc null and
        // the row is returned unchanged.
        if (LangUtils.isNotEmpty(mList) && mList.size() > commentPostion) {
            uc = mList.get(commentPostion);
        }
        if (uc != null) {
            String nickName = "";
            if (uc.getUserName() != null) {
                nickName = uc.getUserName();
            }
            // An empty or null user name falls back to the phone number of
            // CardManager.getCardUser(), masked by keeping characters 0 to 2 and 7 to 10 around
            // four asterisks. For an 11-character number that shows the first three and last four
            // characters. A number shorter than 11 characters throws inside substring; the
            // exception is swallowed and the name stays empty.
            if (nickName.equals("")) {
                if (CardManager.getCardUser() != null
                                && LangUtils.isNotEmpty(CardManager.getCardUser().getPhoneNumber())) {
                    try {
                        nickName =
                                        CardManager.getCardUser().getPhoneNumber().substring(0, 3) + "****"
                                                        + CardManager.getCardUser().getPhoneNumber().substring(7, 11);
                    } catch (Exception ex) {
                    }

                }
            }
            holder.tvName.setText(nickName);
            holder.tvDec.setDesc(uc.getContent() != null ? uc.getContent() : "", TextView.BufferType.NORMAL, null);

            holder.tvPraiseNum.setText(String.valueOf(uc.getLikeNum()));
            // Blue icon and text only when the comment is liked and the count is positive;
            // otherwise gray, which also resets a recycled row.
            if (uc.isLike() && uc.getLikeNum() > 0) {
                holder.ivPraise.setImageResource(R.drawable.pic_zan_blue);
                holder.tvPraiseNum.setTextColor(mContext.getResources().getColor(R.color.text_color_blue));
            } else {
                holder.ivPraise.setImageResource(R.drawable.pic_zan_gray);
                holder.tvPraiseNum.setTextColor(mContext.getResources().getColor(R.color.text_color_gray));
            }

            // The tag carries the position to mOnClickPraiseListener.
            holder.layoutPraise.setTag(commentPostion);
            holder.layoutPraise.setOnClickListener(mOnClickPraiseListener);

            if (LangUtils.isNotEmpty(uc.getEditTime())) {
                String strTime = uc.getEditTime();
                // Keeps only the text before the first "T"; if there is no "T", or it is the first
                // character, the whole string is shown.
                int indexOfT = strTime.indexOf("T");
                if (indexOfT > 0) {
                    strTime = strTime.substring(0, indexOfT);
                }
                holder.tvDate.setText(strTime);
            } else {
                holder.tvDate.setText("");
            }

            // All six course icons are hidden first so a recycled row does not keep icons from
            // another comment. Each code 1 to 6 in getCourses() then shows one icon, and any other
            // code is ignored.
            holder.ivCourseHickey.setVisibility(View.GONE);
            holder.ivCourseSwim.setVisibility(View.GONE);
            holder.ivCourseYoga.setVisibility(View.GONE);
            holder.ivCourseDance.setVisibility(View.GONE);
            holder.ivCourseBike.setVisibility(View.GONE);
            holder.ivCourseWushu.setVisibility(View.GONE);
            if (uc.getCourses() != null) {
                for (int type : uc.getCourses()) {
                    if (type == 1) {
                        holder.ivCourseHickey.setVisibility(View.VISIBLE);
                    } else if (type == 2) {
                        holder.ivCourseSwim.setVisibility(View.VISIBLE);
                    } else if (type == 3) {
                        holder.ivCourseYoga.setVisibility(View.VISIBLE);
                    } else if (type == 4) {
                        holder.ivCourseDance.setVisibility(View.VISIBLE);
                    } else if (type == 5) {
                        holder.ivCourseBike.setVisibility(View.VISIBLE);
                    } else if (type == 6) {
                        holder.ivCourseWushu.setVisibility(View.VISIBLE);
                    }
                }
            }

            LogUtils.d("241241 uc.getUserName()=%s; uc.getUserLogo()=%s", uc.getUserName(), uc.getUserLogo());
            // The loading image is the default while the key loads. An empty logo key switches the
            // default to the placeholder avatar, and a null key sets the placeholder directly
            // without loading anything.
            holder.ivLogo.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
            if (uc.getUserLogo() != null) {
                if (uc.getUserLogo().equals("")) {
                    holder.ivLogo.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
                }
                holder.ivLogo.setImageKey(uc.getUserLogo());
            } else {
                holder.ivLogo.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
            }
            if (mOnClickUserLogo != null) {
                // The tag carries the position to mOnClickUserLogo.
                holder.ivLogo.setTag(commentPostion);
                holder.ivLogo.setOnClickListener(mOnClickUserLogo);
            }

            List<String> picList = uc.parseImgsPathes();
            if (LangUtils.isNotEmpty(picList)) {
                holder.gvPics.setVisibility(View.VISIBLE);
                // A new CommentPicturesAdapter is built on each bind. The item listener captures
                // this row's position, so the callback receives both the comment position and the
                // tapped picture index.
                CommentPicturesAdapter adapter = new CommentPicturesAdapter(mContext, picList);
                holder.gvPics.setAdapter(adapter);
                holder.gvPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int picturePosition, long id) {
                        if (mOnImageItemClickListener != null) {
                            mOnImageItemClickListener.onImageItemClick(view, commentPostion, picturePosition);
                        }
                    }
                });
            } else {
                // Hidden when parseImgsPathes returns no paths.
                holder.gvPics.setVisibility(View.GONE);
            }
            // A rating n from 1 to 5 shows n yellow stars followed by gray ones; for example, 3
            // gives yellow, yellow, yellow, gray, gray. Any other value leaves the star images as
            // they were.
            switch (uc.getRating()) {
                case 1:
                    holder.ivLevel1.setImageResource(R.drawable.pic_star_yellow);
                    holder.ivLevel2.setImageResource(R.drawable.pic_star_gray);
                    holder.ivLevel3.setImageResource(R.drawable.pic_star_gray);
                    holder.ivLevel4.setImageResource(R.drawable.pic_star_gray);
                    holder.ivLevel5.setImageResource(R.drawable.pic_star_gray);
                    break;
                case 2:
                    holder.ivLevel1.setImageResource(R.drawable.pic_star_yellow);
                    holder.ivLevel2.setImageResource(R.drawable.pic_star_yellow);
                    holder.ivLevel3.setImageResource(R.drawable.pic_star_gray);
                    holder.ivLevel4.setImageResource(R.drawable.pic_star_gray);
                    holder.ivLevel5.setImageResource(R.drawable.pic_star_gray);
                    break;
                case 3:
                    holder.ivLevel1.setImageResource(R.drawable.pic_star_yellow);
                    holder.ivLevel2.setImageResource(R.drawable.pic_star_yellow);
                    holder.ivLevel3.setImageResource(R.drawable.pic_star_yellow);
                    holder.ivLevel4.setImageResource(R.drawable.pic_star_gray);
                    holder.ivLevel5.setImageResource(R.drawable.pic_star_gray);
                    break;
                case 4:
                    holder.ivLevel1.setImageResource(R.drawable.pic_star_yellow);
                    holder.ivLevel2.setImageResource(R.drawable.pic_star_yellow);
                    holder.ivLevel3.setImageResource(R.drawable.pic_star_yellow);
                    holder.ivLevel4.setImageResource(R.drawable.pic_star_yellow);
                    holder.ivLevel5.setImageResource(R.drawable.pic_star_gray);
                    break;
                case 5:
                    holder.ivLevel1.setImageResource(R.drawable.pic_star_yellow);
                    holder.ivLevel2.setImageResource(R.drawable.pic_star_yellow);
                    holder.ivLevel3.setImageResource(R.drawable.pic_star_yellow);
                    holder.ivLevel4.setImageResource(R.drawable.pic_star_yellow);
                    holder.ivLevel5.setImageResource(R.drawable.pic_star_yellow);
                    break;
                default:
                    break;
            }
        }
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only once per inflated row.
     */
    private class ViewHolder {
        private TextView tvName;
        private CollapsibleBlueTextView tvDec;
        private TextView tvDate;
        private ImageView ivPraise;
        private TextView tvPraiseNum;
        private RoundLazyImageView ivLogo;
        private ImageView ivLevel1;
        private ImageView ivLevel2;
        private ImageView ivLevel3;
        private ImageView ivLevel4;
        private ImageView ivLevel5;
        private LinearLayout layoutPraise;
        private NoScrollGridView gvPics;
        private ImageView ivCourseSwim;
        private ImageView ivCourseHickey;
        private ImageView ivCourseYoga;
        private ImageView ivCourseDance;
        private ImageView ivCourseBike;
        private ImageView ivCourseWushu;
    }

    /**
     * 点击赞点击事件
     */
    public interface OnPraiseClickListner {
        /**
         * 点击赞
         * 
         * @param view 点击的view
         * @param postion 点击的view的位置
         */
        void onPraiseClick(View view, int postion);
    }


    /**
     * 评论图片点击
     */
    public interface OnImageItemClickListener {
        /**
         * @param view 点击的图片
         * @param commentPosition 图片所属评论的位置
         * @param picturePosition 点击的图片的位置
         */
        void onImageItemClick(View view, int commentPosition, int picturePosition);
    }
}
