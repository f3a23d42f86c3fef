/*
 * Shows one merchant's courses for a single selected day, which the user steps through one day at
 * a time from today up to six days after today. initData reads the merchant id and starting day
 * from the host activity's intent. afterChooseDate redraws the three day labels and asks for that
 * day, and fetchClassList asks CardDataManager for the courses only once a CardMerchantInfo has
 * arrived over EventBus. The answer comes back as a MerchantAllCourses event, which picks among
 * the list, empty and failed views. EventBus registration starts in onCreateView and ends in
 * onDetach, and the subscriber methods run on the main thread.
 */
package com.dorbeza.fragment.merchant;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.adapter.MerchantCoursesListAdapter;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.base.inject.From;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardClass;
import com.dorbeza.model.CardMerchantInfo;
import com.dorbeza.model.MerchantCourse;
import com.dorbeza.model.event.FragmentAttachEvent;
import com.dorbeza.model.event.MerchantAllCourses;
import com.dorbeza.model.event.OrdersChangedEvent;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own listener for clicks on the day arrows and the reload button, for pull-to-refresh
 * of the list, and for taps on course rows.
 */
public class MerchantInfoBookFragment extends BaseFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

    private View layoutContent;

    private MerchantCoursesListAdapter mAdapter;
    @From(R.id.id_stickynavlayout_innerscrollview)
    private XListView mListView;

    /**
     * Stays -1 until an intent extra or a received merchant sets it; initData and fetchClassList
     * treat any value of 0 or less as no merchant.
     */
    private long mCardMerchantID = -1;
    /**
     * mSelectDate is the day shown and requested; after initData, only afterChooseDate changes it.
     */
    private Date mSelectDate, mEnterDate;

    private boolean isCiKaSupportedByOneClass = false, isO2SupportedByOneClass = false;
    
    /**
     * Incremented on every afterChooseDate call and never reset, so only the first chosen day
     * fetches without the list's refresh animation.
     */
    int refreshCount = 0;

	@From(R.id.tv_yesterday)
	private TextView tvYesterday;
	
	@From(R.id.tv_today)
	private TextView tvToday;

	@From(R.id.tv_tomorrow)
	private TextView tvTomorrow;

	@From(R.id.layout_tomorrow)
	private RelativeLayout layoutToTomorrow;
	@From(R.id.layout_yesterday)
	private RelativeLayout layoutToYesterday;

	@From(R.id.tv_no_class_msg)
	private TextView noClassView;
	
	@From(R.id.layout_load_failed)
	private LinearLayout loadFailedLayout;

	@From(R.id.btn_load_again)
	private Button loadAgainBtn;
    
	private CardMerchantInfo mCardMerchant;

	/**
	 * True from the moment a course request is sent until its MerchantAllCourses event arrives;
	 * while it is set, fetchClassList sends nothing, so at most one request is in flight.
	 */
	boolean isFetching = false;

	/** The day of the request in flight, set together with isFetching. */
	private Date mFetchingDate;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutContent = inflater.inflate(R.layout.merchant_book_page, container, false);
		// The isRegistered check keeps a repeated onCreateView from registering a second time,
		// which EventBus would reject.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		EventBus.getDefault().post(new FragmentAttachEvent(true));
		return layoutContent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initUI must run first, because initData can reach afterChooseDate and fetchClassList,
		// which use the list and adapter set up there.
		initUI();
		initData();
	}

	private void initUI() {
		layoutToTomorrow.setOnClickListener(this);
		layoutToYesterday.setOnClickListener(this);
		loadAgainBtn.setOnClickListener(this);
		
		mAdapter = new MerchantCoursesListAdapter(getActivity());

		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(true);
		
		mListView.setOnItemClickListener(this);
		
		// When offline at start, the failed layout with its reload button is shown straight away
		// instead of an empty list.
		if(!CardSessionManager.getSessionManager().isOnLine()){
			showNetFailedUI();
		}
	}

	private void initData() {
		// Extras come from the host activity's intent, not from fragment arguments; without extras
		// no merchant id is set and nothing is fetched until a merchant event arrives.
		Bundle bundle = getActivity().getIntent().getExtras();
		if (bundle == null) {
			mSelectDate = new Date();
			mEnterDate = new Date();
		} else {
			Date date = (Date) bundle.get("card_merchant_select_date");
			if (date != null) {
				mSelectDate = date;
			} else {
				mSelectDate = new Date();
			}
			mEnterDate = new Date();
			// The extra must hold a Long, since the cast unboxes it; a missing extra leaves the id
			// at -1, which the next check rejects.
			if (bundle.get("single_card_merchant_id") != null)
				mCardMerchantID = (Long) bundle.get("single_card_merchant_id");

			if (mCardMerchantID <= 0) {
				LogUtils.w("Merchant data error!");
				return;
			}

			// This draws the labels, and the fetch it triggers only proceeds if a merchant has
			// already been received; otherwise the merchant event redraws and fetches later.
			if (mSelectDate != null) {
				afterChooseDate(mSelectDate);
			}
		}
	}

	private void updateUI() {
		// Called on each merchant event; it redraws the current day and, through afterChooseDate,
		// requests it now that fetchClassList's merchant check can pass.
		if (mCardMerchant != null && mCardMerchantID >= 0) {
			afterChooseDate(mSelectDate);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == layoutToTomorrow) {
			// Forward stepping stops at today plus six days, so at most seven days including today
			// can be chosen; e.g. if today is Monday, the last reachable day is the following
			// Sunday.
			Date nextWeekOfToday = LangUtils.dateByAddingTimeDay(new Date(), 6);
			if (LangUtils.isSameDay(mSelectDate, nextWeekOfToday)) {
				ViewUtils.showToast(getResources().getString(R.string.not_support_7_after_today), Toast.LENGTH_SHORT);
			} else {
				CardManager.logUmengEvent("date_pick");

				afterChooseDate(LangUtils.dateByAddingTimeDay(mSelectDate, 1));
			}
		} else if (v == layoutToYesterday) {
			// Backward stepping stops at today; only the calendar day is compared, not the time.
			Date today = new Date();
			if (LangUtils.isSameDay(mSelectDate, today)) {
				ViewUtils.showToast(getResources().getString(R.string.not_support_before_today), Toast.LENGTH_SHORT);
			} else {
				CardManager.logUmengEvent("date_pick");
				afterChooseDate(LangUtils.dateByAddingTimeDay(mSelectDate, -1));
			}
		} else if(v == loadAgainBtn){
			fetchClassList();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            return;
        }
        // the list view's header takes position 0
        position--;
        // Without a received merchant there is no banned flag to check, so the tap is ignored.
        if (mCardMerchant == null) {
            return;
        }
        
        // A banned merchant shows a notice instead of opening the course page.
        if(mCardMerchant.isBanned()){
        	showConflictDialog();
        }else{
        	Bundle bundle = new Bundle();
        	// After the decrement, position indexes the adapter; the selected day is passed along
        	// so ClassInfoActivity opens on the same date.
        	if(mAdapter.getItem(position)!=null){
        		bundle.putSerializable("single_card_class_id", ((MerchantCourse) mAdapter.getItem(position)).getId());
        		bundle.putSerializable("card_merchant_select_date", mSelectDate);
        		JumpCenter.Jump2Activity(getActivity(), ClassInfoActivity.class, -1, bundle);
        	}
        }
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onMerchantReceiveMainThread(CardMerchantInfo merchant){
		// A null merchant is stored as is and keeps the old id; updateUI then does nothing, and
		// fetchClassList will not send.
		mCardMerchant = merchant;
		if (mCardMerchant != null)
			mCardMerchantID = mCardMerchant.getId();
		updateUI();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onClassOrderStateChangeMainThread(OrdersChangedEvent event) {
		// Any order change asks for the selected day again; if a request is already in flight,
		// fetchClassList only stops the refresh animation.
		fetchClassList();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onMerchantCoursesReceiveMainThread(MerchantAllCourses courses){
		// Clearing the flag first lets the refetch for a changed day below actually send its
		// request.
		isFetching = false;
		// The result is for a day that is no longer selected: request the selected day instead.
		if (mFetchingDate != null && !LangUtils.isSameDay(mFetchingDate, mSelectDate)) {
			fetchClassList();
			return;
		}
		stopLoadInMainThread();
        if(courses.bResult){
			// A successful result counts as empty only when both the coach course list and the
			// course list are empty; the list view is then hidden rather than given new rows.
			boolean noClasses = LangUtils.isEmpty(courses.getCoachCourses()) && LangUtils.isEmpty(courses.getCourses());
			if (noClasses) {
				showEmptyUI();
			} else {
				showNetOnLineUI();
				mAdapter.setData(courses.getCourses(), courses.getCoachCourses());
			}
		}else{
			// A failed result for the selected day shows the failed layout with its reload button.
			showNetFailedUI();
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh asks for the selected day again; pull-to-load is switched off in initUI,
		// so onLoadMore has nothing to do.
		fetchClassList();
	}

	@Override
	public void onLoadMore() {}

	private void afterChooseDate(Date date) {
		// All three patterns come from string resources and are built again on every call.
		SimpleDateFormat sdfDateWithWeek = new SimpleDateFormat(getString(R.string.fomat_tab2_date_with_week2),
				Locale.getDefault());
		SimpleDateFormat sdfWeek = new SimpleDateFormat(getString(R.string.fomat_tab2_week), Locale.getDefault());
		SimpleDateFormat sdfDate = new SimpleDateFormat(getString(R.string.fomat_tab2_date), Locale.getDefault());

		Date today = new Date();
		Date nextWeekOfToday = LangUtils.dateByAddingTimeDay(today, 6);
		// The yesterday arrow turns transparent on today, since going back is refused there; on
		// other days the tomorrow arrow turns transparent only on the last allowed day.
		if (LangUtils.isSameDay(date, today)) {
			tvToday.setText(getString(R.string.today));
			layoutToYesterday.setBackgroundColor(getResources().getColor(R.color.transparency));
		} else {
			if (LangUtils.isSameDay(date, nextWeekOfToday)) {
				layoutToTomorrow.setBackgroundColor(getResources().getColor(R.color.transparency));
			} else {
				layoutToTomorrow.setBackgroundResource(R.drawable.item_trans_pressed_gray_bkg);
			}
			tvToday.setText(sdfDateWithWeek.format(date));
			layoutToYesterday.setBackgroundResource(R.drawable.item_trans_pressed_gray_bkg);
		}
		
		Date yesterday = LangUtils.dateByAddingTimeDay(date, -1);
		// A neighbour label says today instead of a date when it falls on today; e.g. with
		// tomorrow selected, the yesterday label reads today.
		tvYesterday.setText(LangUtils.isSameDay(yesterday, today) ? getString(R.string.today) : sdfDate.format(yesterday));

		Date tomorrow = LangUtils.dateByAddingTimeDay(date, 1);
		tvTomorrow.setText(LangUtils.isSameDay(tomorrow, today) ? getString(R.string.today) : sdfWeek.format(tomorrow));

		// Set after the labels are drawn and before the fetch, which reads it.
		mSelectDate = date;
		
		// the first load fetches directly, later ones go through the pull-refresh animation
		if(refreshCount++ >= 1){
	        mListView.startRefresh();
		}else{
			fetchClassList();
		}
	}

	private void showConflictDialog() {
		// The positive button's listener does nothing of its own; the dialog carries a fixed icon
		// and the banned-merchant message.
		final CustomDialog.Builder dialog = new CustomDialog.Builder(getActivity())
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		CustomDialog alert = dialog.create();
		CustomDialogHelper.setIconDialogMessage(alert, R.drawable.ic_book_failed,
				getString(R.string.merchant_is_banned));
		alert.show();
	}
	
	private void stopLoadInMainThread(){
		// Called from the result handler and from fetchClassList's refused branch, so each of
		// those paths ends the pull animation.
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				mListView.stopRefresh();
			}
		});
	}
	
	/**
	 * Each of the three show methods sets the failed layout, the list and the empty message
	 * together, so exactly one of them is visible afterwards; only the failed state keeps the
	 * reload button wired to onClick.
	 */
	private void showNetFailedUI(){
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				loadFailedLayout.setVisibility(View.VISIBLE);
				loadAgainBtn.setOnClickListener(MerchantInfoBookFragment.this);
				mListView.setVisibility(View.GONE);
				noClassView.setVisibility(View.GONE);
			}
		});
	}
	
	private void showNetOnLineUI(){
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				loadFailedLayout.setVisibility(View.GONE);
				loadAgainBtn.setOnClickListener(null);
				mListView.setVisibility(View.VISIBLE);
				noClassView.setVisibility(View.GONE);
			}
		});
	}
	
	private void showEmptyUI(){
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				loadFailedLayout.setVisibility(View.GONE);
				loadAgainBtn.setOnClickListener(null);
				mListView.setVisibility(View.GONE);
				noClassView.setVisibility(View.VISIBLE);
			}
		});
	}
    
    /**
     * check if cika is supported by any of the classes
     * @param classes
     * @return
     */
    private boolean isCikaSupportedByOneClass(List<CardClass> classes) {
        // Returns true at the first class whose restrict type equals 1; when LangUtils.isNotEmpty
        // rejects the list, the result is false.
        boolean value = false;
        if (LangUtils.isNotEmpty(classes)) {
            for (CardClass cc : classes) {
                if (cc.getRestrictType() == 1) {
                    value = true;
                    break;
                }
            }
        }
        return value;
    }
    
    /**
     * check if O2 is supported by any of the classes
     * @param classes
     * @return
     */
    private boolean isO2SpaceSupportedByOneClass(List<CardClass> classes) {
        // Returns true at the first class marked special VIP; when LangUtils.isNotEmpty rejects
        // the list, the result is false.
        boolean value = false;
        if (LangUtils.isNotEmpty(classes)) {
            for (CardClass cc : classes) {
                if (cc.isSpecialVip()) {
                    value = true;
                    break;
                }
            }
        }
        return value;
    }
	
	private void fetchClassList(){
		// Needs a received merchant, a positive id and no request in flight. Otherwise only the
		// refresh animation is stopped, so a pull never hangs. A day changed meanwhile is
		// requested when the pending result arrives.
		if (mCardMerchant != null && mCardMerchantID > 0 && !isFetching){
			// Going offline by the time of sending shows the failed layout and leaves isFetching
			// clear, so the reload button can try again.
			if(!CardSessionManager.getSessionManager().isOnLine()){
				showNetFailedUI();
			}else{
				isFetching = true;
				// The day is stored with the request so the result handler can tell that an answer
				// is for a day no longer selected.
				mFetchingDate = mSelectDate;
				CardDataManager.fetchCoursesOfMerchant(mCardMerchantID, mSelectDate);
			}
		}else{
			stopLoadInMainThread();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in onCreateView; a later onCreateView registers again.
		EventBus.getDefault().unregister(this);
	}
}
