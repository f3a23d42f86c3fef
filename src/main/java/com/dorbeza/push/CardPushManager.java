/*
 * Keeps the device's push channel id registered with the app server, and remembers in preferences
 * which id and app version were last registered. savePushUserId stores the id as pending and posts
 * it to notification/update-device; only a successful response records the bound id and version,
 * so a failed request leaves them unset. Creating the lazily built singleton runs checkUserId,
 * which resends a pending id when no binding is recorded. clearUserId removes all three keys so
 * the next bind registers again.
 */
package com.dorbeza.push;

import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.web.UrlRequest;

public class CardPushManager {

    private static CardPushManager pushManager;
    
	private static final String PUSH_USER_ID = "push_user_id";
	private static final String PUSH_BINDED_USER_ID = "push_binded_user_id";
	private static final String PUSH_BINDED_VERSION_NAME = "push_binded_version_name";
	
	public static CardPushManager getInstance() {
		if (pushManager == null) {
			pushManager = new CardPushManager();
		}
		return pushManager;
	}
	
	private CardPushManager() {
		checkUserId();
	}
	
	public void savePushUserId(final String uid) {

        LogUtils.d(">>>> savePushUserId uid=%s", uid);

        String bindedUserId = IOUtils.getPreferenceValue(PUSH_BINDED_USER_ID);
        String bindedVersionName = IOUtils.getPreferenceValue(PUSH_BINDED_VERSION_NAME);

        if (LangUtils.isEmpty(uid)) {
            return;
        }

        // The request is skipped only when the same id and the current app version are both
        // recorded, so an app update causes a new registration.
        if (LangUtils.isNotEmpty(bindedUserId) && bindedUserId.equals(uid) &&
                LangUtils.isNotEmpty(bindedVersionName) && bindedVersionName.equals(SysUtils.APP_VERSION_NAME)) {
            return;
        }

        LogUtils.d(">>>> savePushUserId uid=%s; bindedUserId=%s; bindedVersionName=%s; SysUtils.APP_VERSION_NAME=%s",
                uid, bindedUserId, bindedVersionName, SysUtils.APP_VERSION_NAME);

		// The id is stored before the request is sent so that checkUserId can retry it later if
		// the request fails.
		IOUtils.savePreferenceValue(PUSH_USER_ID, uid);
		
        UrlRequest request = new UrlRequest("notification/update-device");
        request.addPostParam("token", uid);
        request.addPostParam("platform", "Android");
        request.addPostParam("device_id", SysUtils.WIFI_MAC);
        request.addPostParam("version",  SysUtils.APP_VERSION_NAME);
        
        LogUtils.d(">>>> url = %s", request.getUrl());
        request.setDelegate(new UrlRequest.RequestDelegate() {
            
            @Override
            public void requestFinished(UrlRequest request) {
                // The bound id and version are written only here, after the server accepts the
                // request.
                IOUtils.savePreferenceValue(PUSH_BINDED_USER_ID, uid);
                IOUtils.savePreferenceValue(PUSH_BINDED_VERSION_NAME, SysUtils.APP_VERSION_NAME);
            }
            
            @Override
            public void requestFailed(UrlRequest request, int errorCode,
                    String errorMessage) {
            }
        });
        request.start();
	}
	
	public void clearUserId() {
	    IOUtils.removePreferenceValue(PUSH_BINDED_USER_ID);
	    IOUtils.removePreferenceValue(PUSH_USER_ID);
	    IOUtils.removePreferenceValue(PUSH_BINDED_VERSION_NAME);
	}
	
	private void checkUserId() {
	    String bindedUserId = IOUtils.getPreferenceValue(PUSH_BINDED_USER_ID);
	    String bindedVersionName = IOUtils.getPreferenceValue(PUSH_BINDED_VERSION_NAME);
	    LogUtils.d(">>>> checkUserId() bindedUserId=%s; bindedVersionName=%s", bindedUserId, bindedVersionName);
	    // Any recorded binding, even one for an older version, stops the retry here; the version
	    // is compared only in savePushUserId.
	    if(LangUtils.isNotEmpty(bindedUserId) && LangUtils.isNotEmpty(bindedVersionName)) {
	        return;
	    }
	    
	    String userId = IOUtils.getPreferenceValue(PUSH_USER_ID);
	    if(LangUtils.isNotEmpty(userId)) {
	        savePushUserId(userId);
	    }
	}

}
