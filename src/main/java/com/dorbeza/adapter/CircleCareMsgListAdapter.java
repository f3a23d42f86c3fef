/*
 * Lists CardCircle items, each drawn by a CircleView that is reused directly as the row view.
 * setList replaces the contents and refreshes the list. Each bind attaches two listeners to the
 * row: one forwards comment-status events, together with the row's position, to the listener l,
 * and one opens PhotoViewPagerActivity at the tapped image with that circle's image URLs.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorbeza.activity.PhotoViewPagerActivity;
import com.dorbeza.model.CardCircle;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.view.CircleView;

import java.util.ArrayList;
import java.util.List;

public class CircleCareMsgListAdapter extends BaseAdapter {

    private Context               mContext;
    private List<CardCircle>      mList;
    /**
     * Read at click time, so it can be set after the rows exist; while it is null, status events
     * are dropped.
     */
    public CircleMsgListListener   l;

    public CircleCareMsgListAdapter(Context con){
        mContext = con;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public CardCircle getItem(int position) {
        // Only a negative position is handled here; any other position goes straight to mList.
        return position < 0 ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * mList stays null until a non-empty list arrives; an empty or null newList leaves it empty or
     * null, and getCount returns 0 in both cases.
     */
    public void setList(List<CardCircle> newList) {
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
        CircleView circleView;
        if (convertView == null) {
            circleView = new CircleView(mContext);
        } else {
            circleView = (CircleView) convertView;
        }
        CardCircle cardCircle;
        // A position past the list leaves the row unbound, so a reused row keeps the data it
        // showed before.
        if (LangUtils.isNotEmpty(mList) && mList.size() > commentPostion) {
            cardCircle = mList.get(commentPostion);
        } else {
            cardCircle = null;
        }
        if (cardCircle != null) {
            circleView.setDatas(cardCircle);
            // A new listener is made on every bind, so a reused row reports its current position
            // and not the one it was first built for.
            circleView.setOnCommentsClickListener(new CommentsListener(commentPostion));
            // Captured for the image listener, which reads this circle's image URLs at click time.
            final CardCircle clickedCircle = cardCircle;
            circleView.setOnImagesClickListener(new CircleView.OnImagesClickListener() {
                @Override
                public void onImagesClick(View view, int imageItemPostion) {
                    PhotoViewPagerActivity.PhotoViewPagerIntent photoViewPagerIntent = new PhotoViewPagerActivity.PhotoViewPagerIntent(mContext);
                    photoViewPagerIntent.setCurrentIndex(imageItemPostion);
                    photoViewPagerIntent.setTotalPhotoes(clickedCircle.getImgPathOrOriginalUrls());
                    mContext.startActivity(photoViewPagerIntent);
                }
            });
        }
        return circleView;
    }

    public void setCircleMsgListener(CircleMsgListListener circleMsgListListener) {
        this.l = circleMsgListListener;
    }

    public interface CircleMsgListListener {
        /**
         * 点击了消息列表的项
         * 
         * @param position
         * @param event
         */
        void onClickItemInMsgList(int position, int event);
    }

    private class CommentsListener implements CircleView.CommentsClickListener {

        private int mPosition;

        public CommentsListener(int position){
            mPosition = position;
        }

        @Override
        public void onStatusClicked(int event) {
            // Events 0, 1, 2, 3, 5, 6 and 7 are forwarded unchanged; 4 and any other value are
            // ignored.
            switch (event) {
                case 0:
                    if (l != null) {
                        l.onClickItemInMsgList(mPosition, 0);
                    }
                    break;
                case 1:
                    if (l != null) {
                        l.onClickItemInMsgList(mPosition, 1);
                    }
                    break;
                case 2:
                    if (l != null) {
                        l.onClickItemInMsgList(mPosition, 2);
                    }
                    break;
                case 3:
                    if (l != null) {
                        l.onClickItemInMsgList(mPosition, 3);
                    }
                    break;
                case 5:
                    if (l != null) {
                        l.onClickItemInMsgList(mPosition, 5);
                    }
                    break;
                case 6:
                    if (l != null) {
                        l.onClickItemInMsgList(mPosition, 6);
                    }
                    break;
                case 7:
                    if (l != null) {
                        l.onClickItemInMsgList(mPosition, 7);
                    }
                    break;
            }
        }
    }

    private static class ViewHolder {
        CircleView circleView;
    }

}
