/*
 * Lists a merchant's year cards in a ListView and opens a card's detail screen when one is tapped.
 * initData shows a loading dialog and asks CardDataManager to fetch the cards for gymID. The
 * result arrives as a MerchantCardYear event on the main-thread subscriber, which replaces the
 * adapter data and chooses the failed, empty or list layout. The fragment registers with EventBus
 * when its view is created and unregisters on detach, so events reach it only in between.
 */
package com.dorbeza.fragment.merchantbuy;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorbeza.activity.YearCardActivity;
import com.dorbeza.adapter.YearCardAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.base.inject.From;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.model.CardYear;
import com.dorbeza.model.MerchantCardYear;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 商家的年卡页面
 */
public class FragmentMerchantYearCard extends BaseFragment {


    /**
     * -1 means no id was passed, and in that case fetchYearCard sends no request.
     */
    private long gymID = -1;										//上个界面传过来的merchantID

    @From(R.id.empty_layout)
    private RelativeLayout emptyLayout;//拉取到的年卡列表为空时显示内容

    @From(R.id.layout_load_failed)
    private LinearLayout loadAgainLayout;//拉取年卡列表失败时显示的提示页面

    @From(R.id.btn_load_again)
    private Button loadAgainBtn;//重新加载

    @From(R.id.fragment_card_year_or_other_list)
    private ListView mListView;						//列表控件

    private List<CardYear> cardList;				// 年卡列表
    private YearCardAdapter mAdapter;				// 年卡Adapter


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_merchant_year_card, container, false);
        // The isRegistered check keeps EventBus from rejecting a second registration when the view
        // is created again before onDetach.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI();
        initData();
    }

    private void initData() {
        Bundle b = getArguments();
        if (b != null) {
            gymID = b.getLong("single_card_merchant_id", -1);		//上个页面传过来的merchantID
            ((BaseActivity) getActivity()).showLoadingDialog();
            fetchYearCard();
            cardList = new ArrayList<CardYear>();
            // The adapter starts with an empty list and is refilled through setDatas when the
            // event arrives.
            mAdapter = new YearCardAdapter(getActivity(), cardList);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new YearCardItemClickListener());
        }
    }

    /**
     * 拉取年卡列表
     */
    private void fetchYearCard() {
        if (gymID != -1) {
            CardDataManager.fetchMerchantYearCard(gymID);
        }
    }

    /**
     * 控件由 @From 注入，无需额外初始化
     */
    private void initUI() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMerchantYearCardReceiveMainThread(final MerchantCardYear event) {
        // showNetFailedUI also dismisses the loading dialog. On success it makes emptyLayout
        // visible, and showEmptyUI below then sets it from the list contents.
        showNetFailedUI(!event.bResult);
        //如果商家年卡事件拉取返回的数据为true ,则显示返回的列表数据
        if (event.bResult) {
            if(event != null){
                cardList = event.getCardYearList();
            }
            mAdapter.setDatas(cardList);
            // An event with zero cards, for example, hides the list and shows emptyLayout.
            showEmptyUI(LangUtils.isEmpty(cardList));
        }
    }

    /**
     * 根据在拉取年卡列表时是否成功生成对应的UI页面
     */
    private void showNetFailedUI(boolean isFailed) {
        ((BaseActivity) getActivity()).dismissLoadingDialog();
        loadAgainLayout.setVisibility(isFailed ? View.VISIBLE : View.GONE);	//根据是否成功显示网络提示页面
        mListView.setVisibility(isFailed ? View.GONE : View.VISIBLE);		//根据是否成功显示列表
        emptyLayout.setVisibility(isFailed ? View.GONE : View.VISIBLE);		//根据是否成功显示年卡为空时的页面
        loadAgainBtn.setOnClickListener(isFailed ? this : null);		//点击再次加载的时候监听响应的点击事件
    }

    /**
     * 显示没买年卡的页面
     * @param isEmpty 是否拉取到的年卡列表为空
     */
    private void showEmptyUI(boolean isEmpty) {
        ((BaseActivity) getActivity()).dismissLoadingDialog();
        mListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        loadAgainLayout.setVisibility(View.GONE);							//将网络提示的页面隐藏起来
        emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == loadAgainBtn) {
            // The retry calls the manager directly, and the result comes back through the same
            // subscriber.
            CardDataManager.fetchMerchantYearCard(gymID);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onCreateView, so events posted after detach are not
        // delivered here.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 商家点击年卡的点击效果
     */
    private class YearCardItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's item at the tapped position supplies the ids. The merchant id is sent
            // as a String, although this fragment reads the same key as a long.
            CardYear cy = (CardYear) mAdapter.getItem(position);
            Bundle bundle = new Bundle();
            bundle.putString("single_card_merchant_id", String.valueOf(cy.getGID()));		//点击年卡的商家ID
            bundle.putString("activity_card_year_id", cy.getCardID());						//点击年卡的年卡ID
            // The whole card is passed as JSON text produced by jsonDict().
            bundle.putString("activity_year_card", cy.jsonDict().toString());					//点击年卡的年卡信息

            JumpCenter.Jump2Activity(getActivity(),YearCardActivity.class,-1,bundle);						//跳转到年卡详情界面
        }
    }
}
