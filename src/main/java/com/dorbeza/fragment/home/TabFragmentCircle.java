package com.dorbeza.fragment.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.circle.MessagePostEmptyActivity;
import com.dorbeza.activity.circle.MessageTypeActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.fragment.circle.CircleFragmentCare;
import com.dorbeza.fragment.circle.CircleFragmentFind;
import com.dorbeza.model.event.CircleCareNeedRefreshEvent;
import com.dorbeza.model.event.CircleCareRefreshDraftTipEvent;
import com.dorbeza.model.event.CircleFindNeedRefreshEvent;
import com.dorbeza.model.event.CircleTitlePerformClickEvent;
import com.dorbeza.model.event.CircleTitleRefreshUnreadEvent;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShowNickNameDlgHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the Find and Care pages in a ViewPager. It keeps the title highlight and the unread badge
 * in line with the selected page and the login state.
 */
public class TabFragmentCircle extends BaseFragment implements View.OnClickListener{

	private static final int INDEX_OF_PAGE_FIND = 0;
	private static final int INDEX_OF_PAGE_CARE = 1;
	private static final int TAB_COUNT = 2;

    private ViewPager mViewPager;
    private int mCurrentPagerIndex = INDEX_OF_PAGE_FIND;

    private ImageView ivTitleRight;
    private LinearLayout layoutTitleLeft;

	private TextView tvFindTitle;
	private View viewFindLine;

	private TextView tvCareTitle;
	private View viewCareLine;
    private TextView tvTitleLeftUnreadDigit;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the page saved under "current_index". Without saved state it stays on Find.
        if (savedInstanceState != null) {
            mCurrentPagerIndex = savedInstanceState.getInt("current_index");
        }
        LogUtils.d("2525 TabCircle onCreate() mCurrentPagerIndex=%s", mCurrentPagerIndex);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.d("2525 TabCircle onSaveInstanceState()");
        outState.putInt("current_index", mCurrentPagerIndex);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d("2525 TabCircle onCreateView");
		View rootView = inflater.inflate(R.layout.tab_fragment_circle, container, false);

        layoutTitleLeft = (LinearLayout) rootView.findViewById(R.id.left_layout);
        layoutTitleLeft.setOnClickListener(this);

        ivTitleRight = (ImageView) rootView.findViewById(R.id.right_btn);
        ivTitleRight.setOnClickListener(this);

        tvTitleLeftUnreadDigit = (TextView) rootView.findViewById(R.id.new_digit);

		tvFindTitle = (TextView) rootView.findViewById(R.id.tv_find_title);
		tvFindTitle.setOnClickListener(this);
		viewFindLine = rootView.findViewById(R.id.view_find_line);

