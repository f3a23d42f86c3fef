/*
 * Shows a grid of personal coaches, seeded from a serialized list passed in the launching intent
 * and, when a merchant ID is supplied, replaced by a list fetched from the server. onCreate must
 * bind the grid before initData, because initData attaches the adapter to it. The adapter, the
 * click listener and the fetch all use the one mPersonalCoaches list, which is refilled in place
 * so grid positions index the same objects. A failed fetch shows a retry button that reruns the
 * same request, and a successful one disables that button again.
 */
package com.dorbeza.activity.coach;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.adapter.CoachGridAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.model.PersonalCoach;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.LineGridView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @action 私教列表
 */
public class CoachListsActivity extends BaseActivity {

	private CoachGridAdapter mCoachAdapter;
	private LineGridView mCoachGrid;

	/**
	 * Zero when the extra is absent, which skips the network fetch so only the passed-in list is
	 * shown.
	 */
	private long mCardMerchantID;
	/**
	 * Never null after initData. It is the list handed to the adapter and indexed by the click
	 * listener, so it is refilled in place rather than replaced.
	 */
	private List<PersonalCoach> mPersonalCoaches;

	@From(R.id.layout_load_failed)
	private LinearLayout loadFailedLayout;

	@From(R.id.btn_load_again)
	private Button reLoadBtn;

	@From(R.id.empty_layout)
	private RelativeLayout emtpyLayout;

	private static final String MERCHANT_MEMBERS_COACH_URL = "client/gym/%s/coach-with-erp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coatch_list);
		initCoachViews();
		initData();
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Only a non-null byte array is deserialized; otherwise the list falls back to an
			// empty one below.
			if (bundle.getByteArray("coach_list_data") != null) {
				mPersonalCoaches = (List<PersonalCoach>) IOUtils.deserialize(bundle.getByteArray("coach_list_data"));
			}
			mCardMerchantID = bundle.getLong("single_card_merchant_id");
		}
		if (mPersonalCoaches == null) {
			mPersonalCoaches = new ArrayList<>();
		}
		mCoachAdapter = new CoachGridAdapter(this, mPersonalCoaches);
		mCoachGrid.setAdapter(mCoachAdapter);
		if (mCardMerchantID != 0) {
			fetchPersonalCoach();
		}
	}

	private void initCoachViews() {
		setTitle(getString(R.string.coatch_list_title), true);
		mCoachGrid = (LineGridView) ViewUtils.find(this, R.id.coatch_grid);
		mCoachGrid.setOnItemClickListener(new GridClickListener());
	}

	private void fetchPersonalCoach() {
		// The merchant ID fills the %s, e.g. 42 gives "client/gym/42/coach-with-erp".
		UrlRequest request = new UrlRequest(String.format(MERCHANT_MEMBERS_COACH_URL, mCardMerchantID));
		request.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFinished(UrlRequest request) {
				JSONObject jsonData = request.getJsonData();
				// The list is cleared on the UI thread before refilling, so a response without a
				// "coach" array ends in the empty layout instead of stale entries.
				final List<PersonalCoach> resultList = new ArrayList<PersonalCoach>();

				// Entries are parsed into a local list here; the shared list and the views are
				// only touched inside the Runnable posted below.
				if (jsonData != null && jsonData.size() > 0) {
					JSONArray coaches = WebUtils.getJsonArray(jsonData, "coach");

					if (coaches != null && coaches.size() > 0) {

						for (int i = 0, size = coaches.size(); i < size; i++) {
							JSONObject coach = (JSONObject) coaches.get(i);
							PersonalCoach personalCoach = PersonalCoach.fromJson(coach);
							resultList.add(personalCoach);
						}
					}
				}
				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						mPersonalCoaches.clear();
						mPersonalCoaches.addAll(resultList);
						// 显示没有私教内容
						showEmptyUI(LangUtils.isEmpty(mPersonalCoaches));
						mCoachAdapter.setCoachData(mPersonalCoaches);
					}
				});
			}

			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorMsg) {
				fetchCoachFailedUI();

			}
		});
		request.start();
	}

	private void showEmptyUI(boolean isEmpty) {
		this.emtpyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		this.mCoachGrid.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
		this.loadFailedLayout.setVisibility(View.GONE);
		// Removing the retry listener leaves the reload button inert until another failure
		// installs one.
		reLoadBtn.setOnClickListener(null);
	}

	/**
	 * 私教加载失败
	 * 
	 */
	private void fetchCoachFailedUI() {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				loadFailedLayout.setVisibility(View.VISIBLE);
				emtpyLayout.setVisibility(View.GONE);
				mCoachGrid.setVisibility(View.GONE);
				// Each failure installs a new listener that repeats the request for the current
				// mCardMerchantID.
				reLoadBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fetchPersonalCoach();
					}
				});
			}
		});
	}

	private class GridClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes mPersonalCoaches directly, relying on the adapter showing that
			// list in the same order.
			final PersonalCoach coach = mPersonalCoaches.get(position);
			if (coach != null) {
				Bundle bundle = new Bundle();
				bundle.putLong("coach_id", coach.getId());
				// A positive merchant ID from the intent wins; otherwise the coach's own gym ID is
				// used, e.g. merchant 0 and gid 7 sends 7.
				bundle.putLong("msg_gym_id", mCardMerchantID > 0 ? mCardMerchantID : coach.getGid());
				JumpCenter.Jump2Activity(CoachListsActivity.this, CoachDetailActivity.class, -1, bundle);
			}
		}

	}
}
