/*
 * Lists the fans of either a gym or a user, chosen by the gym_id or user_id extra, with the gym
 * winning when both are given, loading 20 fans per request by offset. Both requests share offset,
 * nextOffset and fansData: offset 0 clears the list, and any later offset appends to it.
 * Pull-to-refresh resets offset to 0, while load more moves it to the server's next_offset; for
 * users, pageCount stops paging after 9 load-mores, giving 10 pages in all. Tapping a row opens
 * that fan's home page, or phone confirmation when not logged in.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorbeza.adapter.FansAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.Fans;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户和GYM的粉丝页面
 * 
 */
public class FansActivity extends BaseActivity implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener {
	private XListView mXListView;// 粉丝列表
	private FansAdapter fansAdapter;// 适配器
	private List<Fans> fansData;// 粉丝信息
	private static final String FANS_URL = "/xxquan/fans/%s";// 用户的粉丝列表
	private static final String GYM_FANS_URL = "/xxquan/gym_fans/%s";// GYM的粉丝列表
	private RelativeLayout nofound;// 空布局框
	private LinearLayout loadFailedLayout;// 加载失败
	private Button loadBtn;// 重新加载按钮
	/**
	 * -1 means the extra was not given; the same holds for mUserID.
	 */
	private int mGYMID = -1;// 需要粉丝列表的GYMID
	private int mUserID = -1;// 需要粉丝列表的UserID
	private static int FANS_NUM_IN_PAGE = 20;// 每页显示的数据数目
	/**
	 * Sent as the request offset; 0 marks a first page and makes the response replace fansData.
	 */
	private int offset = 0;// 偏移量
	/**
	 * Taken from the response's next_offset, which defaults to 0 when absent; onLoadMore copies it
	 * into offset.
	 */
	private int nextOffset = 0;// 下一个偏移量
	/**
	 * Counts load-more requests for user fans only; onRefresh resets it.
	 */
	private int pageCount = 0;// 页数

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			mGYMID = b.getInt("gym_id", -1);
			mUserID = b.getInt("user_id", -1);
		}
		initCommomData();
		fetchFansData();
	}

	/**
	 * 初始化公共数据和UI
	 */
	private void initCommomData() {
		setLeft("");
		setContentView(R.layout.activity_fans);
		mXListView = (XListView) ViewUtils.find(this, R.id.xlist_view_fans);
		nofound = (RelativeLayout) ViewUtils.find(this, R.id.empty_layout);
		loadFailedLayout = (LinearLayout) ViewUtils.find(this,
				R.id.layout_load_failed);
		loadBtn = (Button) ViewUtils.find(loadFailedLayout,
				R.id.btn_load_again);
		fansData = new ArrayList<Fans>();
		fansAdapter = new FansAdapter(FansActivity.this, fansData);
		mXListView.setAdapter(fansAdapter);
		// Keeps the failure layout drawn above the list when both overlap.
		loadFailedLayout.bringToFront();
		mXListView.setXListViewListener(this);
		loadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchFansData();
			}
		});
		// Load more stays off until a response reports has_more.
		mXListView.setPullLoadEnable(false);
		mXListView.setPullRefreshEnable(true);
		mXListView.setOnItemClickListener(this);
	}

	/**
	 * 拉取粉丝数据
	 */
	private void fetchFansData() {
		// The gym id is checked first, so a gym request wins when both ids are present.
		if (-1 != mGYMID) {
			initGYMFansUI();
			showLoadingDialog();
			fetchGYMFansData();
		} else if (-1 != mUserID) {
			initUserFansUI();
			showLoadingDialog();
			fetchUserFansData();
		} else {
			// With neither id present nothing is requested and only a toast is shown.
			ViewUtils.showToast("拉取粉丝失败，请稍后重试", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * GYM FANS页面UI
	 */
	private void initGYMFansUI() {
		setTitle(R.string.fans_gym_title);
	}

	/**
	 * GYM FANS页面数据
	 */
	private void fetchGYMFansData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The current offset and the page size of 20 go out as request parameters.
		params.put("offset", offset);
		params.put("limit", FANS_NUM_IN_PAGE);
		UrlRequest r = new UrlRequest(String.format(GYM_FANS_URL, mGYMID),
				params);
		r.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFailed(UrlRequest request, int httpStatusCode) {
				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						// On failure the list is hidden and the retry layout shown; its button
						// calls fetchFansData, which retries at the current offset.
						dismissLoadingDialog();
						mXListView.stopLoadMore();
						mXListView.stopRefresh();
						loadFailedLayout.setVisibility(View.VISIBLE);
						mXListView.setVisibility(View.GONE);
					}
				});
				ViewUtils.showToast(getString(R.string.circle_net_failed),
						Toast.LENGTH_LONG);
			}

			@Override
			public void requestFinished(UrlRequest request) {
				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						// The list is made visible again before the body is parsed, so even a
						// non-zero code hides the retry layout.
						mXListView.stopLoadMore();
						mXListView.stopRefresh();
						loadFailedLayout.setVisibility(View.GONE);
						mXListView.setVisibility(View.VISIBLE);
						dismissLoadingDialog();
					}
				});
				JSONObject json = request.getJsonData();
				int succ = WebUtils.getJsonInt(json, "code", -1);
				if (succ == 0) {
					JSONObject data = WebUtils.getJsonObject(json,
							"data");
					final boolean hasMore = WebUtils.getJsonBoolean(data,
							"has_more", false);
					nextOffset = WebUtils.getJsonInt(data,
							"next_offset", 0);
					JSONArray array = WebUtils.getJsonArray(data,
							"gym_fans");
					// Only a first-page response clears the list; other pages append.
					if (offset == 0)
						fansData.clear();
					for (int i = 0; i < array.length(); i++) {
						fansData.add(Fans.fromJson((JSONObject) array.opt(i)));
					}
					ViewUtils.runInHandlerThread(new Runnable() {

						@Override
						public void run() {
							mXListView.setPullLoadEnable(hasMore);
							fansAdapter.setData(fansData);
							// The empty layout shows only when no fans have been loaded at all.
							nofound.setVisibility(fansData.size() == 0 ? View.VISIBLE
									: View.GONE);
						}
					});
				}

			}
		});
		r.start();
	}

	/**
	 * 用户 FAns页面UI
	 */
	private void initUserFansUI() {
		setTitle(R.string.fans_user_title);
	}

	/**
	 * 用户 FANS页面数据
	 */
	private void fetchUserFansData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("offset", offset);
		params.put("limit", FANS_NUM_IN_PAGE);
		// Same flow as the gym request, but the fans are read from the response's fans array.
		UrlRequest r = new UrlRequest(String.format(FANS_URL, mUserID), params);
		r.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFailed(UrlRequest request, int httpStatusCode) {
				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						dismissLoadingDialog();
						loadFailedLayout.setVisibility(View.VISIBLE);
						mXListView.setVisibility(View.GONE);
						mXListView.stopRefresh();
						mXListView.stopLoadMore();
					}
				});
				ViewUtils.showToast(getString(R.string.circle_net_failed),
						Toast.LENGTH_LONG);

			}

			@Override
			public void requestFinished(UrlRequest request) {
				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						mXListView.stopRefresh();
						loadFailedLayout.setVisibility(View.GONE);
						mXListView.setVisibility(View.VISIBLE);
						mXListView.stopLoadMore();
						dismissLoadingDialog();
					}
				});

				JSONObject json = request.getJsonData();
				int succ = WebUtils.getJsonInt(json, "code", -1);
				if (succ == 0) {
					JSONObject data = WebUtils.getJsonObject(json,
							"data");
					final boolean hasMore = WebUtils.getJsonBoolean(data,
							"has_more", false);
					nextOffset = WebUtils.getJsonInt(data,
							"next_offset", 0);
					JSONArray array = WebUtils.getJsonArray(data,
							"fans");
					// As with gyms, offset 0 replaces the list and any other offset appends.
					if (offset == 0)
						fansData.clear();
					for (int i = 0; i < array.length(); i++) {
						fansData.add(Fans.fromJson((JSONObject) array.opt(i)));
					}
					ViewUtils.runInHandlerThread(new Runnable() {

						@Override
						public void run() {
							mXListView.setPullLoadEnable(hasMore);
							fansAdapter.setData(fansData);
							nofound.setVisibility(fansData.size() == 0 ? View.VISIBLE
									: View.GONE);
						}
					});

				}

			}
		});
		r.start();
	}

	@Override
	public void onRefresh() {
		offset = 0;
		if (-1 != mGYMID) {
			fetchGYMFansData();
		} else if (-1 != mUserID) {
			// Only the user path limits pages, so only it resets the counter.
			pageCount = 0;
			fetchUserFansData();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A returned user_home_data_changed flag refetches at the current offset without resetting
		// it.
		if (data != null && data.getBooleanExtra("user_home_data_changed",
				false)) {
			if (-1 != mGYMID) {
				fetchGYMFansData();
			} else if (-1 != mUserID) {
				fetchUserFansData();
			}

		}
	}

	@Override
	public void onLoadMore() {
		// offset is moved to the server's next_offset before either request runs.
		offset = nextOffset;
		if (-1 != mGYMID) {
			fetchGYMFansData();
		} else if (-1 != mUserID) {
			// After 9 load-mores the next pull turns load more off and shows the out-of-pages
			// toast without requesting.
			if (pageCount >= 9) {
				mXListView.setPullLoadEnable(false);
				ViewUtils.showToast(getString(R.string.fans_out_of_pages),
						Toast.LENGTH_LONG);
			} else {
				mXListView.setPullLoadEnable(true);
				pageCount++;
				fetchUserFansData();
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 第0项是列表头
		if (position != 0) {
			if (CardSessionManager.getSessionManager().getSessionStatus() != CardSessionManager.SessionStatus.Login) {
				JumpCenter.Jump2Activity(this, PhoneConfirmActivity.class, -1,
						null);
			} else {
				Bundle b = new Bundle();
				// The adapter's index is one lower than the list position because of the header
				// row.
				int pos = position - 1;
				b.putInt("current_user_id", fansAdapter.getItem(pos)
						.getId());
				JumpCenter.Jump2Activity(this, UserHomePageActivity.class,
						-1, b);
			}
		}
	}

}
