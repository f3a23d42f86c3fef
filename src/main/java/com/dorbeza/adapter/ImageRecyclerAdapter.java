/*
 * RecyclerView adapter that shows one image per URL, loaded through XGlideUtils, and reports taps
 * on an image to an optional listener with that item's position. setImageUrls stores the list
 * reference itself and always notifies. Each holder remembers the position it was last bound to so
 * its click handler can report it.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorbeza.base.utils.XGlideUtils;
import com.dorbeza.xx.R;

import java.util.List;

/**
 * 图片列表的RecyclerView适配器
 */

public class ImageRecyclerAdapter extends RecyclerView.Adapter<ImageRecyclerAdapter.ViewHolder> {


    private List<String> mImageUrls;
    private Context mContext;
    private OnRecyclerViewListener onRecyclerViewListener;


    public ImageRecyclerAdapter(Context context) {
        this.mContext = context;

    }


    /**
     * A null argument keeps the current list but still triggers a full redraw; otherwise the
     * caller's list itself is kept, so its later changes appear after the next notify.
     */
    public void setImageUrls(List<String> urls) {
        if (urls != null) {
            mImageUrls = urls;
        }
        notifyDataSetChanged();
    }

    public List<String> getImageUrls() {
        return mImageUrls;
    }


    @Override
    public int getItemCount() {
        return mImageUrls != null ? mImageUrls.size() : 0;
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        String url = mImageUrls.get(position);
        // Kept on the holder because the click handler runs later and has no other way to know
        // which item it shows.
        viewHolder.position = position;
        XGlideUtils.loadImage(viewHolder.ivImage, url);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(mContext, R.layout.image_recycler_adpter_item, null);
        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    public OnRecyclerViewListener getOnRecyclerViewListener() {
        return onRecyclerViewListener;
    }

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView ivImage;
        public int position;


        public ViewHolder(View itemView) {
            super(itemView);
            this.ivImage = (ImageView) itemView.findViewById(R.id.iv_image);
            // Each holder is its own click listener, so a tap on the image reaches onClick with
            // the holder's stored position.
            this.ivImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored while no listener is registered.
            if (onRecyclerViewListener != null) {
                onRecyclerViewListener.onItemClick(position);
            }
        }
    }

    public interface OnRecyclerViewListener {

        public void onItemClick(int position);

    }
}
