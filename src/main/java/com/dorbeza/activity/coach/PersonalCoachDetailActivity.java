/*
 * Shows a personal-coach order for one gym and order: a header with coach, course name and lesson
 * counts, and a paged list of sign-in records. initRequest fires two requests, one for the header
 * and one for the first page of 10 records. onResponseSuccess tells the responses apart by URL.
 * Record pages are appended to recorderList, and each page's more_url is stored in moreUrl to
 * drive pull-to-load-more. Pull-to-refresh and the retry button both clear recorderList before
 * requesting again, so pages are not duplicated. Tapping a record opens
 * PersonalCoachCourseDetailActivity for that arrangement.
 */
package com.dorbeza.activity.coach;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.adapter.PersonalCoachRecorderAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.XAnnotation;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XRequest;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseRequestParam;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.response.PersonalCoachHeaderResponse;
import com.dorbeza.model.response.PersonalCoachSignRecordListResponse;
import com.dorbeza.model.response.ShowerHistory;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.LazyImageView;
import com.dorbeza.view.OvalView;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;

/**
 * The IXListViewListener callbacks onRefresh and onLoadMore connect the list's pull gestures to
 * the record requests.
 */
public class PersonalCoachDetailActivity extends BaseActivity implements XListView.IXListViewListener {

    @From(R.id.layout_load_failed)
    private LinearLayout loadFailedLayout;
    @From(R.id.sign_history_list)
    private XListView listView;
    @From(R.id.trans_oval_bg)
    private OvalView ovalView;
    @From(R.id.personal_coach_blur_backimg)
    private LazyImageView ivUserBackImg;
    private XListView classOrderList;
    @From(R.id.empty_layout)
    private RelativeLayout emptyLayout;
    /**
     * recorderList is the one buffer behind the adapter. Each record response appends to it, and
     * onRefresh or the retry button clears it.
     */
    private ArrayList<PersonalCoachSignRecordListResponse.PersonalCoachRecordsEntity> recorderList;
    private PersonalCoachRecorderAdapter adapter;


    /**
     * moreUrl is the next-page URL from the latest record response; it is null or empty when there
     * are no more pages. onResponseSuccess also compares it to the request URL to recognize
     * load-more responses.
     */
    private String moreUrl;
    @From(R.id.coach_name)
    private TextView coachNameTv;
    @From(R.id.coach_total_class_num)
    private TextView coachTotalClassNum;
    @From(R.id.coach_available_class_num)
    private TextView coachAvailableClassNum;
    @From(R.id.personal_coach_img_logo)
    private RoundLazyImageView logoImg;

    private Button loadFailedBtn;

