/*
 * Shows the signed-in user's bound gym cards as a list with an extra "add" row, and lets the user
 * open a card, move one to the top, select several for unbinding, or change the card background by
 * uploading a picked photo or restoring the default. The list is read from CardSessionManager's
 * local cards by updateUI. Server calls go through CardDataManager, and their answers come back as
 * EventBus events. A card-list event redraws the list, while raise-up and unbind events trigger a
 * fresh fetch. The inner adapter reads the activity's isInEditMode and mSelectedCards directly, so
 * every change to either is followed by notifyDataSetChanged.
 */
package com.dorbeza.activity.gym;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.MerchantCard;
import com.dorbeza.model.WebRaiseUpMerchant;
import com.dorbeza.model.WebUnBindMerchant;
import com.dorbeza.model.event.CardImgChangeEvent;
import com.dorbeza.model.event.UserInfoUpdatedEvent;
import com.dorbeza.model.event.WebMerchantCardsEvent;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.UploadPicFileUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.utils.photopicker.PhotoPickerIntent;
import com.dorbeza.view.CustomProgressDialog;
import com.dorbeza.view.LazyImageView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 我的会馆卡包(管理)
 */

public class GymCardManagerActivity extends BaseActivity {

	/**
	 * initUI calls methods on these annotated fields without looking them up, so they must already
	 * hold their views by then; layoutEditBottom and tvEditAll are the only views it finds by
	 * hand.
	 */
	@From(R.id.left_img)
	private ImageView skinChangeImg;// 换肤键
	@From(R.id.left_btn)
	private ImageView backBtn; // 退出
	@From(R.id.right_text)
	private TextView rightText; // 右字

	@From(R.id.lv_gym_card_manager)
	private ListView listView;// 列表
	@From(R.id.tv_gym_card_manager_count_tip)
	private TextView tvCountTip; // 底部计数提示
	@From(R.id.gym_card_manager_bkg_img)
	private LazyImageView bkgImg;// 背景图片

	private RelativeLayout layoutEditBottom; // 编辑模式底部按钮区域
	@From(R.id.tv_gym_card_bottom_unbind)
	private TextView tvEditUnbind; // 解绑按钮
	private TextView tvEditAll; // 全选
	/**
	 * Caps the bound-card count: it clamps the tip figures in updateUI and hides the add row in
	 * getView once the list reaches it.
	 */
	private static final int MAX_BINDING_CARDS_COUNT = 5; // 最大绑定数量
	private GymCardManagerAdapter mAdapter; // adapter
	/**
	 * Replaced on every updateUI by the session manager's local list, which may be null; the
	 * adapter keeps its own copy via setList.
	 */
	private List<MerchantCard> mBindingCards = new ArrayList<>();
	private CardUser mCardUser;
	private boolean isInEditMode = false;

