package com.dorbeza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.dorbeza.utils.LogUtils;

/**
 * An ImageView that loads a picture from a URL (or an image key, which is the same thing here)
 * with Glide. The default image set with {@link #setDefaultImageResId(int)} is shown at once and
 * stays when the URL is empty or the load fails.
 */
public class LazyImageView extends ImageView {

    private int mDefaultImageResId;
    private String mImageUrl;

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
        if (url == null || url.length() == 0) {
            Glide.clear(this);
            return;
        }
        try {
            if (mDefaultImageResId != 0) {
                Glide.with(getContext().getApplicationContext()).load(url).dontAnimate()
                        .placeholder(mDefaultImageResId).error(mDefaultImageResId).into(this);
            } else {
                Glide.with(getContext().getApplicationContext()).load(url).dontAnimate().into(this);
            }
        } catch (RuntimeException e) {
            LogUtils.d("LazyImageView load failed: %s", url);
        }
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
