/*
 * Manages the user's saved addresses: one home entry, one company entry and any number of other
 * entries, all kept in addressMessages and told apart by a type string. onCreate starts a server
 * fetch and then fills the views from the locally cached list, and a successful fetch replaces the
 * list. Edits come back from AddressSearchActivity through onActivityResult. The right title
 * button toggles an edit mode where rows are collected into pos as "item N" strings for delete.
 * Changes are saved locally through saveAddress, also on every pause, and the full list is posted
 * to the server in onStop.
 */
package com.dorbeza.card;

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

import com.dorbeza.adapter.AddressListAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.card.model.AddressMessage;
import com.dorbeza.card.model.CardUser;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.MeAddressView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地址管理界面
 */
@SuppressLint("ResourceAsColor")
public class AddressActivity extends BaseActivity implements View.OnClickListener {
	/** 更新地址列表的请求 */
	private static final String UPDATE_USER_ADDRESS_URL = "client/update_freq_addr";
	/** 获取地址列表的请求 */
	private static final String GET_USER_ADDRESS_URL = "client/get_freq_addr";
	/** 更新地址列表的key */
	private static final String UPDATE_USER_ADDRESS_KEY = "update_address";

	/** 家地址布局 */
	private MeAddressView mHomeAddressView;
	/** 公司地址布局 */
	private MeAddressView mCompanyAddressView;
	/** 删除地址布局 */
	private RelativeLayout mDelLayout;
	/** 删除按钮 */
	private Button mDelBtn;
	/** 全选、取消全选按钮 */
	private Button mSelectAllBtn;
	/** 是否全选 */
	private boolean isSelectedAll = false;
	/** 增加新地址按钮 */
	private TextView mAddNewBtn;
	/** 地址列表 */
	private ListView mListView;

