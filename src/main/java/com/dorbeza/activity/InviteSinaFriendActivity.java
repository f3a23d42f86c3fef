/*
 * Lists the accounts the signed-in Weibo user follows, then the user's followers, in one paging
 * list, and posts an invitation status naming the friend the user picks. onCreate calls initData,
 * which reads the cached token. A valid, unexpired token goes straight to fetching, an expired one
 * goes through refreshTokenRequest, and an invalid one goes through getWBAuth, whose AuthListener
 * saves the new token before fetching. Both fetch methods and onLoadMore share the
 * isFetchingCarers flag, the nextOffset cursor and sinaFriendList. The followed list is paged to
 * its end, then the cursor resets and later load-more calls page through followers into the same
 * list. Tapping invite on a row opens a confirm dialog whose yes button calls sendMessage.
 */
package com.dorbeza.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.adapter.InviteSinaFriendAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;
import com.sina.api.SinaUser;
import com.sina.api.Status;
import com.sina.api.StatusList;
import com.sina.api.StatusesAPI;
import com.sina.api.UsersAPI;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.openapi.RefreshTokenApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InviteSinaFriendActivity extends BaseActivity implements XListView.IXListViewListener {
	
	/**
	 * Pull-refresh and load-more start disabled; a page response turns load-more on while more
	 * pages remain.
	 */
	private XListView userList;
	private LinearLayout loadFailedLayout;
	private Button loadFailedBtn;
	private InviteSinaFriendAdapter sinaFriendAdapter;
	private List<SinaUser> sinaFriendList;
	/**
	 * Starts true, so the first fetch reads the followed list. It is set false on the UI thread
	 * once a followed-list response returns next_cursor 0, and every later fetch then reads
	 * followers.
	 */
	private boolean isFetchingCarers = true;
	
    private String msg;   // 要分享的内容
    private String url;   // 连接的地址
    private String bmpPath; // 分享的图片
    
    /** 用于获取微博信息流等操作的API */
	private StatusesAPI mStatusesAPI;
	/** 用于获取用户信息的API */
	private UsersAPI mUsersAPI;
	private AuthInfo mAuthInfo;
	/** 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能  */
	private Oauth2AccessToken mAccessToken;
	private SsoHandler mSsoHandler;
	
	/**
	 * uid and token are reloaded from mAccessToken by initData and by each fetch, then sent as
	 * request parameters.
	 */
	private String uid = "";
	private String token = "";
	/**
	 * Set only by mListener from a parsed user's screen_name.
	 */
	private String nickName = "";

	/**
	 * Sent as the "count" parameter to both friendship endpoints.
	 */
	private static final int GET_USER_SINA_PAGE_LIMIT = 70;  //一次抓取、加载新浪好友的数量
	/**
	 * Sent as the "cursor" parameter. Each non-zero next_cursor advances it, and it returns to 0
	 * when the followed list ends, so follower paging starts from the first page.
	 */
	private int nextOffset = 0;
	
	/**
	 * Followed-accounts endpoint, used while isFetchingCarers is true; the followers endpoint
	 * below is used after.
	 */
	private static final String GET_USER_SINA_FRIENDS_URL = "https://api.weibo.com/2/friendships/friends.json";
	private static final String GET_USER_SINA_FOLLOWER_URL = "https://api.weibo.com/2/friendships/followers.json";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_sina_friend);
		setTitle(getString(R.string.sina_friend_title), true);
		userList = (XListView) ViewUtils.find(this, R.id.lv_sina_friends_with_classes);
		loadFailedLayout = (LinearLayout) ViewUtils.find(this, R.id.layout_load_failed);
		showLoadingDialog();
		initData();
	}
	


	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * The adapter holds the same sinaFriendList instance that the fetch callbacks append to. The
	 * share extras are read before the token check picks authorize, refresh or fetch.
	 */
	private void initData() {

		sinaFriendList = new ArrayList<SinaUser>();
		sinaFriendAdapter = new InviteSinaFriendAdapter(this, sinaFriendList);
		userList.setAdapter(sinaFriendAdapter);
		// Both pulls stay off until the first page arrives.
		userList.setPullLoadEnable(false);
		userList.setPullRefreshEnable(false);
		userList.setXListViewListener(this);
		
		sinaFriendAdapter.setInviteListener(new MySinaInviteLisener());
		
	    // The extras are optional; msg, url and bmpPath keep their previous values when the intent
	    // has none.
	    Bundle bundle = getIntent().getExtras();
	    if (bundle != null) {
	        this.msg = bundle.getString("weibo_share_msg_key");
	        this.url = bundle.getString("weibo_share_url_key");
	        this.bmpPath = bundle.getString("weibo_share_bmp_key");
	    }
		
		mAccessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
		if(mAccessToken.isSessionValid()){
			uid = getUID(mAccessToken);
			token = getToken(mAccessToken);
			// Re-authorizes only when both uid and token are empty; one non-empty value is enough
			// to go on.
			if(uid.length() <= 0 && token.length() <= 0){
				getWBAuth();  //如果缓存读取到的uid为空，则不存储，重新授权
			}else{
				// Expiry time is in milliseconds; a token at or past it is refreshed before any
				// fetch is sent.
				if(mAccessToken.getExpiresTime() <= System.currentTimeMillis()){
					refreshTokenRequest();
				}else{
					if(isFetchingCarers){
						getUserCareFriends();
					}else{
						getUserFollower();
					}
				}
			}
		}else{
			getWBAuth();
		}
	}
	
	/**
	 * 发起微博授权
	 */
	private void getWBAuth(){
		// The scope string lists the permissions requested. The result returns through
		// onActivityResult, which forwards to mSsoHandler, which calls AuthListener.
		mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://sns.whalecloud.com/sina2/callback",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		mSsoHandler = new SsoHandler(InviteSinaFriendActivity.this, mAuthInfo);
		mSsoHandler.authorize(new AuthListener());
	}
	
	/**
	 * 微博授权回调
	 */
	class AuthListener implements WeiboAuthListener {

		/**
		 * Parses the returned bundle. A valid token is saved and the fetch matching the current
		 * mode starts; otherwise a toast shows any returned code and the screen closes, since
		 * nothing can load without a token.
		 */
		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				// 保存 Token
				AccessTokenKeeper.writeAccessToken(InviteSinaFriendActivity.this, mAccessToken);
				if(isFetchingCarers){
					getUserCareFriends();
				}else{
					getUserFollower();
				}
				Toast.makeText(InviteSinaFriendActivity.this, "授权认证成功！", Toast.LENGTH_SHORT).show();
			} else {
				String code = values.getString("code");
				String message = "授权认证失败";
				if (!LangUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(InviteSinaFriendActivity.this,message, Toast.LENGTH_LONG).show();
				InviteSinaFriendActivity.this.finish();
			}
		}


		@Override
		public void onCancel() {
			// Cancelling authorization closes the screen, because the list cannot be filled
			// without a token.
			Toast.makeText(InviteSinaFriendActivity.this, "授权认证取消！", Toast.LENGTH_LONG).show();
			InviteSinaFriendActivity.this.finish();
		}
		
		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(InviteSinaFriendActivity.this,
					"授权认证失败 : " + e.getMessage(), Toast.LENGTH_LONG).show();
			InviteSinaFriendActivity.this.finish();
		}
	}
	
	/**
	 * Thin accessors over the token, used so each fetch rereads the current values.
	 */
	private String getUID(Oauth2AccessToken accessToken){
		return accessToken.getUid();
	}
	
	private String getToken(Oauth2AccessToken accessToken){
		return accessToken.getToken();
	}
	
	private String getPhoneNumber(Oauth2AccessToken accessToken){
		return accessToken.getPhoneNum();
	}

	/**
	 * The uid string is parsed to a long, falling back to 0 when unparsable; the user record
	 * arrives in mListener.
	 */
	private void getUsrNickName(){
		mUsersAPI = new UsersAPI(InviteSinaFriendActivity.this, "YOUR_WEIBO_APP_KEY", mAccessToken);
		long uidValue = LangUtils.parseLong(uid, 0);
		mUsersAPI.show(uidValue, mListener);
	}
	
    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        // The share text is the message immediately followed by the link.
        textObject.text = msg + url;
        return textObject;
    }
	
	private void sendMessage(String friendNickName) {
		mStatusesAPI = new StatusesAPI(InviteSinaFriendActivity.this, "YOUR_WEIBO_APP_KEY", mAccessToken);
		// msg + url is used as a format string with the friend's name as its argument, so a %s in
		// msg places the name. For example, msg "Hi %s, join " with url "x" and name "Ann" posts
		// "Hi Ann, join x".
		mStatusesAPI.update(String.format(msg + url, friendNickName), null, null, mSendMsgListener);
	}

	/**
	 * 微博 OpenAPI 回调接口。
	 */
	private RequestListener mListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			// A parsed user updates nickName; an unparsable response is shown raw in a toast.
			if (!LangUtils.isEmpty(response)) {
				SinaUser user = SinaUser.parse(response);
				if(user != null){
					nickName  = user.screen_name;
				}else{
					Toast.makeText(InviteSinaFriendActivity.this, response, Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			LogUtils.e("get user nickName error%s", e.getMessage());
		}
	};
	
	/**
	 * 微博 OpenAPI 回调接口。
	 */
	private RequestListener mSendMsgListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			// The response type is told apart by its first JSON key. "statuses" means a timeline
			// list, "created_at" means a single status (a successful post), and anything else is
			// shown as-is.
			if (!LangUtils.isEmpty(response)) {
				// 调用 StatusList#parse 解析字符串成微博列表对象
				// 调用 Status#parse 解析字符串成微博对象
				if (response.startsWith("{\"statuses\"")) {
					StatusList statuses = StatusList.parse(response);
					if (statuses != null && statuses.total_number > 0) {
						Toast.makeText(InviteSinaFriendActivity.this, "获取微博信息流成功, 条数: " + statuses.statusList.size(), 
								Toast.LENGTH_LONG).show();
					}
				} else if (response.startsWith("{\"created_at\"")) {
	                // 调用 Status#parse 解析字符串成微博对象
					Status.parse(response);
					Toast.makeText(InviteSinaFriendActivity.this, getString(R.string.sina_invite_succ_toast), 
							Toast.LENGTH_LONG).show();
			    } else {
					Toast.makeText(InviteSinaFriendActivity.this, response, Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			LogUtils.e("", e.getMessage());
		}
	};
	
	/**
	 * 分页获取新浪用户的粉丝列表
	 */
	private void getUserFollower(){
		// uid and token are reread because authorization or refresh may have replaced mAccessToken
		// since the last call.
		uid = getUID(mAccessToken);
		token = getToken(mAccessToken);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("access_token", token);
		params.put("uid", uid);
		params.put("count", GET_USER_SINA_PAGE_LIMIT);
		params.put("cursor", nextOffset);
		final UrlRequest r = new UrlRequest(GET_USER_SINA_FOLLOWER_URL,params);
		r.setDelegate(new UrlRequest.RequestDelegate() {
			@Override
			public void requestFailed(UrlRequest request, int code, String err) {
				// Unlike the followed-list fetch, a failure here only resets the list UI and does
				// not re-authorize.
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						dismissLoadingDialog();
						userList.stopRefresh();
						userList.stopLoadMore();
					}
				});
			}
			@Override
			public void requestFinished(UrlRequest request) {	
				// The UI reset is posted before parsing, so the loading indicators end even when
				// the body has no usable data.
				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						dismissLoadingDialog();
						userList.stopRefresh();
						userList.stopLoadMore();
					}
				});
				JSONObject json = request.getJsonData();
				if(json != null){
					// A missing next_cursor reads as 0; only a non-zero value advances nextOffset.
					final int nextCursor = WebUtils.getJsonInt(json, "next_cursor", 0);
					if(nextCursor != 0){
						nextOffset = nextCursor;
					}
					JSONArray jsonArray = WebUtils.getJsonArray(json, "users");
					//在新的异步抓取新浪关注用户的粉丝中，有可能出现重复的现象
					List <String> sinaFriendUIDList = new ArrayList <String>();
					for(SinaUser sinaUser:sinaFriendList){
						sinaFriendUIDList.add(sinaUser.idstr);
					}
					if(jsonArray != null){
						int size = jsonArray.size();
						for (int i = 0; i < size; i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							SinaUser user = SinaUser.parse(obj);
							if(user != null){
								//用新浪唯一标识 idstr 区分用户是否已经获取过
				                if (!sinaFriendUIDList.contains(user.idstr)) {
									sinaFriendList.add(user);
								}
							}
						}
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								// next_cursor 0 marks the last follower page, so load-more is
								// switched off for good.
								if(nextCursor == 0){
									userList.setPullLoadEnable(false);
								}else{
									userList.setPullLoadEnable(true);
								}
								sinaFriendAdapter.setData(sinaFriendList);
							}
						});
					}
				}
			}
		});
		r.start();
	}
	
	/**
	 * 分页获取用户的关注用户列表
	 */
	private void getUserCareFriends(){
		// Same request shape as getUserFollower, but aimed at the followed-accounts endpoint, with
		// no duplicate check on append.
		uid = getUID(mAccessToken);
		token = getToken(mAccessToken);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("access_token", token);
		params.put("uid", uid);
		params.put("count", GET_USER_SINA_PAGE_LIMIT);
		params.put("cursor", nextOffset);
		final UrlRequest r = new UrlRequest(GET_USER_SINA_FRIENDS_URL, params);
		r.setDelegate(new UrlRequest.RequestDelegate() {
			@Override
			public void requestFailed(UrlRequest request, int code, String err) {
				// HTTP 400 is treated as a bad token and starts a new authorization; only the
				// dialog is dismissed because the fetch restarts after auth.
				if(code == 400){
					getWBAuth();
					ViewUtils.runInHandlerThread(new Runnable() {					
						@Override
						public void run() {
							dismissLoadingDialog();
						}
					});
				}else{
					ViewUtils.runInHandlerThread(new Runnable() {
						
						@Override
						public void run() {
							dismissLoadingDialog();
							userList.stopRefresh();
							userList.stopLoadMore();
						}
					});
				}
			}
			@Override
			public void requestFinished(UrlRequest request) {		
				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						dismissLoadingDialog();
						userList.stopRefresh();
						userList.stopLoadMore();
					}
				});
				JSONObject json = request.getJsonData();
				if(json != null){
					final int nextCursor = WebUtils.getJsonInt(json, "next_cursor", 0);
					if(nextCursor != 0){
						nextOffset = nextCursor;
					}
					JSONArray jsonArray = WebUtils.getJsonArray(json, "users");
					if(jsonArray != null){
						int size = jsonArray.size();
						for (int i = 0; i < size; i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							SinaUser user = SinaUser.parse(obj);
							if(user != null){
								sinaFriendList.add(user);
							}
						}
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								// On the last followed page the cursor resets and the mode flips
								// to followers. For example, pages returning next_cursor 70, 140,
								// 0 leave nextOffset 0 and isFetchingCarers false, and the next
								// load-more reads followers.
								if(nextCursor == 0){
									nextOffset = 0;
									isFetchingCarers = false;
								}
								//关注列表加载后仍允许继续加载，之后转为加载粉丝列表
								userList.setPullLoadEnable(true);
								sinaFriendAdapter.setData(sinaFriendList);
							}
						});
					}
				}
			}
		});
		r.start();
	}

	/**
	 * 刷新过期的 Token，失败则重新授权
	 */
	private void refreshTokenRequest(){
		// The refresh token is read from storage rather than from mAccessToken. A failed refresh
		// falls back to full authorization; a successful one is saved and then the current mode's
		// fetch runs.
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(this);
		RefreshTokenApi.create(getApplicationContext()).refreshToken("YOUR_WEIBO_APP_KEY", accessToken.getRefreshToken(),
				new RequestListener() {
			@Override
			public void onWeiboException(WeiboException weiboException) {
				getWBAuth();
			}

			@Override
			public void onComplete(String response) {
				mAccessToken = Oauth2AccessToken.parseAccessToken(response);
				AccessTokenKeeper.writeAccessToken(InviteSinaFriendActivity.this, mAccessToken);
				if(isFetchingCarers){
					getUserCareFriends();
				}else{
					getUserFollower();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// SSO授权回调
		if (mSsoHandler != null) {
			// mSsoHandler is null until getWBAuth runs, so results unrelated to authorization are
			// ignored.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Left empty; pull-refresh is disabled in initData.
	 */
	@Override
	public void onRefresh()
	{
		
	}

	/**
	 * 加载更多新浪好友
	 */
	@Override
	public void onLoadMore() {
		// Routes to whichever list the mode flag says is still being paged.
		if(isFetchingCarers){
			getUserCareFriends();
		}else{
			getUserFollower();
		}
	}
	
	private class MySinaInviteLisener implements InviteSinaFriendAdapter.SinaInviteClickListener{

		@Override
		public void onSinaInviteClickListener(int position) {
			// The tapped row's screen name fills the dialog message and is passed on to
			// sendMessage.
			final String friendNickName = sinaFriendAdapter.getItem(position).screen_name;
			CustomDialog.Builder builder = new CustomDialog.Builder(
					InviteSinaFriendActivity.this)
					.setMessage(
							String.format(
									getString(R.string.sina_invite_friend_dlg_title),
									friendNickName))
					.setPositiveButton(getString(R.string.cancel_follow_confirm_yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									// The status is posted only after the user confirms; the
									// negative button just closes the dialog.
									sendMessage(friendNickName);
								}
							})
					.setNegativeButton(getString(R.string.cancel_follow_confirm_no), null);
			builder.show();
		}
		
	}

}
