/*
 * Manages the user's saved addresses: a home slot, a company slot and a list of normal addresses,
 * all kept in one list tagged by type. On create it loads the session's local copy, then fetches
 * the server copy and rebuilds the list. Edits come back from AddressSearchActivity through
 * request and result code 9. An edit mode, toggled by the right title text, lets rows be selected
 * as "item N" strings and deleted. Changes are saved to the session through saveAddress, and
 * onStop posts the whole list to the server.
 */
package com.dorbeza.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.adapter.AddressListAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.AddressMessage;
import com.dorbeza.model.CardUser;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.MeAddressView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("ResourceAsColor")
public class AddressActivity extends BaseActivity {
	/**
	 * Relative request paths: GET reads the home, office and others set, and UPDATE receives that
	 * set as one JSON string posted under UPDATE_USER_ADDRESS_KEY.
	 */
	private static final String GET_USER_ADDRESS_URL = "client/get_freq_addr";
	private static final String UPDATE_USER_ADDRESS_URL = "client/update_freq_addr";
	private static final String UPDATE_USER_ADDRESS_KEY = "update_address";

	private AddressListAdapter addressAdapter;
	private RelativeLayout mDelLayout;
	private Button mDelBtn;
	private TextView mAddNewBtn;
	private MeAddressView mHomeAddressView, mCompanyAddressView;
	private Button mSelectAllBtn;
	private ListView mListView;
	/**
	 * True when every row is selected; it sets the select-all button's label and decides what that
	 * button's next tap does.
	 */
	private boolean isSelectedAll = false;
	/**
	 * Backing list for the whole screen, with entries typed address_type_home,
	 * address_type_company or address_type_normal. The adapter is given this list, and after
	 * fetchUserAddress the first two entries are home, then company.
	 */
	private ArrayList<AddressMessage> address;
	/**
	 * Rows selected in edit mode, stored as strings like "item 3" where 3 is the row position;
	 * delete, the row tap and select-all parse the number back out.
	 */
	private ArrayList<String> pos;
	/**
	 * Scratch flag for one edit-mode tap: set when the tapped position was already selected and
	 * has just been removed.
	 */
	private boolean posExist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_address_manage);

		setRight(getString(R.string.address_edit));
		setTitle(getString(R.string.user_address_tip), true);

		initAddressViews();
		fetchUserAddress(); // 单独请求地址信息，获取完毕之后再更新UI
	}

	private void initAddressViews() {
		mHomeAddressView = (MeAddressView) ViewUtils.find(this, R.id.address_home);
		mCompanyAddressView = (MeAddressView) ViewUtils.find(this, R.id.address_company);

		mDelLayout = (RelativeLayout) ViewUtils.find(this, R.id.delete_address_layout);
		mDelBtn = (Button) ViewUtils.find(this, R.id.delete_tv);
		mSelectAllBtn = (Button) ViewUtils.find(this, R.id.select_all_tv);

		mAddNewBtn = (TextView) ViewUtils.find(this, R.id.add_new_address_btn);
		mListView = (ListView) ViewUtils.find(this, R.id.address_listview);
		// Puts the delete bar on top of its sibling views so the list cannot cover it when it is
		// shown.
		mDelLayout.bringToFront();
		address = new ArrayList<AddressMessage>();
		pos = new ArrayList<String>();
		addressAdapter = new AddressListAdapter(this, address);
		mListView.setAdapter(addressAdapter);
		mListView.setOnItemClickListener(new AddressItemClickListener());

		mHomeAddressView.setOnClickListener(this);
		mCompanyAddressView.setOnClickListener(this);
		mAddNewBtn.setOnClickListener(this);
		mDelBtn.setOnClickListener(this);
		mSelectAllBtn.setOnClickListener(this);
		mDelBtn.setClickable(false); // 初始化的时候，若无选中地址则不可点击
		// Seeds the list with the locally cached addresses when the session has a card user, so
		// the headers and list show data before the fetch returns.
		CardUser user = CardSessionManager.getSessionManager().getCardUser();
		if (user != null && CardSessionManager.getSessionManager().getLocalAddressMessage() != null) {
			address.addAll(CardSessionManager.getSessionManager().getLocalAddressMessage());
		}

		updateUI();
	}

	/**
	 * Copies the name and detail of home and company entries into their header views; if several
	 * entries share a type, the last one wins. The company view's horizontal line is hidden either
	 * way, and the adapter gets the full list.
	 */
	private void updateUI() {

		if (LangUtils.isNotEmpty(address)) {
			int len = address.size();
			for (int i = 0; i < len; i++) {
				if ("address_type_home".equals(address.get(i).getType())) {
					mHomeAddressView.setMainAddress(address.get(i).getName());
					mHomeAddressView.setDetailsAddress(address.get(i).getAddress());
				}
				if ("address_type_company".equals(address.get(i).getType())) {
					mCompanyAddressView.setMainAddress(address.get(i).getName());
					mCompanyAddressView.setDetailsAddress(address.get(i).getAddress());
				}
			}
		}
		mCompanyAddressView.setHorizontalLineVisible(View.GONE);
		addressAdapter.setData(address);
	}

	/**
	 * Shows a loading dialog and requests the server copy. On success the list is cleared and
	 * rebuilt as home, company, then each item of others typed normal. It is saved to the session
	 * only when others is non-empty, and updateUI is posted after the rebuild. On failure only the
	 * dialog is dismissed, so the cached list stays.
	 */
	private void fetchUserAddress() {
		showLoadingDialog();
		UrlRequest r = new UrlRequest(GET_USER_ADDRESS_URL);
		r.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFinished(UrlRequest request) {
				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						dismissLoadingDialog();
					}
				});

				JSONObject json = request.getJsonData();
				JSONObject home = WebUtils.getJsonObject(json, "home");
				JSONObject office = WebUtils.getJsonObject(json, "office");
				JSONArray others = WebUtils.getJsonArray(json, "others"); // 最近地址数组

				// 需要将json数据转为普通地址数据以便于更新UI
				address.clear();

				// Home and company are added before any others, which is what lets list positions
				// be offset by two elsewhere in this class.
				AddressMessage homeMessage = AddressMessage.fromJsonForUpload(home);
				homeMessage.setType("address_type_home");
				address.add(homeMessage);

				AddressMessage companyMessage = AddressMessage.fromJsonForUpload(office);
				companyMessage.setType("address_type_company");
				address.add(companyMessage);

				if (others != null && others.size() > 0) {
					int len = others.size();

					for (int i = 0; i < len; i++) {

						JSONObject msgJson = WebUtils.getJsonObject(others, i);
						AddressMessage addresMsg = AddressMessage.fromJsonForUpload(msgJson);
						addresMsg.setType("address_type_normal");
						if (addresMsg != null) {
							address.add(addresMsg);
						}
					}
					saveAddress(address);
				}

				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						updateUI();
					}
				});
			}

			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString) {
				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						dismissLoadingDialog();
					}
				});
			}
		});

		r.start();
	}

	/**
	 * The right text itself holds the mode. If it reads the edit label, edit mode starts: the
	 * delete bar shows, the add button hides and the label becomes finish. Otherwise edit mode
	 * ends. Either way the selection and the select-all flag are reset and both buttons refreshed,
	 * so no selection survives a mode switch.
	 */
	protected boolean onRightClick(View view) {
		if (getRightTv().getText().toString().equals(getString(R.string.address_edit))) { // 点击编辑按钮进入编辑状态

			addressAdapter.setEditState(true);
			mDelLayout.setVisibility(View.VISIBLE);
			mAddNewBtn.setVisibility(View.GONE);
			setRight(getString(R.string.address_finish));
			pos.clear();
		} else {
			addressAdapter.setEditState(false);
			mAddNewBtn.setVisibility(View.VISIBLE);
			mDelLayout.setVisibility(View.GONE);
			setRight(getString(R.string.address_edit));
			pos.clear();

		}
		isSelectedAll = false;
		addressAdapter.setChosenAddress(pos);
		checkChoseAllBtnState();
		checkDelBtnState();
		return true;
	}

	@Override
	public void onClick(View v) {
		// The key_address_update value tells the search screen which slot it edits and comes back
		// in the result, so onActivityResult knows where to put the answer; request code 9 must
		// match the check there.
		Bundle bundle = new Bundle();
		if (v.equals(mHomeAddressView)) {
			bundle.clear();
			bundle.putString("key_address_update", "home");
			// The current name is passed only when set, so an empty slot sends no name.
			if (mHomeAddressView != null && LangUtils.isNotEmpty(mHomeAddressView.getMainAddress())) {
				bundle.putString("data_address_name_update", mHomeAddressView.getMainAddress());
			}
			JumpCenter.Jump2Activity(AddressActivity.this, (AddressSearchActivity.class), 9, bundle);

		} else if (v.equals(mCompanyAddressView)) {
			bundle.clear();
			bundle.putString("key_address_update", "company");
			if (mCompanyAddressView != null && LangUtils.isNotEmpty(mCompanyAddressView.getMainAddress())) {
				bundle.putString("data_address_name_update", mCompanyAddressView.getMainAddress());
			}
			JumpCenter.Jump2Activity(AddressActivity.this, (AddressSearchActivity.class), 9, bundle);

		} else if (v.equals(mDelBtn)) { // 删除按钮

			delete();

		} else if (v.equals(mSelectAllBtn)) { // 编辑中，全选按钮
			// Select-all toggles. If everything is already selected it leaves pos empty; otherwise
			// it fills pos with one entry per adapter row, e.g. 3 rows give "item 0", "item 1",
			// "item 2".
			pos.clear();
			if (isSelectedAll) {
				isSelectedAll = false;
			} else {
				isSelectedAll = true;
				for (int i = 0; i < addressAdapter.getCount(); i++) {
					pos.add("item " + i);
				}
			}
			checkChoseAllBtnState();
			checkDelBtnState();
			addressAdapter.setChosenAddress(pos);

		} else if (v.equals(mAddNewBtn)) {
			bundle.clear();
			bundle.putString("key_address_update", "addnew");
			JumpCenter.Jump2Activity(AddressActivity.this, (AddressSearchActivity.class), 9, bundle);
		}

		// The right title text and right button, inherited fields, also switch edit mode from
		// here.
		if (v == mRightText || v == mRightBtn) {
			onRightClick(v);
		}
	}

	/**
	 * Returns a new list holding only the normal-type entries in their order; the list is new but
	 * its entries are the same objects.
	 */
	private ArrayList<AddressMessage> getNormalList() {
		ArrayList<AddressMessage> addressTmp = new ArrayList<AddressMessage>();
		if (LangUtils.isNotEmpty(address)) {
			for (int i = 0; i < address.size(); i++) {
				if ("address_type_normal".equals(address.get(i).getType())) {
					addressTmp.add(address.get(i));
				}
			}
		}
		return addressTmp;
	}

	/**
	 * Replaces the first entry whose type matches msg, else appends it; called for the home and
	 * company slots so each keeps one entry.
	 */
	private void replaceAddress(AddressMessage msg) {
		for (int i = 0; i < address.size(); i++) {
			if (msg.getType().equals(address.get(i).getType())) {
				address.set(i, msg);
				return;
			}
		}
		address.add(msg);
	}

	/**
	 * With nothing selected the delete button is unclickable, white-bordered and gray; one or more
	 * selections make it clickable with orange styling.
	 */
	private void checkDelBtnState() {
		mDelBtn.setClickable(pos.size() > 0 ? true : false);
		mDelBtn.setBackgroundResource(pos.size() > 0 ? R.drawable.corners_delete_orange_border_bg
				: R.drawable.corners_delete_white_border_bg);
		mDelBtn.setTextColor(pos.size() > 0 ? getResources().getColor(R.color.papaya_primary_color) : getResources()
				.getColor(R.color.line_gray));
	}

	/**
	 * Three looks: with no normal entries the button is gray and unclickable; otherwise it is
	 * clickable and orange, labelled cancel-all when isSelectedAll is true and select-all when it
	 * is false.
	 */
	private void checkChoseAllBtnState() {
		if (LangUtils.isEmpty(getNormalList())) { // 如果当前列表为空，则将全选置灰
			mSelectAllBtn.setBackgroundResource(R.drawable.corners_delete_white_border_bg);
			mSelectAllBtn.setTextColor(getResources().getColorStateList(R.color.line_gray));
			mSelectAllBtn.setText(getResources().getString(R.string.address_all_choosen));
			mSelectAllBtn.setClickable(false);
		} else {
			mSelectAllBtn.setClickable(true);
			if (isSelectedAll) {
				mSelectAllBtn.setBackgroundResource(R.drawable.corners_delete_orange_border_bg);
				mSelectAllBtn.setTextColor(getResources().getColorStateList(R.color.papaya_primary_color));
				mSelectAllBtn.setText(getResources().getString(R.string.address_all_chosen_cancel));
			} else {
				mSelectAllBtn.setBackgroundResource(R.drawable.corners_delete_orange_border_bg);
				mSelectAllBtn.setTextColor(getResources().getColorStateList(R.color.papaya_primary_color));
				mSelectAllBtn.setText(getResources().getString(R.string.address_all_choosen));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results with request and result code 9 are handled, and the returned key picks the
		// slot. Latitude and longitude strings that fail to parse become 0.0.
		if (requestCode == 9 && resultCode == 9) {
			String name = data.getStringExtra("data_address_name_update");
			String addresss = data.getStringExtra("data_address_address_update");
			String latitude = data.getStringExtra("data_address_latitude_update");
			String longitude = data.getStringExtra("data_address_longitude_update");
			String tmpKey = data.getStringExtra("key_address_update");
			if ("home".equals(tmpKey)) {
				mHomeAddressView.setMainAddress(name);
				mHomeAddressView.setDetailsAddress(addresss);

				replaceAddress(new AddressMessage(name, addresss, "address_type_home", LangUtils
						.parseDouble(latitude, 0.0), LangUtils.parseDouble(longitude, 0.0), -1L));
			} else if ("company".equals(tmpKey)) {
				mCompanyAddressView.setMainAddress(name);
				mCompanyAddressView.setDetailsAddress(addresss);

				replaceAddress(new AddressMessage(name, addresss, "address_type_company", LangUtils
						.parseDouble(latitude, 0.0), LangUtils.parseDouble(longitude, 0.0), -1L));
			} else if ("addnew".equals(tmpKey)) {

				AddressMessage am = new AddressMessage(name, addresss, "address_type_normal",
						LangUtils.parseDouble(latitude, 0.0), LangUtils.parseDouble(longitude, 0.0), -1L);

				// contains uses AddressMessage.equals, so an address equal to an existing one only
				// shows a toast and is not added.
				if (!address.contains(am)) {
					address.add(new AddressMessage(name, addresss, "address_type_normal", LangUtils
							.parseDouble(latitude, 0.0), LangUtils.parseDouble(longitude, 0.0), -1L));
				} else {
					Toast.makeText(this, getString(R.string.address_already_existed), Toast.LENGTH_SHORT).show();
				}

				addressAdapter.setData(address);
			} else if ("list_item".equals(tmpKey)) {
				// Row position maps to list index position + 2, skipping the home and company
				// entries that fetchUserAddress puts first, e.g. row 0 replaces index 2. A missing
				// position (-1) leaves the list unchanged.
				int index = data.getIntExtra("key_address_update_list_position", -1);
				if (index >= 0) {
					address.set(index + 2, new AddressMessage(name, addresss, "address_type_normal",
							LangUtils.parseDouble(latitude, 0.0), LangUtils.parseDouble(longitude, 0.0), -1L));
				}
				addressAdapter.setData(address);
			}
			// Every handled result is saved to the session, including a rejected duplicate that
			// changed nothing.
			saveAddress(address);
		}
	}

	/**
	 * Builds {home, office, others:[...]} from the list by type, where a later home or company
	 * entry overwrites an earlier one, and posts it as a string. Success does nothing; failure
	 * calls showUploadFailDialog.
	 */
	private void uploadAddress() {
		UrlRequest r = new UrlRequest(UPDATE_USER_ADDRESS_URL);
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		for (AddressMessage msg : address) {
			try {
				if ("address_type_home".equals(msg.getType())) {
					json.put("home", msg.toJsonForUpload());
				} else if ("address_type_company".equals(msg.getType())) {
					json.put("office", msg.toJsonForUpload());
				} else if ("address_type_normal".equals(msg.getType())) {
					array.add(msg.toJsonForUpload());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			json.put("others", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		r.addPostParam(UPDATE_USER_ADDRESS_KEY, json.toString());
		r.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFinished(UrlRequest request) {
			}

			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString) {
				showUploadFailDialog();
			}
		});
		r.start();
	}

	/**
	 * 将地址存服务端失败时调用
	 */
	protected void showUploadFailDialog() {
	}

	/**
	 * Writes the list into the session and persists the user's JSON data, but only when the
	 * session has a card user; without one nothing is stored.
	 */
	private void saveAddress(final ArrayList<AddressMessage> address) {
		CardUser user = CardSessionManager.getSessionManager().getCardUser();
		if (user != null) {
			CardSessionManager.getSessionManager().saveAddressMessage(address);
			user.saveJsonData();
		}
	}

	/**
	 * 删除地址
	 */
	private void delete() {
		// 新建一个列表，其中的元素不是地址列表中的引用
		ArrayList<AddressMessage> addressOriginalNormal = new ArrayList<AddressMessage>();
		// Copies are rebuilt through toJson and fromJson, so the row numbers in pos keep pointing
		// at the right normal entries while address shrinks during removal.
		if (LangUtils.isNotEmpty(address)) {
			int aSize = address.size();
			for (int i = 0; i < aSize; i++) {
				if ("address_type_normal".equals(address.get(i).getType())) {
					AddressMessage am = AddressMessage.fromJson(address.get(i).toJson());
					addressOriginalNormal.add(am);
				}
			}

		}

		// For each selection, last first, "item N" gives index N into the snapshot, and the first
		// entry of address equal to snapshot[N] is removed. E.g. pos [item 0, item 2] over normals
		// A, B, C removes C, then A, leaving home, company and B.
		int pSize = pos.size() - 1;
		for (int i = pSize; i >= 0; i--) {
			// 由于pos中存储的是"item " + index，所以这里先要取得index才能进行判断操作
			Iterator<AddressMessage> iterator = address.iterator();
			while (iterator.hasNext()) {
				AddressMessage addressItem = iterator.next();

				int delIndex = Integer.valueOf(pos.get(i).split(" ")[1]);
				if (LangUtils.isNotEmpty(addressOriginalNormal) && addressOriginalNormal.size() > delIndex) {
					AddressMessage amTemp = addressOriginalNormal.get(delIndex);
					if (addressItem.equals(amTemp)) {

						iterator.remove(); // 删除后更新界面并将状态置为初始值
						break;
					}
				}
			}
		}

		// Afterwards the selection and select-all flag are reset, both buttons refreshed and the
		// shorter list saved locally; the server receives it in onStop.
		addressAdapter.setData(address);
		pos.clear();
		checkDelBtnState();
		addressAdapter.setChosenAddress(pos);
		isSelectedAll = false;
		checkChoseAllBtnState();
		saveAddress(address);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPause runs before onStop, so this local save happens before the upload.
		saveAddress(address);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Each stop posts the full list, whether or not anything changed.
		uploadAddress();
	}

	/**
	 * Row taps: outside edit mode they open the search screen for that row; in edit mode they
	 * toggle the row's "item N" entry in pos.
	 */
	private class AddressItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Outside edit mode a row opens the search screen with its position. Its name is only
			// passed when the row has one.
			if (getRightTv().getText().toString().equals(getString(R.string.address_edit))) {// 非编辑状态，添加对应列表地址说明
				if (addressAdapter != null && addressAdapter.getItem(position) != null) {
					Bundle bundle = new Bundle();
					bundle.putString("key_address_update", "list_item");
					if (LangUtils.isNotEmpty(addressAdapter.getItem(position).getName())) {
						bundle.putString("data_address_name_update", addressAdapter.getItem(position).getName());
					}
					bundle.putInt("key_address_update_list_position", position);
					JumpCenter.Jump2Activity(AddressActivity.this, (AddressSearchActivity.class), 9, bundle);
				}
			} else { // 编辑状态，点击用于显示选中
				posExist = false;
				int len = pos.size();
				for (int i = 0; i < len; i++) {
					// 判断点中的位置在不在pos中，如果在则将其移除
					if (LangUtils.parseInt(pos.get(i).split(" ")[1]) == position) { // pos中的字符串格式为"item x"

						pos.remove(i);
						posExist = true;
						break;
					}
				}
				// 如果不在pos中，则添加之

				if (!posExist) {
					pos.add("item " + position);
				}
				addressAdapter.setChosenAddress(pos);
				// The normal count is taken as the list size minus the two slot entries; e.g. 5
				// entries with 3 rows selected counts as all selected.
				isSelectedAll = pos.size() == address.size() - 2; // 点中的条目数等于普通地址数，则全选
				checkChoseAllBtnState();
				checkDelBtnState();

			}
		}
	}
}
