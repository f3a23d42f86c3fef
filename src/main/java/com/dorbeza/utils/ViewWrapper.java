package com.dorbeza.utils;

import android.view.View;

/**
 * Exposes a view's alpha as a property for ObjectAnimator.ofFloat(wrapper, "alpha", ...), so the
 * title bars can fade in and out.
 */
public class ViewWrapper {

    private final View mTarget;

    public ViewWrapper(View target) {
        mTarget = target;
    }

    public float getAlpha() {
        return mTarget == null ? 0f : mTarget.getAlpha();
    }

    public void setAlpha(float alpha) {
        if (mTarget != null) {
            mTarget.setAlpha(alpha);
        }
    }
}
