/*
 * Lays out a flat photo list as rows of three square thumbnails. getCount rounds the photo count
 * up to whole rows, and getView maps each row and column back to a flat index, which a tap reports
 * to the listener. createRow builds rows in code and tags each cell with a CELL_IDS id, so a
 * recycled row's cells are found again by those ids.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorbeza.model.UserHomePhotoImg;
import com.dorbeza.view.LazyImageView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of a user's home page as rows of three square thumbnails. Tapping a thumbnail
 * reports the photo's index in the list to the {@link OnImgClickListner}.
 */
public class UserHomePhotoAdapter extends BaseAdapter {

    /** Told the index of the tapped photo. */
    public interface OnImgClickListner {
        void onImgClick(int imgPosition);
    }

    private static final int COLUMNS = 3;
    private static final int[] CELL_IDS = {R.id.x_user_photo_row_0, R.id.x_user_photo_row_1, R.id.x_user_photo_row_2};

    private final Context mContext;
    private List<UserHomePhotoImg> mItems = new ArrayList<UserHomePhotoImg>();
    private OnImgClickListner mListener;

    public UserHomePhotoAdapter(Context context) {
        mContext = context;
    }

    public void setListData(List<UserHomePhotoImg> items) {
        mItems = items != null ? items : new ArrayList<UserHomePhotoImg>();
        notifyDataSetChanged();
    }

    public void setOnImgClickListener(OnImgClickListner listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        // Ceiling division: 7 photos give (7 + 2) / 3 = 3 rows, 6 give 2, and 0 give 0.
        return (mItems.size() + COLUMNS - 1) / COLUMNS;
    }

    /** The photos of a row. */
    @Override
    public List<UserHomePhotoImg> getItem(int position) {
        int start = position * COLUMNS;
        // The last row can be shorter: with 7 photos, row 2 is subList(6, 7), a single photo.
        return mItems.subList(start, Math.min(start + COLUMNS, mItems.size()));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = createRow();
        }
        for (int i = 0; i < COLUMNS; i++) {
            // Flat index of this cell, e.g. row 2, column 1 gives 7.
            final int index = position * COLUMNS + i;
            LazyImageView cell = (LazyImageView) row.findViewById(CELL_IDS[i]);
            if (index < mItems.size()) {
                cell.setVisibility(View.VISIBLE);
                cell.setImageUrl(mItems.get(index) == null ? null : mItems.get(index).getThumb());
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at tap time, so one set after binding still
                        // receives taps.
                        if (mListener != null) {
                            mListener.onImgClick(index);
                        }
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the empty cell's space, so a short last row
                // stays aligned with full rows. Clearing the listener stops a recycled cell from
                // reporting a stale index.
                cell.setVisibility(View.INVISIBLE);
                cell.setOnClickListener(null);
            }
        }
        return row;
    }

    private LinearLayout createRow() {
        int gap = (int) (2 * mContext.getResources().getDisplayMetrics().density);
        // 2dp gaps, four per row (left padding plus a right margin per cell). Example: width
        // 1080px at density 3 gives gap 6 and cells (1080 - 24) / 3 = 352, and 6 + 3 × (352 + 6) =
        // 1080 fills the screen.
        int cellSize = (mContext.getResources().getDisplayMetrics().widthPixels - gap * (COLUMNS + 1)) / COLUMNS;
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(gap, gap, 0, 0);
        for (int i = 0; i < COLUMNS; i++) {
            LazyImageView cell = new LazyImageView(mContext);
            cell.setId(CELL_IDS[i]);
            cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.setDefaultImageResId(R.drawable.ic_merchant_default_photo);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellSize, cellSize);
            params.rightMargin = gap;
            row.addView(cell, params);
        }
        return row;
    }
}
