package com.dorbeza.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The collapsible description of a class page; it behaves like
 * {@link CollapsibleTextViewMerchant}.
 */
public class CollapsibleTextViewClass extends CollapsibleTextViewMerchant {

    public CollapsibleTextViewClass(Context context) {
        super(context);
    }

    public CollapsibleTextViewClass(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
