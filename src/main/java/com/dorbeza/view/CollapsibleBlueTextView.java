package com.dorbeza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A comment text that shows its first lines and expands or collapses when tapped, as a
 * {@link CollapsibleTextViewMerchant} that toggles itself.
 */
public class CollapsibleBlueTextView extends CollapsibleTextViewMerchant {

    private static final int COLLAPSED_LINES = 5;

    public CollapsibleBlueTextView(Context context) {
        super(context);
        init();
    }

    public CollapsibleBlueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performOnClick();
            }
        });
    }

    @Override
    protected int getCollapsedLines() {
        return COLLAPSED_LINES;
    }
}
