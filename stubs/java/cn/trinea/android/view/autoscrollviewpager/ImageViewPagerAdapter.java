// Stand-in for the cn.trinea AutoScrollViewPager library so the app builds and runs here, not the vendor's code.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorbeza.base.utils.XGlideUtils;
import com.dorbeza.utils.JumpCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter of banner images: one page per {@link ViewpagerImageItem}, showing its image
 * and, when clicked, opening its URL in the app's web page (as a single banner does).
 */
public class ImageViewPagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<ViewpagerImageItem> items = new ArrayList<ViewpagerImageItem>();

    public ImageViewPagerAdapter(Context context) {
        this.context = context;
    }

    /** Replaces the banners and redraws every page. */
    public void setDatas(List<ViewpagerImageItem> datas) {
        items.clear();
        if (datas != null) {
            items.addAll(datas);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // pages are cheap; rebuild them all when the data changes
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ViewpagerImageItem item = items.get(position);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        XGlideUtils.loadImage(imageView, item.getLogoUrl(), true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(item.getUrl())) {
                    JumpCenter.JumpWebActivity(context, item.getUrl());
                }
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