		tvCareTitle	= (TextView) rootView.findViewById(R.id.tv_care_title);
		tvCareTitle.setOnClickListener(this);
		viewCareLine = rootView.findViewById(R.id.view_care_line);

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager_circle_tab);
        initViewPager();

        updateTitle();
		
		return rootView;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
        LogUtils.d("v3030 TabCircle isVisibleToUser=%s", isVisibleToUser);
		if(isVisibleToUser){
            showGuideDialog();

            // Each visit asks the visible page to refresh. false is passed the same way as on page
            // selection.
            if (mCurrentPagerIndex == INDEX_OF_PAGE_CARE) {
                EventBus.getDefault().post(new CircleCareNeedRefreshEvent(false));
            } else {
                EventBus.getDefault().post(new CircleFindNeedRefreshEvent(false));
            }
            updateUnread();
		}
	}

    private void showGuideDialog() {
        MainActivity mainActivity = ((MainActivity) getActivity());
        // The guide only appears while MainActivity's own pager is on the circle tab.
        if (mainActivity.getViewPagerCurrentIndex() == MainActivity.INDEX_OF_TAB_CIRCLE) {
            // Any stored value means the guide was already dismissed by tapping it. Closing it by
            // touching outside saves nothing, so it shows again on the next visit.
            if (!LangUtils.isEmpty(IOUtils.getPreferenceValue("has_show_guide_circle_camera_since_v_2_5"))) {
                return;
            }

            final AlertDialog dlg = new AlertDialog.Builder(getActivity(), R.style.BkgAlphaBlackDialog).create();
            dlg.show();
            dlg.setCanceledOnTouchOutside(true);

            int width = SysUtils.WIDTH;
            int height;

            Window window = dlg.getWindow();
            View view = LayoutInflater.from(getActivity()).inflate(
                    R.layout.dialog_tab_fragment_circle_guide, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View dlg_v) {
                    IOUtils.savePreferenceValue("has_show_guide_circle_camera_since_v_2_5", "true");
                    dlg.dismiss();
                }
            });

            window.setContentView(view);

            height = SysUtils.HEIGHT;
            if (height > 0 && width > 0) {
                dlg.getWindow().setLayout(width, height);
            }
            // 居中显示
            window.setGravity(Gravity.CENTER);
        }
    }

    // Circle内页面需要更新 Tab Circle 上面的未读红色数字标签
    // caution! 最大数字限定为100，否则无法显示
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCircleTitleRefreshUnreadEventMainThread(CircleTitleRefreshUnreadEvent event) {
        LogUtils.d(">>>> TabFragmentCircle onCircleTitleRefreshUnreadEventMainThread CircleTitleRefreshUnreadEvent");
        updateUnread();
    }

    private void updateUnread() {
        // setUserVisibleHint can arrive before onCreateView. Until the pager exists there is no
        // badge to update.
        if (mViewPager == null) {
            return;
        }

        if (CardSessionManager.getSessionManager().getSessionStatus() != CardSessionManager.SessionStatus.Login) {
            setTitleLeftHasUnread(false);
        } else {
            if (CardSessionManager.getSessionManager().getUnreadCircleCareCount() > 0) {
                setTitleLeftHasUnread(true);
            } else {
                setTitleLeftHasUnread(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCircleTitlePerformClickEventMainThread(CircleTitlePerformClickEvent event) {
        LogUtils.d(">>>> TabFragmentCircle onCircleTitlePerformClickEventMainThread");
        performClickCareTitle();
    }

    /**
     * Already on Care means there is nothing to do. Otherwise the flag and the draft-tip event are
     * set before the click, because the click switches pages and onPageSelected then posts
     * CircleCareNeedRefreshEvent, which the Care page handles with the flag already set.
     */
    private void performClickCareTitle() {
        if (tvCareTitle == null) {
            return;
        }

        if (mCurrentPagerIndex == INDEX_OF_PAGE_CARE) {
            return;
        }

        CardSessionManager.getSessionManager().setUserCareGymCountChanged(true);
        EventBus.getDefault().post(new CircleCareRefreshDraftTipEvent(true,false));

        tvCareTitle.performClick();
    }
    
    private void initViewPager() {
        Fragment fragmentFind = getFragmentCache(INDEX_OF_PAGE_FIND);
        if (fragmentFind == null) {
            fragmentFind = new CircleFragmentFind();
        }

        Fragment fragmentCare = getFragmentCache(INDEX_OF_PAGE_CARE);
        if (fragmentCare == null) {
            fragmentCare = new CircleFragmentCare();
        }

        ArrayList<Fragment> fragments = new ArrayList<>(TAB_COUNT);

        fragments.add(fragmentFind);
        fragments.add(fragmentCare);

        // A limit of TAB_COUNT keeps both pages alive, so switching tabs does not rebuild them.
        mViewPager.setOffscreenPageLimit(TAB_COUNT);

		mViewPager.setAdapter(new CirclePagerAdapter(fragments, getActivity().getSupportFragmentManager()));
        // Find is position 0, the pager's default, so only a restored Care index needs an explicit
        // jump. Passing false skips the animation.
        if (mCurrentPagerIndex == INDEX_OF_PAGE_CARE) {
            mViewPager.setCurrentItem(INDEX_OF_PAGE_CARE, false);
        }

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                LogUtils.d("v3030, onPageSelected pos=%s", position);
                mCurrentPagerIndex = position;
                updateTitle();
                updateUnread();

                if (position == INDEX_OF_PAGE_CARE) {
                    EventBus.getDefault().post(new CircleCareNeedRefreshEvent(false));
                } else {
                    EventBus.getDefault().post(new CircleFindNeedRefreshEvent(false));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void updateTitle(){
        if (mCurrentPagerIndex == INDEX_OF_PAGE_CARE) {
            tvCareTitle.setTextColor(getResources().getColor(R.color.white));
            tvCareTitle.setTextSize(17.0f);
            viewCareLine.setBackgroundColor(getResources().getColor(R.color.papaya_primary_color));

            tvFindTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
            tvFindTitle.setTextSize(16.0f);
            viewFindLine.setBackgroundColor(getResources().getColor(R.color.transparency));
        } else {
            tvFindTitle.setTextColor(getResources().getColor(R.color.white));
            tvFindTitle.setTextSize(17.0f);
            viewFindLine.setBackgroundColor(getResources().getColor(R.color.papaya_primary_color));

            tvCareTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
            tvCareTitle.setTextSize(16.0f);
            viewCareLine.setBackgroundColor(getResources().getColor(R.color.transparency));
        }
    }
	
	 @Override
    public void onClick(View v) {
        if (v.equals(tvCareTitle)) {
            CardManager.logUmengEvent("follow_feed_click");

            mViewPager.setCurrentItem(INDEX_OF_PAGE_CARE, false);
        } else if (v.equals(tvFindTitle)){
            CardManager.logUmengEvent("discover_feed_click");

            mViewPager.setCurrentItem(INDEX_OF_PAGE_FIND, false);
        } else if (v.equals(layoutTitleLeft)) {
            if (CardSessionManager.getSessionManager().isLogin()) {
                JumpCenter.Jump2Activity(getActivity(), MessageTypeActivity.class, -1, null);
                // The badge is cleared as soon as the message screen opens, without waiting for a
                // new unread event.
                setTitleLeftHasUnread(false);
            }
            else{
                Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
                getActivity().startActivity(i);
            }
        }
		
		if(v.equals(ivTitleRight)){
			CardManager.logUmengEvent("camera_click");
			
			if (CardSessionManager.getSessionManager().isLogin()) {
				// to photo message post
				if(CardManager.getCardUser() != null){
					if(LangUtils.isEmpty(CardManager.getCardUser().getNickname())){
						new ShowNickNameDlgHelper((MainActivity)getActivity()).showNicknameDialog(-1L, null, -1L, -1, 2);
					}else{
						Bundle bundle = new Bundle();
						bundle.putInt("msy_type", 2);
						bundle.putBoolean("msg_go_to_select_pics", true);
						 
						// Opens the post screen with request code 1124, with msy_type 2 and the
						// flag that goes straight to picture selection.
						JumpCenter.Jump2Activity(getActivity(), MessagePostEmptyActivity.class, 1124, bundle);
					}
				}else{
					if(CardManager.getCardUser() == null){
						ViewUtils.showToast(getString(R.string.continue_purchase_wait), Toast.LENGTH_LONG);
						return;
					}
				}
			}else{
				Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
				getActivity().startActivity(i);
	       }
		}
	}
	 
	 /**
	  * The tag follows FragmentPagerAdapter's default "android:switcher:<viewId>:<position>"
	  * naming. After recreation the restored fragments are reused instead of adding duplicates.
	  * The lookup goes through the activity's fragment manager, the same one handed to the
	  * adapter.
	  */
	 private Fragment getFragmentCache(int index) {
	     return getActivity().getSupportFragmentManager().findFragmentByTag(
	             "android:switcher:" + R.id.viewpager_circle_tab + ":" + index);
	 }

    private void setTitleLeftHasUnread(boolean hasUnread) {
        if (tvTitleLeftUnreadDigit != null) {
            if (hasUnread) {
                tvTitleLeftUnreadDigit.setVisibility(View.VISIBLE);

                String UnreadCount = LangUtils.parseString(CardSessionManager.getSessionManager().getUnreadCircleCareCount());
                // Counts of 100 or more show "..." instead of digits.
                if (CardSessionManager.getSessionManager().getUnreadCircleCareCount() >= 100) {
                    UnreadCount = "...";
                }
                tvTitleLeftUnreadDigit.setText(UnreadCount);
                if (LangUtils.parseInt(UnreadCount) == 0) {
                    tvTitleLeftUnreadDigit.setVisibility(View.GONE);
                } else {
                    tvTitleLeftUnreadDigit.setVisibility(View.VISIBLE);
                }
            } else {
                tvTitleLeftUnreadDigit.setVisibility(View.GONE);
            }
        }
    }

	 private class CirclePagerAdapter extends FragmentPagerAdapter {
	        private ArrayList<Fragment> _fragments;
	        public CirclePagerAdapter(ArrayList<Fragment> fragments, FragmentManager fm) {
	            super(fm);
	            _fragments = fragments;
	        }

	        @Override
	        public Fragment getItem(int index) {
	            return _fragments == null ? null : _fragments.get(index);
	        }

	        @Override
	        public int getCount() {
	            // Fixed at TAB_COUNT, so the list passed in must hold exactly that many fragments.
	            return TAB_COUNT;
	        }
	    }

}
