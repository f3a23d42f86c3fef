package com.dorbeza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dorbeza.utils.LogUtils;

/**
 * An ImageView that loads a picture from a URL (or an image key, which is the same thing here)
 * with Glide. The default image set with {@link #setDefaultImageResId(int)} is shown at once and
 * stays when the URL is empty or the load fails. The load goes to a target of its own rather than
 * to the view, so callers remain free to use the view's tag.
 */
public class LazyImageView extends ImageView {

    private int mDefaultImageResId;
    private String mImageUrl;
    private SimpleTarget<GlideDrawable> mTarget;

    public LazyImageView(Context context) {
        super(context);
    }

    public LazyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LazyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The placeholder shown while loading, and kept when there is no picture. */
    public void setDefaultImageResId(int resId) {
        mDefaultImageResId = resId;
        if (mImageUrl == null || mImageUrl.length() == 0) {
            setImageResource(resId);
        }
    }

    public void setImageKey(String key) {
        setImageUrl(key);
    }

    /**
     * Shows the default image and starts loading the URL; a null or empty URL leaves the default
     * image.
     */
    public void setImageUrl(String url) {
        mImageUrl = url;
        if (mDefaultImageResId != 0) {
            setImageResource(mDefaultImageResId);
        }
        if (mTarget != null) {
            // A recycled row must not receive the picture of its previous URL.
            Glide.clear(mTarget);
            mTarget = null;
        }
        if (url == null || url.length() == 0) {
            return;
        }
        mTarget = new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                setImageDrawable(resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (mDefaultImageResId != 0) {
                    setImageResource(mDefaultImageResId);
                }
            }
        };
        try {
            Glide.with(getContext().getApplicationContext()).load(url).dontAnimate().into(mTarget);
        } catch (RuntimeException e) {
            LogUtils.d("LazyImageView load failed: %s", url);
        }
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
