/*
 * RelativeLayout whose two constructors both call an empty init, so it adds nothing to its parent
 * layout.
 */
package com.dorbeza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class GymMembershipCardItemView extends RelativeLayout {

	public GymMembershipCardItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GymMembershipCardItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		
	}

}
