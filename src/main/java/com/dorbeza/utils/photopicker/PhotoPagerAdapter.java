/*
 * Creates each page as a new ImageView that fills the pager and starts an asynchronous Glide load
 * for its path. When the picture arrives, the page's position is recorded in mLoaded and passed to
 * the handler. The pager calls instantiateItem for pages it needs and destroyItem for pages it
 * drops, and the page view itself serves as the page's key object. mLoaded is never cleared, so a
 * page that loaded once still reports true after it is destroyed and created again.
 */
package com.dorbeza.utils.photopicker;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dorbeza.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo viewer's pages: one full picture per path (a URL, or a local file). When a page's
 * picture has loaded, the {@link OnPicLoadingHandler} is told and
 * {@link #getLoadingPicResult(int)} turns true for it.
 */
public class PhotoPagerAdapter extends PagerAdapter {

    /** Told that a page's picture has loaded. */
    public interface OnPicLoadingHandler {
        void loadingSuccess(int position);
    }

    private final Context mContext;
    private final List<String> mPaths;
    /**
     * Positions whose picture has arrived, each at most once. The int position is boxed, so
     * contains compares by value.
     */
    private final List<Integer> mLoaded = new ArrayList<Integer>();
    private OnPicLoadingHandler mHandler;

    public PhotoPagerAdapter(Context context, List<String> paths) {
        mContext = context;
        // A null list gives a pager with zero pages instead of failing in getCount.
        mPaths = paths != null ? paths : new ArrayList<String>();
    }

    public void setPicLoadingHandler(OnPicLoadingHandler handler) {
        mHandler = handler;
    }

    /** Whether the picture of the page has loaded. */
    public boolean getLoadingPicResult(int position) {
        return mLoaded.contains(position);
    }

    @Override
    public int getCount() {
        return mPaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself, so the key object and the page view are
        // the same.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView image = new ImageView(mContext);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The view goes into the container before loading starts, so an empty or failed path still
        // leaves a blank page.
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        String path = mPaths.get(position);
        if (path != null && path.length() > 0) {
            // Any path starting with "http" (including "https") is loaded as a URL string, and
            // anything else as a local File.
            Object model = path.startsWith("http") ? path : new File(path);
            try {
                Glide.with(mContext.getApplicationContext()).load(model).dontAnimate()
                        .listener(new RequestListener<Object, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, Object model, Target<GlideDrawable> target,
                                                       boolean isFirstResource) {
                                // Returning false leaves failure handling to Glide, and the
                                // position is not marked loaded.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, Object model,
                                                           Target<GlideDrawable> target, boolean isFromMemoryCache,
                                                           boolean isFirstResource) {
                                // Guards against a duplicate entry when a recreated page loads the
                                // same picture again.
                                if (!mLoaded.contains(position)) {
                                    mLoaded.add(position);
                                }
                                if (mHandler != null) {
                                    mHandler.loadingSuccess(position);
                                }
                                // Returning false lets Glide still set the drawable on the
                                // ImageView.
                                return false;
                            }
                        }).into(image);
            } catch (RuntimeException e) {
                // A load that throws while starting is only logged, and the page stays empty.
                LogUtils.d("PhotoPagerAdapter load failed: %s", path);
            }
        }
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