	/**
	 * Cards ticked in edit mode, matched by merchant ID rather than by object; every
	 * toggleEditMode call empties it.
	 */
	private List<MerchantCard> mSelectedCards = new ArrayList<>();// 编辑模式下的选中的卡片集合
	/**
	 * Defaults to true, so opening with no extras at all shows the success toast (isBindingSuccess
	 * also stays true). With extras present but the keys missing, isBindingSuccess reads false and
	 * the fail message is shown instead.
	 */
	private boolean isFromBinding = true;
	private boolean isBindingSuccess = true;
	private String bindingMsg;
	/**
	 * Set after the first card-list answer, so the automatic jump to the binding screen for an
	 * empty list happens at most once per activity instance.
	 */
	private boolean isFirstJump = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gym_card_manager);
		// initUI must run before updateUI because it creates mAdapter. It may also close the
		// activity when no user is signed in.
		initUI();
		initData();
		// Fills the list from the local cache right away; the server answer redraws it later.
		updateUI();
		// The toast message is chosen in this order: the message passed in, otherwise the success
		// or failure string picked by the flag.
		if (isFromBinding) {
			if (LangUtils.isEmpty(bindingMsg)) {
				if (isBindingSuccess)
					bindingMsg = getString(R.string.activity_binding_merchant_success);
				else
					bindingMsg = getString(R.string.activity_binding_merchant_fail);
			}
			ViewUtils.showSquareToast(bindingMsg, Toast.LENGTH_LONG);
		}
		// Subscribed before the fetch, whose answer is posted on the bus from the request's thread.
		EventBus.getDefault().register(this);
		// Without a login no request is sent, and the list keeps showing only the local cache.
		if (CardSessionManager.getSessionManager().isLogin())
			fetchMerchantCards();
		LogUtils.d("v3030 GymCardManagerActivity onCreate()");
	}

	private void initData() {
		// getExtras is null when the intent carries no extras, and then all the field defaults
		// above stay in place.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			isFromBinding = b.getBoolean("is_from_binding", true);
			isBindingSuccess = b.getBoolean("try_binding_merchant_success", false);
			bindingMsg = b.getString("try_binding_merchant_msg");
			// Opens the binding screen on top of this one straight away, before the list is even
			// filled.
			if (b.getBoolean("need_jump_to_gym_bind__auto")) // 是否自动跳转去绑定场馆
				JumpCenter.Jump2Activity(this, BindingMerchantActivity.class, -1, null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtils.d("v3030 GymCardManagerActivity onStart()");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtils.d("v3030 GymCardManagerActivity onNewIntent()");
		// Same toast rules as onCreate, but read straight from the new intent; a missing
		// is_from_binding still counts as true.
		if (intent != null) {
			isFromBinding = intent.getBooleanExtra("is_from_binding", true);
			isBindingSuccess = intent.getBooleanExtra("try_binding_merchant_success", false);
			bindingMsg = intent.getStringExtra("try_binding_merchant_msg");
		}
		if (isFromBinding) {
			if (LangUtils.isEmpty(bindingMsg)) {
				if (isBindingSuccess)
					bindingMsg = getString(R.string.activity_binding_merchant_success);
				else
					bindingMsg = getString(R.string.activity_binding_merchant_fail);
			}
			ViewUtils.showSquareToast(bindingMsg, Toast.LENGTH_LONG);
		}
		// Refetches so that cards bound on the screen that sent this intent appear in the list.
		if (CardSessionManager.getSessionManager().isLogin())
			fetchMerchantCards();
	}

	/**
	 * Edit mode can only be entered when there are cards, and it can always be left. onClick
	 * routes clicks on mRightBtn or mRightText here.
	 */
	protected boolean onRightClick(View view) {
		if (!isInEditMode) { // 切换到编辑模式
			if (LangUtils.isEmpty(mBindingCards))
				ViewUtils.showToast("当前还没有可编辑的内容", Toast.LENGTH_SHORT);
			else
				toggleEditMode();
		} else
			toggleEditMode();
		return true;
	}

	// ****************************************** 初始化UI *********************************************

	private void initUI() {
		layoutEditBottom = (RelativeLayout) findViewById(R.id.layout_gym_card_manager_bottom);
		tvEditAll = (TextView) findViewById(R.id.tv_gym_card_bottom_all);
		// Every listener here is the activity itself, and onClick tells the views apart by
		// identity.
		tvEditAll.setOnClickListener(this);
		tvEditUnbind.setOnClickListener(this);
		rightText.setOnClickListener(this);
		skinChangeImg.setOnClickListener(this);
		rightText.setText(getString(R.string.activity_gym_card_manager_right_btn));
		backBtn.setOnClickListener(this);

		mAdapter = new GymCardManagerAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns null for the trailing add row, so only real card rows open
				// MerchantActivity.
				MerchantCard mc = mAdapter.getItem(position);
				if (mc != null && mc.getMerchantID() >= 0) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("card_merchant_select_date", new Date()); // 给个默认的日期去显示课程详情
					bundle.putSerializable("single_card_merchant_id", mc.getMerchantID());
					JumpCenter.Jump2Activity(GymCardManagerActivity.this, MerchantActivity.class, -1, bundle);
				}
			}
		});
		// Darkens the background image so the list stays readable over it.
		bkgImg.setColorFilter(getResources().getColor(R.color.alpha_20_percent_black));
		updateBkgImg();

		// The guide keeps appearing on each create until the user taps its content, which stores
		// "true" under this key.
		String val = IOUtils.getPreferenceValue("has_show_change_merchant_skin");
		if (!"true".equals(val)) {
			showGuideSwitchMerchantCardDlg();
		}
	}

	/** 更新卡片背景 */
	private void updateBkgImg() {
		// Rereads the user from the session each time. With no signed-in user the activity is
		// closed.
		mCardUser = CardSessionManager.getSessionManager().getCardUser();
		if (mCardUser == null)
			finish();
		else {
			if (LangUtils.isNotEmpty(mCardUser.getCardImg())) {
				bkgImg.setImageUrl(mCardUser.getCardImg());
			} else {
				// The default drawable is set first, and then the URL is cleared.
				bkgImg.setDefaultImageResId(R.drawable.index_merchant_card_bg);
				bkgImg.setImageUrl("");
			}
		}

	}

	// ****************************************** 更新UI *********************************************

	private void updateUI() {
		// Worked example: 3 cards give leftCount 2, and the tip shows 3 bound and 2 left. 7 cards
		// give -2, which is clamped to 0 and shows the "none left" text. A null list gives 5, so
		// the tip shows 0 bound and 5 left.
		mBindingCards = CardSessionManager.getSessionManager().getLocalMerchantCards();
		int leftCount;
		if (mBindingCards == null)
			leftCount = MAX_BINDING_CARDS_COUNT;
		else
			leftCount = MAX_BINDING_CARDS_COUNT - mBindingCards.size();
		if (leftCount > MAX_BINDING_CARDS_COUNT)
			leftCount = MAX_BINDING_CARDS_COUNT;
		else if (leftCount < 0)
			leftCount = 0;
		if (leftCount == 0)
			tvCountTip.setText(getString(R.string.activity_gym_card_manager_left_0));
		else
			tvCountTip.setText(getString(R.string.activity_gym_card_manager_count_tip, MAX_BINDING_CARDS_COUNT - leftCount,
					leftCount));
		// setList copies the cards, so later changes to mBindingCards do not reach the adapter.
		mAdapter.setList(mBindingCards);
	}

	/** 请求服务器获取已绑定场馆卡 */
	private void fetchMerchantCards() {
		// The dialog opened here is closed in onWebMerchantCardsEventMainThread.
		showLoadingDialog();
		CardDataManager.fetchMerchantCards();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onWebMerchantCardsEventMainThread(WebMerchantCardsEvent event) {
		// The list is reread from the session manager; the event's own list only decides whether
		// to jump to the binding screen.
		dismissLoadingDialog();
		updateUI();
		if (LangUtils.isEmpty(event.merchantCards) && !isFirstJump)
			JumpCenter.Jump2Activity(this, BindingMerchantActivity.class, -1, null);
		isFirstJump = true;
	}

	/** 切换编辑模式 */
	private void toggleEditMode() {
		// Any switch, in either direction, drops the current selection and resets the select-all
		// label.
		isInEditMode = !isInEditMode;
		if (mSelectedCards != null)
			mSelectedCards.clear();
		setAllChooseState(false);
		if (isInEditMode) {
			mAdapter.notifyDataSetChanged();
			tvCountTip.setVisibility(View.GONE);
			layoutEditBottom.setVisibility(View.VISIBLE);
			rightText.setText(getString(R.string.activity_gym_card_manager_right_btn_cancel));
		} else {
			mAdapter.notifyDataSetChanged();
			tvCountTip.setVisibility(View.VISIBLE);
			layoutEditBottom.setVisibility(View.GONE);
			rightText.setText(getString(R.string.activity_gym_card_manager_right_btn));
		}
	}

	// ****************************************** 逻辑相关 *********************************************

	/***
	 * 向上拉动(置顶) merchantID
	 */
	public void raiseUpMerchant(long merchantID) {
		// The loading dialog stays up through the follow-up fetch that the raise-up event starts,
		// and the card-list event closes it.
		showLoadingDialog();
		CardDataManager.raiseUpMerchant(merchantID);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onWebRaiseUpMerchantMainThread(WebRaiseUpMerchant event) {
		fetchMerchantCards();
	}

	/** 解绑场馆 */
	private void unbindMerchant() {
		// IDs are sent in selection order. The answer arrives as WebUnBindMerchant, which starts a
		// refetch.
		if (LangUtils.isNotEmpty(mSelectedCards)) {
			long[] merchantIDs = new long[mSelectedCards.size()];
			for (int i = 0; i < mSelectedCards.size(); i++)
				merchantIDs[i] = mSelectedCards.get(i).getMerchantID();
			CardDataManager.unBindMerchants(merchantIDs);
		} else
			ViewUtils.showToast("请先选择解绑对象", Toast.LENGTH_LONG);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onWebUnBindMerchantEvent(WebUnBindMerchant event) {
		fetchMerchantCards(); // 重新获取已绑定列表
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserInfoUpdatedEvent(UserInfoUpdatedEvent event) {
		// Passes user-info updates on as a card image change, for other subscribers.
		EventBus.getDefault().post(new CardImgChangeEvent(true));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 图片
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_PHOTO_PICK) {
			if (data != null) {
				ArrayList<String> selectedPhotoes = data.getStringArrayListExtra("SELECTED_PHOTOS");
				if (!LangUtils.isEmpty(selectedPhotoes))
					uploadBkgImg(selectedPhotoes.get(0));
			}
		}
	}

	/** 上传背景图片 */
	private void uploadBkgImg(String localPath) {
		// A blank path or a file that no longer exists gets the failure toast without any request.
		if (!LangUtils.isEmpty(localPath) && new File(localPath).exists()) {
			UrlRequest r = new UrlRequest("client/update_user_info");

			UploadPicFileUtils.getInstance().uploadMerchantCardImg(new File(localPath), "cardimg", r.getUrl(), null,
					new UploadPicFileUtils.OnUploadProcessListener() {
						// Listener state: dlg is captured from progressDialog on the main thread
						// in initUpload, and progress reported before that capture shows nothing.
						CustomProgressDialog dlg;
						int totalSize = 0;
						int preProcess = -1;

						@Override
						public void onUploadProcess(int uploadSize) {
							// Worked example: 30000 of 120000 bytes gives 0.25 * 100, so the
							// dialog shows "25%". totalSize comes from initUpload.
							final int process = (int) ((float) uploadSize / (float) totalSize * 100f);
							ViewUtils.runInHandlerThread(new Runnable() {

								@Override
								public void run() {
									if (dlg != null)
										dlg.setMessage(String.valueOf(process) + "%");
								}
							});
						}

						@Override
						public void onUploadDone(int responseCode, final String content) {
							// Success requires response code 1, a JSON body with code 0, and a
							// non-empty data.cardimg. Any other case falls through to the failure
							// toast.
							if (responseCode == 1 && LangUtils.isNotEmpty(content)) {
								ViewUtils.post(new Runnable() { // 回到主线程处理结果

									@Override
									public void run() {
										JSONObject j = WebUtils.parseJsonObject(content);
										if (j != null) {
											int code = WebUtils.getJsonInt(j, "code", -1);
											if (code == 0) {
												JSONObject data = WebUtils.getJsonObject(j, "data");
												if (data != null) {
													String cardImg = WebUtils.getJsonString(data, "cardimg");
													if (LangUtils.isNotEmpty(cardImg)) {
														dismissLoadingDialog(); // 消失dialog
														if (LangUtils.isNotEmpty(cardImg))
															bkgImg.setImageUrl(cardImg);
														else {
															bkgImg.setDefaultImageResId(R.drawable.index_merchant_card_bg);
															bkgImg.setImageUrl("");
														}
														// Reloads the stored user so that the new card image
														// is kept beyond this screen.
														CardSessionManager.getSessionManager().updateUserInfo(); // 重新更新当前登陆用户信息
														return;
													}
												}
											}
										}
										dismissLoadingDialog(); // 消失dialog
										ViewUtils.showToast(getString(R.string.upload_logo_failed_1), Toast.LENGTH_LONG);
									}
								});
							} else {
								ViewUtils.runInHandlerThread(new Runnable() {

									@Override
									public void run() {
										dismissLoadingDialog(); // 消失dialog
									}
								});
								ViewUtils.showToast(getString(R.string.upload_logo_failed_1), Toast.LENGTH_LONG);
							}
						}

						@Override
						public void initUpload(int fileSize) {
							// Stored before any progress callback, because onUploadProcess divides
							// by it.
							totalSize = fileSize;
							ViewUtils.post(new Runnable() {

								@Override
								public void run() {
									showLoadingDialog(); // 弹出dialog
									dlg = progressDialog;
								}
							});
						}
					});
		} else
			ViewUtils.showToast(getString(R.string.upload_logo_failed_0), Toast.LENGTH_LONG);
	}

	@Override
	public void onClick(View v) {
		// Unbinding and select-all act only in edit mode and only when cards exist.
		if (v.equals(tvEditUnbind)) { // 解绑
			if (isInEditMode && LangUtils.isNotEmpty(mBindingCards)) {
				if (LangUtils.isEmpty(mSelectedCards))
					ViewUtils.showToast("请先勾选解绑对象", Toast.LENGTH_LONG);
				else {
					// unbindMerchant must run before toggleEditMode, because the toggle clears
					// mSelectedCards and there would be no IDs left to send.
					unbindMerchant();
					toggleEditMode(); // 关闭编辑模式
				}
				mAdapter.notifyDataSetChanged();
			}
		} else if (v.equals(tvEditAll)) { // 全选
			if (isInEditMode && LangUtils.isNotEmpty(mBindingCards)) {
				// Worked example: with 2 of 3 cards selected, all 3 are selected and the label
				// becomes "clear all"; with 3 of 3 selected, the selection is emptied.
				if (LangUtils.isEmpty(mSelectedCards) || mSelectedCards.size() < mBindingCards.size()) { // 还没全选
					mSelectedCards.clear();
					mSelectedCards.addAll(mBindingCards);
				} else
					mSelectedCards.clear();
				setAllChooseState(mSelectedCards.size() == mBindingCards.size());
				mAdapter.notifyDataSetChanged();
			}
		} else if (v == rightText) {
			if (!isInEditMode) { // 切换到编辑模式
				if (LangUtils.isEmpty(mBindingCards))
					ViewUtils.showToast("当前还没有可编辑的内容", Toast.LENGTH_SHORT);
				else
					toggleEditMode();
			} else
				toggleEditMode();
		} else if (v == skinChangeImg) {
			showChangeSkinDialog();
		} else if (v == backBtn) {
			onBackPressed();
		} else if (v == userDefine) {
			PhotoPickerIntent intent = new PhotoPickerIntent(this);
			// Asks for a single photo without camera or crop. The result arrives in
			// onActivityResult under REQUEST_CODE_PHOTO_PICK.
			intent.setPhotoMaxCount(1);
			intent.setShowCamera(false);
			intent.setCropImageAfterPick(false);
			startActivityForResult(intent, REQUEST_CODE_PHOTO_PICK);
			dlg.dismiss();
		} else if (v == restore) {
			// Posts cardimg=default. The answer switches to the bundled background only when its
			// data carries an empty cardimg.
			UrlRequest r = new UrlRequest("client/update_user_info");
			r.addPostParam("cardimg", "default");
			r.setDelegate(new UrlRequest.RequestDelegate() {

				@Override
				public void requestFailed(UrlRequest request, int statusCode, String errorString) {
				}

				@Override
				public void requestFinished(UrlRequest request) {
					JSONObject data = request.getJsonData();
					if (data != null) {
						String cardImg = WebUtils.getJsonString(data, "cardimg");
						if (LangUtils.isEmpty(cardImg)) { // 设置为默认背景
							ViewUtils.runInHandlerThread(new Runnable() {

								@Override
								public void run() {
									bkgImg.setImageResource(R.drawable.index_merchant_card_bg);
									CardSessionManager.getSessionManager().updateUserInfo();
								}
							});
						}
					}
				}
			});
			r.start();
			dlg.dismiss();
		} else if (v == cancel) {
			dlg.dismiss();
		}
		// This is a separate check, not part of the chain above, so it runs for every click.
		if (v == mRightBtn || v == mRightText)
			onRightClick(v);
	}

	/** 设置全选状态 */
	private void setAllChooseState(boolean isSelectAll) {
		// Changes only the label text; the selection itself is managed by the callers.
		tvEditAll.setText(getString(isSelectAll ? R.string.activity_gym_card_manager_bottom_clear_all
				: R.string.activity_gym_card_manager_bottom_all));
	}

	// ****************************************** BaseAdapter *********************************************

	private class GymCardManagerAdapter extends BaseAdapter {

		/**
		 * mLists is the adapter's own list, filled by setList, and it stays null until a non-empty
		 * list arrives.
		 */
		private Context mContext;
		private List<MerchantCard> mLists;
		/**
		 * The add row is always the last position, after the cards.
		 */
		private static final int VIEW_TYPE_NORMAL = 0;
		private static final int VIEW_TYPE_ADD = 1;
		private View.OnClickListener mOnUpdateInfoBtnClickListener; // 完善资料
		private View.OnClickListener mOnRaiseUpBtnClickListener; // 置顶
		private View.OnClickListener mOnSelectBtnClickListener; // 勾选

		public GymCardManagerAdapter(Context context) {
			mContext = context;
			// One listener of each kind is shared by all rows; each reads its row position from
			// the merchant_postion tag that getView sets.
			this.mOnUpdateInfoBtnClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int merchantPosition = (int) v.getTag(R.attr.merchant_postion);
					MerchantCard mc = getItem(merchantPosition);
					if (mc != null) {
						Bundle bundle = new Bundle();
						bundle.putLong("try_binding_merchant_id", mc.getMerchantID());
						// Opens BindingReasonActivity for this card's merchant.
						JumpCenter.Jump2Activity(GymCardManagerActivity.this, BindingReasonActivity.class, -1, bundle);
					}
				}
			};
			this.mOnRaiseUpBtnClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int merchantPosition = (int) v.getTag(R.attr.merchant_postion);
					// Position 0 is the top card, so the tap sends nothing.
					if (merchantPosition != 0) { // 如果merchant_postion=0的话，说明是已置顶
						MerchantCard mc = getItem(merchantPosition);
						if (mc != null)
							raiseUpMerchant(mc.getMerchantID());
					}
				}
			};
			this.mOnSelectBtnClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles membership: a card already selected (same merchant ID) is removed,
					// and any other card is added.
					int merchantPosition = (int) v.getTag(R.attr.merchant_postion);
					LogUtils.d("v3030 selected card = %s", getItem(merchantPosition).getTitle());
					MerchantCard merchantCard = getItem(merchantPosition);
					if (merchantCard != null) { // 选中
						boolean bHasSelected = false;
						if (LangUtils.isNotEmpty(mSelectedCards)) {
							Iterator<MerchantCard> iterator = mSelectedCards.iterator();
							while (iterator.hasNext()) { // 已选中，点击时是为了取消选中状态
								MerchantCard mc = iterator.next();
								if (mc.getMerchantID() == merchantCard.getMerchantID()) { // 同一个
									iterator.remove();
									bHasSelected = true; // 在选中列表里面
									break;
								}
							}
						}
						if (!bHasSelected) // 没在选中列表里面，加入到选中列表
							mSelectedCards.add(merchantCard);
						// The label switches to "clear all" once every card is selected.
						setAllChooseState((mSelectedCards.size() == mBindingCards.size()));
						notifyDataSetChanged();
					}
				}
			};
		}

		// ****************************************** override *********************************************

		@Override
		public int getCount() {
			// Worked example: 3 cards give 4 rows, with cards at positions 0 to 2 and the add row
			// at 3; a null or empty list gives a single add row.
			if (!LangUtils.isEmpty(mLists) && mLists != null)
				return mLists.size() + 1;
			else
				return 1;
		}

		@Override
		public MerchantCard getItem(int position) {
			// Positions outside the card list, which includes the add row, yield null.
			if (position >= 0 && position < getCount() && mLists != null && position < mLists.size())
				return mLists.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Clears and copies. A null or empty input leaves the adapter with no cards, and mLists
		 * may even stay null.
		 */
		public void setList(List<MerchantCard> newLists) {
			if (!LangUtils.isEmpty(mLists))
				mLists.clear();
			if (!LangUtils.isEmpty(newLists)) {
				if (mLists == null)
					mLists = new ArrayList<MerchantCard>();
				mLists.addAll(newLists);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			// Worked example: with 3 cards, only position 3 is the add type; with no cards,
			// position 0 is.
			if ((position == 0 && LangUtils.isEmpty(mLists)) || (LangUtils.isNotEmpty(mLists) && position == mLists.size()))
				return VIEW_TYPE_ADD;
			else
				return VIEW_TYPE_NORMAL;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == VIEW_TYPE_ADD) { // 添加一张新的会馆卡
				ViewHolderAdd holderAdd;
				if (convertView == null) {
					holderAdd = new ViewHolderAdd();
					// Rows are inflated without a parent and reused through the holder stored in
					// the view tag, separately for each of the two view types.
					convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gym_card_manager_add, null);
					holderAdd.layoutAdd = (RelativeLayout) convertView.findViewById(R.id.layout_gym_card_manager_add_logo);
					convertView.setTag(holderAdd);
				} else {
					holderAdd = (ViewHolderAdd) convertView.getTag();
				}
				// The add entry is hidden in edit mode and once MAX_BINDING_CARDS_COUNT cards are bound.
				if (isInEditMode || (LangUtils.isNotEmpty(mLists) && mLists.size() >= MAX_BINDING_CARDS_COUNT))
					holderAdd.layoutAdd.setVisibility(View.GONE);
				else {
					holderAdd.layoutAdd.setVisibility(View.VISIBLE);
					holderAdd.layoutAdd.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							JumpCenter.Jump2Activity(GymCardManagerActivity.this, BindingMerchantActivity.class, -1, null);
						}
					});
				}
			} else { // 场馆卡展示
				ViewHolderNormal holder;
				if (convertView == null) {
					holder = new ViewHolderNormal();
					convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gym_card_manager_normal, null);
					holder.tvMerchantName = (TextView) convertView.findViewById(R.id.tv_gym_card_manager_name);
					holder.tvTip = (TextView) convertView.findViewById(R.id.tv_gym_card_manager_tip);
					holder.tvRaiseUp = (TextView) convertView.findViewById(R.id.tv_gym_card_manager_raise_up);
					holder.tvUpdateInfo = (TextView) convertView.findViewById(R.id.tv_gym_card_manager_update_info);
					holder.ivSelected = (ImageView) convertView.findViewById(R.id.iv_gym_card_manager_selected);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolderNormal) convertView.getTag();
				}
				// Guards the holder update so rows beyond the list are left unchanged.
				if (LangUtils.isNotEmpty(mLists) && mLists.size() > position) {
					MerchantCard merchant = mLists.get(position);
					// 更新UI
					holder.tvMerchantName.setText(merchant.getTitle());
					// The top card shows the "already on top" label in a muted colour, and the
					// others show an orange raise-up button.
					if (position == 0) {
						holder.tvRaiseUp.setText(R.string.activity_gym_card_manager_up_btn_already);
						holder.tvRaiseUp.setTextColor(mContext.getResources().getColor(R.color.dark_shadow));
						holder.tvRaiseUp.setBackgroundResource(R.color.transparency);
					} else {
						holder.tvRaiseUp.setText(R.string.activity_gym_card_manager_up_btn);
						holder.tvRaiseUp.setTextColor(mContext.getResources().getColorStateList(R.color.btn_orange_text));
						holder.tvRaiseUp.setBackgroundResource(R.drawable.corners_white_stroke_orange);
					}
					// Shows the days left when that count is positive; otherwise the location is
					// shown.
					if (merchant.getDaysLeft() > 0) // 剩余天数
						holder.tvTip.setText(GymCardManagerActivity.this.getResources().getString(
								R.string.activity_gym_card_manager_left_days, merchant.getDaysLeft()));
					else
						holder.tvTip.setText(merchant.getLocation());
					// 更新UI模式
					if (isInEditMode) { // 编辑模式
						holder.tvRaiseUp.setVisibility(View.GONE);
						holder.tvUpdateInfo.setVisibility(View.GONE);
						holder.ivSelected.setVisibility(View.VISIBLE);
						// The position tag is refreshed on every bind because recycled views move
						// between positions.
						holder.ivSelected.setTag(R.attr.merchant_postion, position);
						holder.ivSelected.setOnClickListener(mOnSelectBtnClickListener);
						holder.ivSelected.setImageResource(R.drawable.gym_card_manager_unchoose);
						// The check mark is decided by merchant ID, matching how the select
						// listener compares cards.
						if (LangUtils.isNotEmpty(mSelectedCards)) {
							for (MerchantCard mc : mSelectedCards) {
								if (mc.getMerchantID() == merchant.getMerchantID()) {
									holder.ivSelected.setImageResource(R.drawable.gym_card_manager_choose);
									break;
								}
							}
						}
					} else {
						holder.ivSelected.setVisibility(View.GONE);
						holder.tvRaiseUp.setVisibility(View.VISIBLE);
						holder.tvRaiseUp.setTag(R.attr.merchant_postion, position);
						holder.tvRaiseUp.setOnClickListener(mOnRaiseUpBtnClickListener);
						// Kept invisible rather than gone, so it still takes up its space in the
						// row; it is wired all the same.
						holder.tvUpdateInfo.setVisibility(View.INVISIBLE);
						holder.tvUpdateInfo.setTag(R.attr.merchant_postion, position);
						holder.tvUpdateInfo.setOnClickListener(mOnUpdateInfoBtnClickListener);
					}
				}
			}
			return convertView;
		}

		// ****************************************** ViewHolder *********************************************

		private class ViewHolderNormal {
			private TextView tvMerchantName;// 场馆名字
			private TextView tvTip; // 底部文字tip
			private TextView tvUpdateInfo;// 更新资料
			private TextView tvRaiseUp;// 顶起
			private ImageView ivSelected;// 选中状态
		}

		private class ViewHolderAdd {
			private RelativeLayout layoutAdd;
		}
	}

	/**
	 * The request code for the photo picker, checked in onActivityResult.
	 */
	public static final int REQUEST_CODE_PHOTO_PICK = 7777;

	/**
	 * Points to the latest skin dialog, which onClick dismisses after any of its three choices.
	 */
	AlertDialog dlg;
	TextView userDefine, restore, cancel;

	private void showChangeSkinDialog() {
		// Each call builds a new dialog and rebinds the three choice fields to its views.
		dlg = new AlertDialog.Builder(this, R.style.BkgAlphaBlackDialog).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);
		// When SysUtils.WIDTH is not positive, the dialog keeps its default width.
		int screenWidth = SysUtils.WIDTH;
		if (screenWidth > 0)
			dlg.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_change_merchant_bkg);
		window.setGravity(Gravity.BOTTOM);

		userDefine = (TextView) window.findViewById(R.id.ui_share);
		restore = (TextView) window.findViewById(R.id.ui_delete);
		cancel = (TextView) window.findViewById(R.id.ui_cancel);

		userDefine.setOnClickListener(this);
		restore.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	/**
	 * 显示引导换肤dialog
	 */
	public void showGuideSwitchMerchantCardDlg() {

		// This local dialog hides the field of the same name. Only a tap on the content saves the
		// flag, so dismissing by touching outside leaves the guide to show again.
		final AlertDialog dlg = new AlertDialog.Builder(this, R.style.BkgAlphaBlackDialog).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);
		int screenWidth = SysUtils.WIDTH;

		Window window = dlg.getWindow();
		View contentView = LayoutInflater.from(this).inflate(R.layout.guide_merchant_card_skin_change_layout, null);
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IOUtils.savePreferenceValue("has_show_change_merchant_skin", "true");
				dlg.dismiss();
			}
		});
		window.setContentView(contentView);
		int screenHeight = SysUtils.HEIGHT;
		// The guide fills the screen only when both sizes are known.
		if (screenHeight > 0 && screenWidth > 0) {
			dlg.getWindow().setLayout(screenWidth, screenHeight);
		}
		window.setGravity(Gravity.TOP);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate.
		EventBus.getDefault().unregister(this);
	}

}
