/*
 * A FilterView subclass that only passes through the two constructors, one for code and one for
 * XML inflation with attributes.
 */
package com.dorbeza.fragment.home;

import android.content.Context;
import android.util.AttributeSet;

import com.dorbeza.base.view.filter.FilterView;

public class GymListFilterView extends FilterView {

    public GymListFilterView(Context context) {
        super(context);
    }

    public GymListFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