    @XAnnotation
    PersonalCoachDetailParam mPageParam;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_personal_coach_details_layout);
        initUI();
        initRequest();
    }

    private void initRequest() {
        startHeaderRequest();
        startFooterRequest();
    }

    private void startFooterRequest() {
        BaseRequestParam requestParam = new BaseRequestParam();
        requestParam.addUrlParams(mPageParam.gymId, mPageParam.orderID);
        // Only the first page is requested here, with a page size of 10; later pages use the
        // server-supplied moreUrl as-is.
        requestParam.addParam("page_size", 10);
        startRequest(XService.PersonalCoachSignHistory, requestParam);
    }

    private void startHeaderRequest() {
        BaseRequestParam requestParam = new BaseRequestParam();
        requestParam.addUrlParams(mPageParam.gymId, mPageParam.orderID);
        startRequest(XService.PersonalCoachHeader, requestParam);
    }

    private void initUI() {
        setTitle("", true);

        ovalView.setColor(getResources().getColor(R.color.alpha_20_white));
        ivUserBackImg.setColorFilter(getResources().getColor(R.color.alpha_30_percent_black));

        recorderList = new ArrayList<>();

        adapter = new PersonalCoachRecorderAdapter(this, recorderList);

        // Load-more stays off until a response supplies a non-empty more_url.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);

        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 排除列表头部和底部的附加项
                if (position >= 1 && position - 1 < parent.getCount() - 2) {
                    PersonalCoachCourseDetailActivity.PersonalCoachCourseDetailParam param = new PersonalCoachCourseDetailActivity.PersonalCoachCourseDetailParam();
                    param.gymId = mPageParam.gymId;
                    // The adapter's item id for the row is passed as the arrangementId for the
                    // detail request.
                    param.arrangementId = parent.getItemIdAtPosition(position);
                    startActivity(PersonalCoachCourseDetailActivity.class, param);
                }
            }
        });

        loadFailedBtn = (Button) ViewUtils.find(loadFailedLayout, R.id.btn_load_again);
        // The retry button is handled in onClick, which reloads both header and records.
        loadFailedBtn.setOnClickListener(this);

        logoImg.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
        ivUserBackImg.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
    }

    @Override
    protected boolean isTitleBarOverlay() {
        return true;
    }

    @Override
    public void onRefresh() {
        recorderList.clear();
        startFooterRequest();
    }

    @Override
    public void onLoadMore() {
        loadMoreRecorder();
    }

    private void stopAnim() {
        dismissLoadingDialog();
        listView.stopLoadMore();
        listView.stopRefresh();
    }

    private void loadMoreRecorder() {
        // With no moreUrl nothing is sent. The response is matched in onResponseSuccess by
        // comparing its URL to moreUrl.
        if (!LangUtils.isEmpty(moreUrl)) {
            XRequest.startRequest(this, moreUrl, PersonalCoachSignRecordListResponse.class);
        }
    }

    private void refreshHeaderUI(PersonalCoachHeaderResponse response) {
        this.setTitle(response.data.individual_course_name, true);
        coachNameTv.setText(LangUtils.isEmpty(response.data.coach.name) ? "---" : response.data.coach.name);
        // A value of -1 for remaining or quantity is shown as "---" instead of a lesson count.
        coachAvailableClassNum.setText(response.data.remaining == -1 ? "---" : getString(R.string.unit_of_class_num, response.data.remaining));
        coachTotalClassNum.setText(response.data.quantity == -1 ? "---" : getString(R.string.unit_of_class_num, response.data.quantity));
        // Any status other than 1 draws the coach name and both counts in a dimmed colour.
        if (response.data.status != 1) {
            coachNameTv.setTextColor(getResources().getColor(R.color.dark_shadow));
            coachAvailableClassNum.setTextColor(getResources().getColor(R.color.dark_shadow));
            coachTotalClassNum.setTextColor(getResources().getColor(R.color.dark_shadow));
        } else {
            coachNameTv.setTextColor(getResources().getColor(R.color.text_color_gray_33));
            coachAvailableClassNum.setTextColor(getResources().getColor(R.color.text_color_gray_33));
            coachTotalClassNum.setTextColor(getResources().getColor(R.color.text_color_gray_33));
        }
        // An empty img_url sets the default images and is still passed to setImageUrl. A null
        // img_url sets only the defaults.
        if (response.data.coach.img_url != null) {
            if (response.data.coach.img_url.equals("")) {
                logoImg.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
                ivUserBackImg.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
            }
            ivUserBackImg.setImageUrl(response.data.coach.img_url);
            logoImg.setImageUrl(response.data.coach.img_url);
        } else {
            ivUserBackImg.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
            logoImg.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
        }
    }

    private void showEmptyLayout(boolean isEmpty) {
        emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        loadFailedLayout.setVisibility(View.GONE);
        listView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private void showNetErrorLayout() {
        emptyLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        loadFailedLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResponseSuccess(UrlRequest request, BaseResult data) {
        super.onResponseSuccess(request, data);
        // stopAnim runs for every success, so both the loading dialog and any pull animation end
        // whichever request finished.
        stopAnim();
        if (isSameUrl(XService.PersonalCoachHeader, request)) {
            PersonalCoachHeaderResponse response = (PersonalCoachHeaderResponse) data;
            refreshHeaderUI(response);
        } else if (isSameUrl(XService.PersonalCoachSignHistory, request) || moreUrl != null && moreUrl.equals(request.getUrl())) {
            PersonalCoachSignRecordListResponse response = (PersonalCoachSignRecordListResponse) data;
            if (response.data.items != null) {
                recorderList.addAll(response.data.items);
            }
            // The stored moreUrl is replaced on every record response; a null or empty value ends
            // paging.
            moreUrl = response.data.more_url;
            adapter.setDatas(recorderList);
            listView.setPullLoadEnable(LangUtils.isNotEmpty(moreUrl));
            // The empty layout depends on the accumulated list, not on this page alone, so a later
            // empty page does not hide earlier rows.
            showEmptyLayout(LangUtils.isEmpty(recorderList));
        }
    }

    @Override
    protected void onResponseError(UrlRequest request, int code, String message) {
        stopAnim();
        ViewUtils.showSquareToast(message, 0);
    }

    @Override
    protected void onNetError(UrlRequest request, int statusCode) {
        stopAnim();
        super.onNetError(request, statusCode);
        // A network failure hides both the list and the empty view and shows the retry layout.
        showNetErrorLayout();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == loadFailedBtn) {
            // Clearing before initRequest stops the reloaded first page from being appended to
            // stale rows.
            recorderList.clear();
            initRequest();
        }
    }

    /**
     * orderID, together with gymId from BasePageParam, forms the URL parameters of both the header
     * and record requests.
     */
    public static class PersonalCoachDetailParam extends BasePageParam {
        public long orderID;
    }
}