	/**
	 * One list for all types; the adapter is handed this same object through setData after each
	 * change. The fetch adds home first and company second, and the offset of 2 in
	 * onActivityResult depends on that.
	 */
	private ArrayList<AddressMessage> addressMessages;
	private AddressListAdapter addressAdapter;
	/**
	 * Selected rows in edit mode, each stored as "item N" with N the row position; the number is
	 * read back by splitting on the space and taking the second part.
	 */
	private ArrayList<String> pos;
	/**
	 * Scratch flag for the item click handler, set when the clicked position was already selected
	 * and has just been removed from pos.
	 */
	private boolean posExist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_manage);
		fetchUserAddress();
		initAddressViews();
	}

	/**
	 * 初始化
	 */
	private void initAddressViews() {
		setLeft("");
		setRight(getString(R.string.address_edit));
		setTitle(getString(R.string.user_address_tip));
		mHomeAddressView = (MeAddressView) findViewById(R.id.address_home);
		mCompanyAddressView = (MeAddressView) findViewById(R.id.address_company);
		mDelLayout = (RelativeLayout) findViewById(R.id.delete_address_layout);
		mDelBtn = (Button) findViewById(R.id.delete_tv);
		mSelectAllBtn = (Button) findViewById(R.id.select_all_tv);
		// The delete bar is raised above its siblings so it is drawn on top when edit mode shows
		// it.
		mDelLayout.bringToFront();
		mAddNewBtn = (TextView) findViewById(R.id.add_new_address_btn);
		mListView = (ListView) findViewById(R.id.address_listview);
		addressMessages = new ArrayList<AddressMessage>();
		pos = new ArrayList<String>();

		mHomeAddressView.setOnClickListener(this);
		mCompanyAddressView.setOnClickListener(this);
		mAddNewBtn.setOnClickListener(this);
		mDelBtn.setOnClickListener(this);
		// The delete button starts disabled and is enabled only while pos holds at least one
		// selection.
		mDelBtn.setClickable(false);
		mSelectAllBtn.setOnClickListener(this);

		addressAdapter = new AddressListAdapter(this, addressMessages);
		mListView.setAdapter(addressAdapter);
		mListView.setOnItemClickListener(new AddressItemClickListener());
		CardUser user = CardSessionManager.getSessionManager().getCardUser();
		// Cached addresses are loaded only when the session has a card user and a cached list;
		// otherwise the list stays empty until the fetch fills it.
		if (user != null && CardSessionManager.getSessionManager().getLocalAddressMessage() != null) {
			addressMessages.addAll(CardSessionManager.getSessionManager().getLocalAddressMessage());
		}
		updateUI();

	}

	/**
	 * 更新UI
	 */
	private void updateUI() {
		// The whole list is walked, so if several entries share a type, the last one decides what
		// the home or company view shows.
		if (LangUtils.isNotEmpty(addressMessages)) {
			for (int i = 0; i < addressMessages.size(); i++) {
				if ("address_type_home".equals(addressMessages.get(i).getType())) {
					mHomeAddressView.setMainAddress(addressMessages.get(i).getName());
					mHomeAddressView.setDetailsAddress(addressMessages.get(i).getAddress());
				}
				if ("address_type_company".equals(addressMessages.get(i).getType())) {
					mCompanyAddressView.setMainAddress(addressMessages.get(i).getName());
					mCompanyAddressView.setDetailsAddress(addressMessages.get(i).getAddress());
				}

			}
		}
		mCompanyAddressView.setHorizontalLineVisible(View.GONE);
		addressAdapter.setData(addressMessages);
	}

	/**
	 * 获取用户保存的地址信息
	 */
	private void fetchUserAddress() {
		// Each callback dismisses this loading dialog by posting to runInHandlerThread.
		showLoadingDialog();
		UrlRequest r = new UrlRequest(GET_USER_ADDRESS_URL);
		r.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFailed(UrlRequest request, int statusCode) {
				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						dismissLoadingDialog();
					}
				});
			}

			@Override
			public void requestFinished(UrlRequest request) {
				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						dismissLoadingDialog();
					}
				});
				final JSONObject reqJson = request.getJsonData();
				// A code of 0 means success. A missing code defaults to -1 and counts as failure,
				// which leaves the current list as it is.
				int succ = WebUtils.getJsonInt(reqJson, "code", -1);
				if (succ == 0) {
					ViewUtils.runInHandlerThread(new Runnable() {

						@Override
						public void run() {

							JSONObject json = WebUtils.getJsonObject(reqJson, "data");
							JSONObject home = WebUtils.getJsonObject(json, "home");
							JSONObject office = WebUtils.getJsonObject(json, "office");
							JSONArray others = WebUtils.getJsonArray(json, "others");
							// The response replaces the whole list in this order: home, then
							// company, then each entry of others, each tagged with its type
							// string.
							addressMessages.clear();
							AddressMessage homeMessage = AddressMessage.fromJsonForUpload(home);
							homeMessage.setType("address_type_home");
							addressMessages.add(homeMessage);
							AddressMessage companyMessage = AddressMessage.fromJsonForUpload(office);
							companyMessage.setType("address_type_company");
							addressMessages.add(companyMessage);
							// The list is saved here only when others has entries; otherwise the
							// new list is shown and saved later by onPause or another change.
							if (others != null && others.length() > 0) {
								for (int i = 0; i < others.length(); i++) {
									JSONObject msgJson = WebUtils.getJsonObject(others, i);
									AddressMessage addresMsg = AddressMessage.fromJsonForUpload(msgJson);
									addresMsg.setType("address_type_normal");
									if (addresMsg != null) {
										addressMessages.add(addresMsg);
									}
								}
								saveAddress(addressMessages);
							}
							updateUI();
						}
					});

				}

			}
		});
		r.start();
	}

	@Override
	protected boolean onRightClick(View view) {
		// The right button's text doubles as the mode flag: when it shows the edit label, the
		// screen enters edit mode, otherwise it leaves it.
		if (getRightTv().getText().toString().equals(getString(R.string.address_edit))) {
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
		// Both branches empty pos, so every toggle resets the adapter's selection, the select-all
		// button and the delete button to the unselected state.
		addressAdapter.setChosenAddress(pos);
		isSelectedAll = false;
		checkChoseAllBtnState();
		mDelBtn.setClickable(false);
		mDelBtn.setBackgroundResource(R.drawable.corners_delete_white_border_bg);
		mDelBtn.setTextColor(getResources().getColor(R.color.line_gray));
		return true;
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		if (v.equals(mHomeAddressView)) {
			bundle.clear();
			// The key names the entry being edited, and onActivityResult picks its branch from the
			// same key in the returned intent.
			bundle.putString("key_address_update", "home");
			if (mHomeAddressView != null && LangUtils.isNotEmpty(mHomeAddressView.getMainAddress())) {
				bundle.putString("data_address_name_update", mHomeAddressView.getMainAddress());
			}
			// The 9 passed here is the number onActivityResult checks as both request and result
			// code.
			JumpCenter.Jump2Activity(this, AddressSearchActivity.class, 9, bundle);
		} else if (v.equals(mCompanyAddressView)) {
			bundle.clear();
			bundle.putString("key_address_update", "company");
			if (mCompanyAddressView != null && LangUtils.isNotEmpty(mCompanyAddressView.getMainAddress())) {
				bundle.putString("data_address_name_update", mCompanyAddressView.getMainAddress());
			}
			JumpCenter.Jump2Activity(this, AddressSearchActivity.class, 9, bundle);
		} else if (v.equals(mDelLayout)) {
		} else if (v.equals(mDelBtn)) {
			delete();
		} else if (v.equals(mSelectAllBtn)) {
			// Select-all toggles. When everything is already selected, pos is left empty.
			// Otherwise pos gets one entry per adapter row, so three rows give "item 0", "item 1"
			// and "item 2".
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
			// The delete button is clickable and orange only while something is selected, and grey
			// otherwise.
			mDelBtn.setClickable(pos.size() > 0 ? true : false);
			mDelBtn.setBackgroundResource(pos.size() > 0 ? R.drawable.corners_delete_orange_border_bg
					: R.drawable.corners_delete_white_border_bg);
			mDelBtn.setTextColor(pos.size() > 0 ? getResources().getColor(R.color.papaya_primary_color)
					: getResources().getColor(R.color.line_gray));
			addressAdapter.setChosenAddress(pos);
		} else if (v.equals(mAddNewBtn)) {
			bundle.clear();
			bundle.putString("key_address_update", "addnew");
			JumpCenter.Jump2Activity(this, AddressSearchActivity.class, 9, bundle);
		}

	}

	/**
	 * 取得其它地址列表
	 */
	private ArrayList<AddressMessage> getNormalList() {
		// Leaves out the home and company entries; checkChoseAllBtnState uses the result to decide
		// whether select-all has anything to act on.
		ArrayList<AddressMessage> addressTmp = new ArrayList<AddressMessage>();
		if (LangUtils.isNotEmpty(addressMessages)) {
			for (int i = 0; i < addressMessages.size(); i++) {
				if ("address_type_normal".equals(addressMessages.get(i).getType())) {
					addressTmp.add(addressMessages.get(i));
				}
			}
		}
		return addressTmp;
	}

	/**
	 * check全选相关按钮状态
	 */
	private void checkChoseAllBtnState() {
		// With no normal entries, the select-all button is greyed and not clickable. Otherwise it
		// shows the cancel label while isSelectedAll is set and the select-all label when it is
		// not.
		if (LangUtils.isEmpty(getNormalList())) {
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

	/**
	 * Replaces the entry of the same type, or adds it when none exists.
	 */
	private void putTypedAddress(AddressMessage am) {
		// Matching is by type string alone, so the first entry of the same type is overwritten in
		// place. A new type is appended at the end, after any normal entries.
		for (int i = 0; i < addressMessages.size(); i++) {
			if (am.getType().equals(addressMessages.get(i).getType())) {
				addressMessages.set(i, am);
				return;
			}
		}
		addressMessages.add(am);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results with request and result code 9 are handled, and data is read without a null
		// check, so such a result has to carry an intent.
		if (requestCode == 9 && resultCode == 9) {
			String name = data.getStringExtra("data_address_name_update");
			String addresss = data.getStringExtra("data_address_address_update");
			// Coordinates arrive as strings and are parsed with a default of 0.
			String latitude = data.getStringExtra("data_address_latitude_update");
			String longitude = data.getStringExtra("data_address_longitude_update");
			String tmpKey = data.getStringExtra("key_address_update");
			if ("home".equals(tmpKey)) {
				mHomeAddressView.setMainAddress(name);
				mHomeAddressView.setDetailsAddress(addresss);
				putTypedAddress(new AddressMessage(name, addresss, "address_type_home", LangUtils
						.parseDouble(latitude, 0), LangUtils.parseDouble(longitude, 0), -1));
			} else if ("company".equals(tmpKey)) {
				mCompanyAddressView.setMainAddress(name);
				mCompanyAddressView.setDetailsAddress(addresss);
				putTypedAddress(new AddressMessage(name, addresss, "address_type_company", LangUtils
						.parseDouble(latitude, 0), LangUtils.parseDouble(longitude, 0), -1));
			} else if ("addnew".equals(tmpKey)) {
				AddressMessage am = new AddressMessage(name, addresss, "address_type_normal",
						LangUtils.parseDouble(latitude, 0), LangUtils.parseDouble(longitude, 0), -1);
				// contains uses AddressMessage.equals, so an address equal to one already in the
				// list shows a toast instead of being added.
				if (!addressMessages.contains(am)) {
					addressMessages.add(new AddressMessage(name, addresss, "address_type_normal",
							LangUtils.parseDouble(latitude, 0), LangUtils.parseDouble(longitude, 0), -1));
				} else {
					Toast.makeText(this, getString(R.string.address_already_existed), Toast.LENGTH_SHORT).show();
				}
				addressAdapter.setData(addressMessages);
			} else if ("list_item".equals(tmpKey)) {
				int index = data.getIntExtra("key_address_update_list_position", -1);
				// For example, list row 1 replaces addressMessages index 3.
				addressMessages.set(index + 2, new AddressMessage(name, addresss, "address_type_normal",
						LangUtils.parseDouble(latitude, 0), LangUtils.parseDouble(longitude, 0), -1));// 有2个是家和公司地址
																										// 所以position需要加2
				addressAdapter.setData(addressMessages);
			}
			// Every handled result is saved locally at once; the server upload waits until onStop.
			saveAddress(addressMessages);
		}
	}

	/**
	 * 上传地址
	 */
	private void uploadAddress() {
		UrlRequest r = new UrlRequest(UPDATE_USER_ADDRESS_URL);
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		// Builds one JSON object: home under "home", company under "office" and normal entries in
		// the "others" array. Entries of any other type are skipped, and a later entry of the same
		// fixed type replaces an earlier one in the object.
		for (AddressMessage msg : addressMessages) {
			try {
				if ("address_type_home".equals(msg.getType())) {
					json.put("home", msg.toJsonForUpload());
				} else if ("address_type_company".equals(msg.getType())) {
					json.put("office", msg.toJsonForUpload());
				} else if ("address_type_normal".equals(msg.getType())) {
					array.put(msg.toJsonForUpload());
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
		// The full address set goes out as a single JSON string under UPDATE_USER_ADDRESS_KEY, not
		// as separate changes.
		r.addPostParam(UPDATE_USER_ADDRESS_KEY, json.toString());
		r.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFailed(UrlRequest request, int statusCode) {
				showUploadFailDialog();

			}

			@Override
			public void requestFinished(UrlRequest request) {
				JSONObject result = request.getJsonData();
				int succ = WebUtils.getJsonInt(result, "code", -1);
				// A failed request and a non-zero code both lead to showUploadFailDialog; success
				// does nothing more.
				if (succ != 0) {
					showUploadFailDialog();
				}
			}
		});
		r.start();
	}

	/**
	 * 上传失败时调用
	 */
	protected void showUploadFailDialog() {

	}

	/**
	 * 保存到本地
	 */
	private void saveAddress(ArrayList<AddressMessage> address) {
		// Every caller passes addressMessages, which is also the list handed to the session
		// manager. Nothing is saved when the session has no card user.
		CardUser user = CardSessionManager.getSessionManager().getCardUser();
		if (user != null) {
			CardSessionManager.getSessionManager().saveAddressMessage(addressMessages);
			user.saveJsonData();
		}
	}

	/**
	 * 删除
	 */
	private void delete() {
		// Copies the normal entries through a toJson/fromJson round trip so that row numbers in
		// pos can still be looked up while addressMessages shrinks.
		ArrayList<AddressMessage> addressOriginalNormal = new ArrayList<AddressMessage>();
		if (LangUtils.isNotEmpty(addressMessages)) {
			for (int i = 0; i < addressMessages.size(); i++) {
				if ("address_type_normal".equals(addressMessages.get(i).getType())) {
					AddressMessage am = AddressMessage.fromJson(addressMessages.get(i).toJson());
					addressOriginalNormal.add(am);
				}
			}

		}
		// pos is walked from last to first. For each row number, the first element of
		// addressMessages equal to the copied entry at that row is removed. With normal entries A,
		// B, C and pos ["item 0", "item 2"], C is removed first and then A.
		for (int i = pos.size() - 1; i >= 0; i--) {
			Iterator<AddressMessage> iterator = addressMessages.iterator();
			while (iterator.hasNext()) {
				AddressMessage addressItem = iterator.next();
				int delIndex = Integer.valueOf(pos.get(i).split(" ")[1]);
				// Row numbers past the end of the copied list are ignored.
				if (LangUtils.isNotEmpty(addressOriginalNormal) && addressOriginalNormal.size() > delIndex) {
					AddressMessage amTemp = addressOriginalNormal.get(delIndex);
					// 这里需要判断相等与否
					if (addressItem.equals(amTemp)) {
						iterator.remove();
						break;
					}
				}
			}
		}
		addressAdapter.setData(addressMessages);
		// After removal the selection, the delete button and the select-all state are reset, and
		// the shorter list is saved locally.
		pos.clear();
		mDelBtn.setClickable(pos.size() > 0 ? true : false);
		mDelBtn.setBackgroundResource(pos.size() > 0 ? R.drawable.corners_delete_orange_border_bg
				: R.drawable.corners_delete_white_border_bg);
		mDelBtn.setTextColor(pos.size() > 0 ? getResources().getColor(R.color.papaya_primary_color) : getResources()
				.getColor(R.color.line_gray));
		addressAdapter.setChosenAddress(pos);
		isSelectedAll = false;
		checkChoseAllBtnState();
		saveAddress(addressMessages);
	}

	private class AddressItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Outside edit mode a click opens the search screen for that row and passes its
			// position, which onActivityResult offsets by 2.
			if (getRightTv().getText().toString().equals(getString(R.string.address_edit))) {
				if (addressAdapter != null && addressAdapter.getItem(position) != null) {
					Bundle bundle = new Bundle();
					bundle.putString("key_address_update", "list_item");
					if (LangUtils.isNotEmpty(addressAdapter.getItem(position).getName())) {
						bundle.putString("data_address_name_update", addressAdapter.getItem(position).getName());
					}
					bundle.putInt("key_address_update_list_position", position);
					JumpCenter.Jump2Activity(AddressActivity.this, AddressSearchActivity.class, 9, bundle);
				}
				return;
			}
			// In edit mode a click toggles the row: an existing "item N" for this position is
			// removed, otherwise a new one is appended.
			posExist = false;
			for (int i = 0; i < pos.size(); i++) {
				if (Integer.parseInt(pos.get(i).split(" ")[1]) == position) {
					pos.remove(i);
					posExist = true;
					break;
				}
			}
			if (!posExist) {
				pos.add("item " + position);
			}
			addressAdapter.setChosenAddress(pos);
			// Select-all counts as on when the selections equal the list size minus the home and
			// company entries, so 5 entries and 3 selections set it.
			isSelectedAll = pos.size() == (addressMessages.size() - 2) ? true : false;
			checkChoseAllBtnState();
			mDelBtn.setClickable(pos.size() > 0 ? true : false);
			mDelBtn.setBackgroundResource(pos.size() > 0 ? R.drawable.corners_delete_orange_border_bg
					: R.drawable.corners_delete_white_border_bg);
			mDelBtn.setTextColor(pos.size() > 0 ? getResources().getColor(R.color.papaya_primary_color) : getResources()
					.getColor(R.color.line_gray));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The local copy is saved on every pause, while the server upload happens on every stop,
		// both from the current list.
		saveAddress(addressMessages);
	}

	@Override
	protected void onStop() {
		super.onStop();
		uploadAddress();
	}
}
