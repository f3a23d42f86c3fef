/*
 * Lists the user's own circle posts, one CircleView per row. setList replaces the contents and
 * refreshes the list. getView binds the post and hides the care button. Tapping an image opens
 * PhotoViewPagerActivity at that image with all of the post's image URLs. Status codes from the
 * comments area are forwarded to the CircleMsgListListener held in the public field l, together
 * with the row position.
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

public class CircleMineMsgListAdapter extends BaseAdapter {
    /**
     * Stays null until setList first receives a non-empty list; getCount treats null as empty.
     */
    private List<CardCircle> mList;
    private Context mContext;
    public CircleMsgListListener l;

    public CircleMineMsgListAdapter(Context context) {
        mContext = context;

    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public CardCircle getItem(int position) {
        // Negative positions return null. Any other position goes straight to mList, so it needs
        // mList set and the position in range.
        return position < 0 ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setList(List<CardCircle> newList) {
        // Clears in place; a null or empty newList leaves the list empty.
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
    public View getView(int commentPostion, View convertView, ViewGroup parent) {
        ViewHolder holder;
        CardCircle uc = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = new CircleView(mContext);

            holder.circleView = (CircleView) convertView;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A position past the end leaves the row without rebinding.
        if (LangUtils.isNotEmpty(mList) && mList.size() > commentPostion) {
            uc = mList.get(commentPostion);
        }

        if (uc != null) {
            holder.circleView.setDatas(uc);
            holder.circleView.setCareBtnVisible(false);
            // A new listener on each bind, so a recycled view reports the position it shows now.
            holder.circleView.setOnCommentsClickListener(new CommentsListener(commentPostion));
            final CardCircle circle = uc;
            holder.circleView.setOnImagesClickListener(new CircleView.OnImagesClickListener() {

                @Override
                public void onImagesClick(View view, int imageItemPostion) {
                    PhotoViewPagerActivity.PhotoViewPagerIntent intent = new PhotoViewPagerActivity.PhotoViewPagerIntent(mContext);
                    intent.setCurrentIndex(imageItemPostion);
                    intent.setTotalPhotoes(circle.getImgPathOrOriginalUrls());
                    mContext.startActivity(intent);
                }
            });
        }
        return convertView;
    }

    private class CommentsListener implements CircleView.CommentsClickListener {

        private int mPosition;

        public CommentsListener(int position) {
            mPosition = position;
        }

        @Override
        public void onStatusClicked(int status) {
            // Codes 0, 1, 2, 3, 5 and 6 are forwarded unchanged; 4 and any other value are
            // dropped. Nothing happens while no listener is set.
            switch (status) {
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
            default:
                break;
            }
        }
    }

    private class ViewHolder {
        CircleView circleView;
    }

    public void setCircleMsgListener(CircleMsgListListener l) {
        this.l = l;
    }

    public interface CircleMsgListListener {
        /**
         * which carries the status code received from CircleView.
         */
        public void onClickItemInMsgList(int postion, int which);
    }

    /**
     * 监听item事件
     */
    public interface OnMsgItemClickListener {
        public void onMsgItemClick(View view, int position);
    }

}
