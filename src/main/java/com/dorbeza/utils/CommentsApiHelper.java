/*
 * Stores the Context passed to its constructor and exposes no methods.
 */
package com.dorbeza.utils;

import android.content.Context;

public class CommentsApiHelper {

	private Context mContext;

	public CommentsApiHelper(Context context) {
		mContext = context;
	}

}
