/*
 * Shows a grid of picture URLs, each in a square cell holding a lazily loaded image and a GIF
 * label. Pictures and GIF flags are two lists matched by position; a flag list that is shorter or
 * missing just leaves the label hidden. Cells are built in code the first time and found again by
 * view id when reused.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeza.view.LazyImageView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture grid of a comment or circle post: one square thumbnail per picture URL, with a
 * "GIF" mark on animated ones when the flags are given.
 */
public class CommentPicturesAdapter extends BaseAdapter {

    private final Context mContext;
    private List<String> mPictures = new ArrayList<String>();
    /**
     * Parallel to mPictures: the flag at index i belongs to picture i.
     */
    private List<Boolean> mIsGifs = new ArrayList<Boolean>();

    public CommentPicturesAdapter(Context context, List<String> pictures) {
        this(context, pictures, null);
    }

    public CommentPicturesAdapter(Context context, List<String> pictures, ArrayList<Boolean> isGifs) {
        mContext = context;
        setData(pictures, isGifs);
    }

    /** Replaces the pictures and their GIF flags (either may be null). */
    public void setData(List<String> pictures, ArrayList<Boolean> isGifs) {
        // Neither list is copied, and notifyDataSetChanged is not called here, so a caller
        // changing a grid already on screen has to trigger the refresh itself.
        mPictures = pictures != null ? pictures : new ArrayList<String>();
        mIsGifs = isGifs != null ? isGifs : new ArrayList<Boolean>();
    }

    @Override
    public int getCount() {
        return mPictures.size();
    }

    @Override
    public String getItem(int position) {
        return mPictures.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout cell = (FrameLayout) convertView;
        if (cell == null) {
            cell = new FrameLayout(mContext) {
                // The width spec is passed for both dimensions, and the image fills the cell with
                // CENTER_CROP, so pictures of any shape are cut to the square.
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Square cells: as high as the column is wide.
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                }
            };
            LazyImageView image = new LazyImageView(mContext);
            image.setId(R.id.x_comment_picture_img);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setDefaultImageResId(R.drawable.ic_merchant_default_photo);
            cell.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            TextView gif = new TextView(mContext);
            gif.setId(R.id.x_comment_picture_gif);
            gif.setText("GIF");
            // The size is in scaled pixels, the TextView default unit, and the background is
            // half-transparent black.
            gif.setTextSize(10);
            gif.setTextColor(Color.WHITE);
            gif.setBackgroundColor(0x80000000);
            cell.addView(gif, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM));
        }
        ((LazyImageView) cell.findViewById(R.id.x_comment_picture_img)).setImageUrl(getItem(position));
        // The bounds check lets the flag list be shorter than the picture list, and
        // Boolean.TRUE.equals treats a null flag as false. With 3 pictures and flags [true], only
        // the first picture shows GIF.
        boolean isGif = position < mIsGifs.size() && Boolean.TRUE.equals(mIsGifs.get(position));
        cell.findViewById(R.id.x_comment_picture_gif).setVisibility(isGif ? View.VISIBLE : View.GONE);
        return cell;
    }
}
