package com.dorbeza.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A {@link LazyImageView} for advertisement pictures, whose image key may be any object (its
 * string form is the URL).
 */
public class SelectableRoundedImageView extends LazyImageView {

    public SelectableRoundedImageView(Context context) {
        super(context);
    }

    public SelectableRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageKey(Object key) {
        setImageUrl(key == null ? null : String.valueOf(key));
    }
}
