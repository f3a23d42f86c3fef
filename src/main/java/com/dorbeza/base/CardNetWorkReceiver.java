/*
 * On each broadcast it receives, sets the session manager's online or offline mode to match
 * current connectivity, and does nothing when there is no session manager.
 */
package com.dorbeza.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.WebUtils;

public class CardNetWorkReceiver extends BroadcastReceiver {

	@Override public void onReceive(Context context, Intent intent) {
		if (CardSessionManager.getSessionManager() != null) {
			boolean isConnected = WebUtils.isNetworkConnected(context);
			LogUtils.d("isNetworkConnected %s", isConnected);
			// The mode is written only when it disagrees with the connection state, so repeated
			// broadcasts with the same state change nothing.
			if (isConnected != (CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OnLine)) {
				CardSessionManager.getSessionManager().setSessionMode(
						isConnected ? CardSessionManager.SessionMode.OnLine : CardSessionManager.SessionMode.OffLine);
			}
		}
	}
}
