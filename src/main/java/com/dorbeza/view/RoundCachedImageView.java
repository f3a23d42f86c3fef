package com.dorbeza.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A round avatar image loaded from a URL; Glide's cache keeps the picture, so it behaves like
 * {@link RoundLazyImageView}.
 */
public class RoundCachedImageView extends RoundLazyImageView {

    public RoundCachedImageView(Context context) {
        super(context);
    }

    public RoundCachedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
