/*
 * Shows a merchant's comments in three swipeable tabs (all, good for ratings of 3 or more, and bad
 * for ratings below 3), each a pull-to-refresh list paged from the comment/list request, and lets
 * a logged-in user write, edit, delete and like comments. The user's own comment (mCommentByMe)
 * comes from the server or from a locally stored unsent copy. The updateComments methods pin it at
 * index 0 of each list it fits and also hand each list to its adapter. Tab titles and load-more
 * depend on the total and good counts passed in by the intent; these counts are adjusted locally
 * when a comment is added, re-rated or deleted, and are returned to the caller on back press.
 * Uploads go through CardCommentPostManager, whose result comes back in onPostState to refresh the
 * lists or show retry tips.
 */
package com.dorbeza.activity.circle;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.PhotoViewPagerActivity;
import com.dorbeza.activity.gym.MerchantActivity;
import com.dorbeza.adapter.CommentListAdapter;
import com.dorbeza.adapter.ViewPagerAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardCommentPostManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardComment;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.MutiLayoutButton;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the refresh and load-more listener of all three lists and as the upload-state listener
 * of CardCommentPostManager. Its onClick is also set on the tab button and on the three retry
 * tips.
 */
public class CommentListActivity extends BaseActivity
        implements XListView.IXListViewListener,
        CardCommentPostManager.OnPostStateChangedListener {
    /**
     * Number of pages. It is also passed to setOffscreenPageLimit so every tab's page stays alive
     * while swiping, and the indicator code uses TAB_NUMBER - 1 = 2 as the last page index.
     */
    private static final int TAB_NUMBER = 3;

    /**
     * Sent as the limit parameter of comment/list for each tab. The offset sent with it is the
     * page index, not an item count.
     */
    private static final int PAGE_SIZE_ALL = 10;
    private static final int PAGE_SIZE_GOOD = 10;
    private static final int PAGE_SIZE_BAD = 10;

    /**
     * Sent as the favor parameter and kept in mFavorType so onRefresh and onLoadMore know which
     * tab's list to page. Pages 0, 1 and 2 map to 0, 1 and -1.
     */
    private static final int FAVOR_TYPE_ALL = 0;
    private static final int FAVOR_TYPE_GOOD = 1;
    private static final int FAVOR_TYPE_BAD = -1;

    /**
     * Request code for CommentPublishActivity, used both by the edit button and by tapping the
     * user's own pinned comment. onActivityResult only reacts to this code.
     */
    private static final int REQUEST_CODE_COMMENT_PUBLISH = 7777;


    private XListView mListViewAll;
    private XListView mListViewGood;
    private XListView mListViewBad;

    private TextView mTextViewAll;
    private TextView mTextViewGood;
    private TextView mTextViewBad;

    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private View animationView;

    private MutiLayoutButton tabButton; // 标签切换按钮组

    /**
     * Backing lists of the three tabs. Each holds server pages appended in order, plus the user's
     * own comment pinned at index 0 when it belongs in that tab. The adapters receive these same
     * list objects through setList.
     */
    private volatile List<CardComment> mDatasAll = new ArrayList<CardComment>();
    private volatile List<CardComment> mDatasGood = new ArrayList<CardComment>();
    private volatile List<CardComment> mDatasBad = new ArrayList<CardComment>();

    private CommentListAdapter mAdapterAll;
    private CommentListAdapter mAdapterGood;
    private CommentListAdapter mAdapterBad;

    /**
     * The current user's comment for this merchant, or null if there is none. A locally stored
     * unsent copy takes precedence over the server one, and its rating decides whether it is
     * pinned in the good tab or the bad tab.
     */
    private CardComment mCommentByMe;
    /**
     * -1 means no merchant was passed. onCreate finishes at once in that case, and every request
     * method checks this value before building params.
     */
    private int mCardMerchantID = -1;
    private String mCardMerchantName = "";
    /**
     * Set to false whenever a comment is handed to CardCommentPostManager, and replaced with the
     * upload result in onPostState.
     */
    private boolean bSyncSuccess = true;
    /**
     * Records whether the user was logged in when the screen opened. onActivityResult only adds a
     * new comment to the tab counts when this is true.
     */
    private boolean bLoginWhenEnter = true;
    /**
     * Course types the user has attended at this merchant, filled by fetchAttendedClasses. The
     * publish screen is only opened from the edit button once this list is non-empty.
     */
    private ArrayList<Integer> mAttendClasses = new ArrayList<Integer>();

    private int mFavorType = FAVOR_TYPE_ALL;

    /**
     * Index of the last page loaded for each tab. onLoadMore asks for the next one, and a response
     * for page 0 or below clears the list first.
     */
    private int mPageIndexAll = 0;
    private int mPageIndexGood = 0;
    private int mPageIndexBad = 0;

    /**
     * Comment totals from the intent, -1 when not given. The bad total is never stored; it is
     * always derived as all minus good, so 25 and 18 give 7, and -1 with -1 gives 0.
     */
    private int mTotalCountAll = -1;
    private int mTotalCountGood = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_comments);
        setTitle(this.getString(R.string.comment_act_title), true);
        setRightImg(R.drawable.ic_edit_white);

        // Views are built before the intent is read because updateTabTitle writes into tabButton.
        // initView itself first shows titles built from the -1 defaults.
        initView();

        if (getIntent() != null) {
            mCardMerchantID = getIntent().getIntExtra("publish_comment_merchant_id", -1);
            // getStringExtra yields null when the extra is missing, so the name may be null here
            // despite the empty-string default.
            mCardMerchantName = getIntent().getStringExtra("publish_comment_merchant_name");
            mTotalCountAll = getIntent().getIntExtra("publish_comment_merchant_total_comment_num", -1);
            mTotalCountGood = getIntent().getIntExtra("publish_comment_merchant_total_favor_num", -1);
            updateTabTitle();
        }

        // 拿不到商家信息，直接退出
        if (mCardMerchantID == -1) {
            // Nothing else in onCreate runs in this case, so neither the list refresh nor the
            // upload listener is set up.
            finish();
        } else {
            // Only a logged-in user has attended courses or an own comment to look up; a guest
            // just sees the lists.
            if (CardSessionManager.getSessionManager().isLogin()) {
                bLoginWhenEnter = true;
                // 获取已上课程用于评论之用
                fetchAttendedClasses(false);
                // 获取本地评论数据
                mCommentByMe = CardCommentPostManager.getLocalComment(mCardMerchantID);
                // 首先判断本地是否有当前登录用户的评论数据(是否上次发布评论失败导致的)
                if (mCommentByMe == null) {
                    // 拉取当前会员的评论
                    fetchMyComment();
                } else {
                    // A local copy means an earlier upload did not complete, so it is sent again
                    // and pinned into the lists right away instead of waiting for the server.
                    CardCommentPostManager.getInstance().postComment(mCommentByMe);

                    bSyncSuccess = false;
                    updateCommentsAll();
                    updateCommentsBad();
                    updateCommentsGood();
                }
            } else {
                bLoginWhenEnter = false;
            }


            // fetchComments is only reached through the onRefresh and onLoadMore callbacks, so the
            // first page of the all tab depends on this refresh. updateListViewFooter then
            // recomputes load-more from whatever the lists hold at this moment.
            mListViewAll.startRefresh();
            updateListViewFooter();

            // 注册评论上传监听器
            CardCommentPostManager.getInstance().registerOnPostStateChangedListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Hands the possibly changed totals back to the caller so it can update its own counts.
        // The result is RESULT_OK even when nothing changed.
        Intent i = new Intent();
        i.putExtra("publish_comment_merchant_total_comment_num", mTotalCountAll);
        i.putExtra("publish_comment_merchant_total_favor_num", mTotalCountGood);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Unregisters the upload listener so onPostState no longer reaches this finished screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 取消注册评论上传监听器
        CardCommentPostManager.getInstance().unregisterOnPostStateChangedListener(this);
    }

    /**
     * Handler for the edit button. A guest is sent to phone confirmation. A logged-in user with no
     * known attended courses triggers a fetch, which opens the publish screen or the not-attended
     * dialog when it returns. The method returns true in every case.
     */
    protected boolean onRightClick(View view) {
        if (!CardSessionManager.getSessionManager().isLogin()) {
            Intent i = new Intent(this, PhoneConfirmActivity.class);
            startActivity(i);
        } else {
            if (mAttendClasses == null || mAttendClasses.size() < 1) {
                // 评论之前拉取已上课程
                fetchAttendedClasses(true);
            } else {
                jumpToPublishActivity();
            }
        }
        return true;
    }

    /**
     * Opens CommentPublishActivity for a result. It passes the user's existing comment when there
     * is one, so that comment is edited rather than a new one created, together with the merchant
     * and the attended course types.
     */
    private void jumpToPublishActivity() {
        Bundle bundle = new Bundle();
        if (mCommentByMe != null) {
            bundle.putSerializable("comment_data", mCommentByMe);
        }
        bundle.putInt("publish_comment_merchant_id", mCardMerchantID);
        bundle.putString("publish_comment_merchant_name", mCardMerchantName);
        if (mAttendClasses != null) {
            bundle.putIntegerArrayList("publish_comment_courses", mAttendClasses);
        }
        JumpCenter.Jump2Activity(this, CommentPublishActivity.class, REQUEST_CODE_COMMENT_PUBLISH, bundle);
    }

    /**
     * Loads the user's own comment for this merchant while a loading dialog is shown. A null
     * response leaves mCommentByMe and the lists untouched.
     */
    private void fetchMyComment() {
        if (mCardMerchantID != -1) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("gid", mCardMerchantID);

            UrlRequest r = new UrlRequest("comment/my_comment", params);
            LogUtils.d("#### fetchMyComment url=%s", r.getUrl());

            showLoadingDialog();
            r.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFinished(UrlRequest request) {
                    // The dismissal is posted through ViewUtils.post, like the other view work in
                    // the request callbacks.
                    ViewUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                        }
                    });

                    JSONObject data = request.getJsonData();
                    if (data != null) {
                        mCommentByMe = CardComment.fromJson(data);

                        // A local unsent copy replaces the server version, because it holds the
                        // user's latest edit that has not yet been uploaded.
                        CardComment commentByMe = CardCommentPostManager.getLocalComment(mCardMerchantID);
                        if (commentByMe != null) {
                            mCommentByMe = commentByMe;
                        }

                        updateCommentsAll();
                        updateCommentsGood();
                        updateCommentsBad();
                    }
                }

                @Override
                public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                    ViewUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                        }
                    });
                }
            });
            r.start();
        }
    }

    /**
     * Loads the course types the user attended at this merchant. With jumpToPublish false it runs
     * silently to prefill mAttendClasses. With true it shows a loading dialog and then either
     * opens the publish screen or explains that a course must be attended first.
     */
    private void fetchAttendedClasses(final boolean jumpToPublish) {
        if (mCardMerchantID != -1) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("gid", mCardMerchantID);

            if (jumpToPublish) {
                showLoadingDialog();
            }

            UrlRequest r = new UrlRequest("client/user_course_types", params);
            r.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFinished(UrlRequest request) {
                    if (jumpToPublish) {
                        ViewUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                            }
                        });
                    }
                    JSONArray classesArray = request.getJsonArrayData();
                    // An empty or missing array keeps whatever list was loaded before, so a later
                    // empty answer never wipes known courses.
                    if (classesArray != null && classesArray.size() > 0) {
                        if (mAttendClasses == null) {
                            mAttendClasses = new ArrayList<Integer>();
                        }
                        // Cleared before refilling so a second fetch does not duplicate course
                        // types.
                        mAttendClasses.clear();
                        for (int i = 0; i < classesArray.size(); i++) {
                            int classType = WebUtils.getJsonInt(classesArray, i);
                            mAttendClasses.add(classType);
                        }
                    }

                    ViewUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            if (jumpToPublish) {
                                // Checked after the update, so a user with no attended courses
                                // gets the dialog instead of the publish screen.
                                if (mAttendClasses != null && mAttendClasses.size() > 0) {
                                    jumpToPublishActivity();
                                } else {
                                    showHasNotAttendedDialog();
                                }
                            }
                        }
                    });
                }

                @Override
                public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                    if (jumpToPublish) {
                        ViewUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                            }
                        });
                        // The failure toast is only shown for the user-triggered fetch; the silent
                        // prefill from onCreate fails without telling the user.
                        ViewUtils.showToast(CommentListActivity.this.getString(R.string.comment_fetch_attend_classes_failed), 1);
                    }
                }
            });
            r.startImmediate();
        }
    }

    /**
     * Sets up the three-button tab bar, sizes the sliding indicator to one third of the screen
     * width, then builds the pager. animationView must be assigned before initViewPager runs,
     * because MyOnPageChangeListener reads its layout params when it is constructed.
     */
    private void initView() {
        tabButton = (MutiLayoutButton) this.findViewById(R.id.button_choose_page);
        tabButton.setNumOfButton(3);
        updateTabTitle();
        tabButton.setOnClickListener(this);
        // Highlights the first tab to match the pager's starting page.
        tabButton.setTextColorWithIndex(getResources().getColor(R.color.papaya_primary_color), 0);

        animationView = this.findViewById(R.id.View_animation);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)animationView.getLayoutParams();
        lp.width = SysUtils.WIDTH / 3;
        animationView.setLayoutParams(lp);

        initViewPager();
    }

    /**
     * Builds the three tab labels from the counts. Each label is the formatted resource string
     * with its first two characters at size 14 and the rest at size 10. Every formatted string
     * must therefore have at least two characters, or setSpan throws.
     */
    private void updateTabTitle() {
        String totalCount = LangUtils.parseString(mTotalCountAll);
        String goodCount = LangUtils.parseString(mTotalCountGood);
        // Bad count is derived as all minus good, so 25 total and 18 good show 7.
        String badCount = LangUtils.parseString(mTotalCountAll - mTotalCountGood);

        Spannable[] tabSpannables = new Spannable[3];
        Spannable spanString1 = new SpannableString(
                this.getString(R.string.comment_title_total, totalCount));
        spanString1.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanString1.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(10)), 2, spanString1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Spannable spanString2 = new SpannableString(
                this.getString(R.string.comment_title_good, goodCount));
        spanString2.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(10)), 2, spanString2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // The two spans cover 0–2 and 2–end without overlapping, so the order in which they are
        // set does not matter.
        spanString2.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Spannable spanString3 = new SpannableString(
                this.getString(R.string.comment_title_bad, badCount));
        spanString3.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(10)), 2, spanString3.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanString3.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        tabSpannables[0] = spanString1;
        tabSpannables[1] = spanString2;
        tabSpannables[2] = spanString3;
        tabButton.setSpanString(tabSpannables);
    }

    /**
     * Inflates one comment_list_page per tab, each with its list, an empty-state image and a retry
     * tip. It then wires the pager, adapters, click handlers and page fade. The three blocks are
     * identical apart from the data list and update method each one uses.
     */
    private void initViewPager() {
        // 所有
        LinearLayout layoutAll = (LinearLayout) View.inflate(this, R.layout.comment_list_page, null);
        mListViewAll = (XListView) layoutAll.findViewById(R.id.lv_comments);
        mTextViewAll = (TextView) layoutAll.findViewById(R.id.tv_fail_tip);
        ImageView emptyView = (ImageView) layoutAll.findViewById(R.id.iv_empty);
        // The list shows this image while its adapter has no items.
        mListViewAll.setEmptyView(emptyView);
        // The retry tip routes taps to onClick, which sends the user's comment again.
        mTextViewAll.setOnClickListener(this);

        // 好评
        LinearLayout layoutGood = (LinearLayout) View.inflate(this, R.layout.comment_list_page, null);
        mListViewGood = (XListView) layoutGood.findViewById(R.id.lv_comments);
        mTextViewGood = (TextView) layoutGood.findViewById(R.id.tv_fail_tip);
        ImageView emptyViewGood = (ImageView) layoutGood.findViewById(R.id.iv_empty);
        mListViewGood.setEmptyView(emptyViewGood);
        mTextViewGood.setOnClickListener(this);

        // 差评
        LinearLayout layoutBad = (LinearLayout) View.inflate(this, R.layout.comment_list_page, null);
        mListViewBad = (XListView) layoutBad.findViewById(R.id.lv_comments);
        ImageView emptyViewBad = (ImageView) layoutBad.findViewById(R.id.iv_empty);
        mListViewBad.setEmptyView(emptyViewBad);
        mTextViewBad = (TextView) layoutBad.findViewById(R.id.tv_fail_tip);
        mTextViewBad.setOnClickListener(this);

        // 设置Pager
        List<View> views = new ArrayList<View>();
        views.add(layoutAll);
        views.add(layoutGood);
        views.add(layoutBad);
        mViewPagerAdapter = new ViewPagerAdapter(views);

        mViewPager = (ViewPager) this.findViewById(R.id.view_pager);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // A limit of 3 keeps all pages attached, so each list keeps its data and scroll position
        // while swiping.
        mViewPager.setOffscreenPageLimit(TAB_NUMBER);

        // 设置适配器
        mAdapterAll = new CommentListAdapter(this);
        mListViewAll.setAdapter(mAdapterAll);
        mAdapterAll.setOnImageItemClickListener(new CommentListAdapter.OnImageItemClickListener() {
            @Override
            public void onImageItemClick(View view, int commentPostion, int imageItemPostion) {
                // commentPostion is used directly as an index into mDatasAll, the same list the
                // adapter shows, so the pinned own comment at index 0 is included.
                if (!LangUtils.isEmpty(mDatasAll)) {
                    PhotoViewPagerActivity.PhotoViewPagerIntent intent = new PhotoViewPagerActivity.PhotoViewPagerIntent(CommentListActivity.this);
                    intent.setCurrentIndex(imageItemPostion);
                    intent.setTotalPhotoes(mDatasAll.get(commentPostion).parseImgsPathes());

                    startActivity(intent);
                }
            }
        });
        mAdapterAll.setOnPraiseClickListner(new CommentListAdapter.OnPraiseClickListner() {
            @Override
            public void onPraiseClick(View view, int commentPostion) {
                // Liking requires a login; guests are sent to phone confirmation.
                if (!CardSessionManager.getSessionManager().isLogin()) {
                    Intent i = new Intent(CommentListActivity.this, PhoneConfirmActivity.class);
                    startActivity(i);
                } else {
                    if (!LangUtils.isEmpty(mDatasAll)) {
                        final CardComment uc = mDatasAll.get(commentPostion);
                        if(uc!=null) {
                            // A negative id is not sent to comment/like; a toast is shown instead.
                            if(uc.getCommentID()<0) {
                                ViewUtils.showToast(CommentListActivity.this.getString(R.string.comment_like_fail_tip_0), 1);
                            } else {
                                // Asks for the opposite of the current state. The comment object
                                // is only changed after the server accepts.
                                performLikeOrNot(!uc.isLike(), uc.getCommentID(), new UrlRequest.RequestDelegate() {
                                    @Override
                                    public void requestFinished(UrlRequest request) {
                                        ViewUtils.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The count is adjusted before the flag flips. A
                                                // liked comment with 5 likes becomes 4 and unliked;
                                                // an unliked one with 4 becomes 5 and liked.
                                                uc.setLikeNum(uc.isLike() ? uc.getLikeNum() - 1 : uc.getLikeNum() + 1);
                                                uc.setLike(!uc.isLike());
                                                // Rebuilds the all tab so the new count and state
                                                // are shown.
                                                updateCommentsAll();
                                            }
                                        });
                                    }

                                    @Override
                                    public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                                        ViewUtils.showToast(CommentListActivity.this.getString(R.string.comment_like_fail_tip_1), 1);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        // The good and bad adapters repeat the all-tab handlers against their own data lists and
        // update methods.
        mAdapterGood = new CommentListAdapter(this);
        mAdapterGood.setOnImageItemClickListener(new CommentListAdapter.OnImageItemClickListener() {
            @Override
            public void onImageItemClick(View view, int commentPostion, int imageItemPostion) {
                if (!LangUtils.isEmpty(mDatasGood)) {
                    PhotoViewPagerActivity.PhotoViewPagerIntent intent = new PhotoViewPagerActivity.PhotoViewPagerIntent(CommentListActivity.this);
                    intent.setCurrentIndex(imageItemPostion);
                    intent.setTotalPhotoes(mDatasGood.get(commentPostion).parseImgsPathes());

                    startActivity(intent);
                }
            }
        });
        mAdapterGood.setOnPraiseClickListner(new CommentListAdapter.OnPraiseClickListner() {
            @Override
            public void onPraiseClick(View view, int commentPostion) {
                if (!CardSessionManager.getSessionManager().isLogin()) {
                    Intent i = new Intent(CommentListActivity.this, PhoneConfirmActivity.class);
                    startActivity(i);
                } else {
                    if (!LangUtils.isEmpty(mDatasGood)) {
                        final CardComment uc = mDatasGood.get(commentPostion);
                        if(uc!=null ) {
                            if(uc.getCommentID()<0) {
                                ViewUtils.showToast(CommentListActivity.this.getString(R.string.comment_like_fail_tip_0), 1);
                            } else {
                                performLikeOrNot(!uc.isLike(), uc.getCommentID(), new UrlRequest.RequestDelegate() {
                                    @Override
                                    public void requestFinished(UrlRequest request) {
                                        ViewUtils.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                uc.setLikeNum(uc.isLike() ? uc.getLikeNum() - 1 : uc.getLikeNum() + 1);
                                                uc.setLike(!uc.isLike());
                                                updateCommentsGood();
                                            }
                                        });
                                    }

                                    @Override
                                    public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                                        ViewUtils.showToast(CommentListActivity.this.getString(R.string.comment_like_fail_tip_1), 1);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
        mListViewGood.setAdapter(mAdapterGood);

        mAdapterBad = new CommentListAdapter(this);
        mAdapterBad.setOnImageItemClickListener(new CommentListAdapter.OnImageItemClickListener() {
            @Override
            public void onImageItemClick(View view, int commentPostion, int imageItemPostion) {
                if (!LangUtils.isEmpty(mDatasBad)) {
                    PhotoViewPagerActivity.PhotoViewPagerIntent intent = new PhotoViewPagerActivity.PhotoViewPagerIntent(CommentListActivity.this);
                    intent.setCurrentIndex(imageItemPostion);
                    intent.setTotalPhotoes(mDatasBad.get(commentPostion).parseImgsPathes());

                    startActivity(intent);
                }
            }
        });
        mAdapterBad.setOnPraiseClickListner(new CommentListAdapter.OnPraiseClickListner() {
            @Override
            public void onPraiseClick(View view, int commentPostion) {
                if (!CardSessionManager.getSessionManager().isLogin()) {
                    Intent i = new Intent(CommentListActivity.this, PhoneConfirmActivity.class);
                    startActivity(i);
                } else {
                    if (!LangUtils.isEmpty(mDatasBad)) {
                        final CardComment uc = mDatasBad.get(commentPostion);
                        if(uc!=null) {
                            if(uc.getCommentID()<0) {
                                ViewUtils.showToast(CommentListActivity.this.getString(R.string.comment_like_fail_tip_0), 1);
                            } else {
                                performLikeOrNot(!uc.isLike(), uc.getCommentID(), new UrlRequest.RequestDelegate() {
                                    @Override
                                    public void requestFinished(UrlRequest request) {
                                        ViewUtils.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                uc.setLikeNum(uc.isLike() ? uc.getLikeNum() - 1 : uc.getLikeNum() + 1);
                                                uc.setLike(!uc.isLike());
                                                updateCommentsBad();
                                            }
                                        });
                                    }

                                    @Override
                                    public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                                        ViewUtils.showToast(CommentListActivity.this.getString(R.string.comment_like_fail_tip_1), 1);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
        mListViewBad.setAdapter(mAdapterBad);

        // The activity handles refresh and load-more for all three lists, and mFavorType decides
        // which list a callback serves.
        mListViewAll.setXListViewListener(this);
        mListViewGood.setXListViewListener(this);
        mListViewBad.setXListViewListener(this);

        // Load-more starts enabled but is recalculated by updateListViewFooter after every list
        // update.
        mListViewAll.setPullLoadEnable(true);
        mListViewAll.setPullRefreshEnable(true);
        mListViewGood.setPullLoadEnable(true);
        mListViewGood.setPullRefreshEnable(true);
        mListViewBad.setPullLoadEnable(true);
        mListViewBad.setPullRefreshEnable(true);

        // Only position 1 is acted on. It maps to data index 0 (position - 1), the slot where the
        // user's own comment is pinned, and when that item isAuthor it opens the editor with the
        // comment. Unlike the edit button, this path passes no attended courses.
        mListViewAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1 && !LangUtils.isEmpty(mDatasAll)) {
                    CardComment uc = mDatasAll.get(position - 1);
                    if (uc != null && uc.isAuthor()) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("comment_data", uc);
                        bundle.putInt("publish_comment_merchant_id", mCardMerchantID);
                        bundle.putString("publish_comment_merchant_name", mCardMerchantName);
                        JumpCenter.Jump2Activity(CommentListActivity.this, CommentPublishActivity.class, REQUEST_CODE_COMMENT_PUBLISH, bundle);
                    }
                }
            }
        });
        // Same rule for the good tab: only the author's pinned item at data index 0 opens the
        // editor.
        mListViewGood.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1&&!LangUtils.isEmpty(mDatasGood)) {
                    CardComment uc = mDatasGood.get(position - 1);
                    if (uc != null && uc.isAuthor()) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("comment_data", uc);
                        bundle.putInt("publish_comment_merchant_id", mCardMerchantID);
                        bundle.putString("publish_comment_merchant_name",mCardMerchantName);
                        JumpCenter.Jump2Activity(CommentListActivity.this, CommentPublishActivity.class, REQUEST_CODE_COMMENT_PUBLISH, bundle);
                    }
                }
            }
        });
        mListViewBad.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1&&!LangUtils.isEmpty(mDatasBad)) {
                    CardComment uc = mDatasBad.get(position - 1);
                    if (uc != null && uc.isAuthor()) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("comment_data", uc);
                        bundle.putInt("publish_comment_merchant_id", mCardMerchantID);
                        bundle.putString("publish_comment_merchant_name",mCardMerchantName);
                        JumpCenter.Jump2Activity(CommentListActivity.this, CommentPublishActivity.class, REQUEST_CODE_COMMENT_PUBLISH, bundle);
                    }
                }
            }
        });




        // setAlpha needs API 11, hence the version check; older devices swipe without fading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @SuppressLint("NewApi")
                @Override
                public void transformPage(View view, float position) {
                    // Alpha is one minus the distance from the centre. Position 0 gives 1, ±0.5
                    // gives 0.5 and ±1 gives 0, so pages fade as they slide out.
                    float normalizedposition = Math.abs(Math.abs(position) - 1);
                    view.setAlpha(normalizedposition);
                }
            });
        }
    }

    /**
     * Enables load-more on a tab only when the tab has items and fewer than its total. For
     * example, 10 of 25 enables it, while 25 of 25 or an empty list disables it, and an unknown
     * total of -1 always disables it. The pinned own comment counts toward the size.
     */
    private void updateListViewFooter() {
        if(!LangUtils.isEmpty(mDatasAll)&&mDatasAll.size()<mTotalCountAll) {
            mListViewAll.setPullLoadEnable(true);
        } else {
            mListViewAll.setPullLoadEnable(false);
        }

        if(!LangUtils.isEmpty(mDatasGood)&&mDatasGood.size()<mTotalCountGood) {
            mListViewGood.setPullLoadEnable(true);
        } else {
            mListViewGood.setPullLoadEnable(false);
        }

        // The bad total is derived here the same way as in updateTabTitle.
        if(!LangUtils.isEmpty(mDatasBad)&&mDatasBad.size()<(mTotalCountAll-mTotalCountGood)) {
            mListViewBad.setPullLoadEnable(true);
        } else {
            mListViewBad.setPullLoadEnable(false);
        }
    }

    /**
     * Sends a like (1) or unlike (-1) for comment cid; the caller's delegate handles the result.
     */
    private void performLikeOrNot(boolean bLike, int cid, UrlRequest.RequestDelegate rd) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("cid", cid);
        params.put("like", bLike ? 1 : -1);

        UrlRequest r = new UrlRequest("comment/like", params);
        LogUtils.d("#### performLikeOrNot url=%s", r.getUrl());

        r.setDelegate(rd);
        r.start();
    }

    /**
     * Requests one page of a tab's comments. The offset parameter is the page index itself, so the
     * third page is sent as offset 2 with limit 10. On success the page replaces the list when the
     * index is 0 or below and is appended otherwise. Every outcome ends the list's refresh and
     * load-more indicators.
     */
    private void fetchComments(final int favorType, final int pageIndex) {
        if (mCardMerchantID != -1) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("gid", mCardMerchantID);
            params.put("favor", favorType);
            params.put("offset", pageIndex);
            // An unknown favorType sends no limit.
            if (favorType == FAVOR_TYPE_ALL) {
                params.put("limit", PAGE_SIZE_ALL);
            } else if (favorType == FAVOR_TYPE_GOOD) {
                params.put("limit", PAGE_SIZE_GOOD);
            } else if (favorType == FAVOR_TYPE_BAD) {
                params.put("limit", PAGE_SIZE_BAD);
            }

            UrlRequest r = new UrlRequest("comment/list", params);
            LogUtils.d("#### fetchComments url=%s", r.getUrl());

            r.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFinished(UrlRequest request) {
                    JSONArray commentsArray = request.getJsonArrayData();
                    if (commentsArray != null) {
                        List<CardComment> comments = new ArrayList<CardComment>();
                        for (int i = 0; i < commentsArray.size(); i++) {
                            JSONObject j = WebUtils.getJsonObject(commentsArray, i);
                            // Items are converted one by one with none skipped, so the page keeps
                            // the server's order.
                            comments.add(CardComment.fromJson(j));
                        }
                        if (favorType == FAVOR_TYPE_ALL) {
                            // Stored only after a successful response, so a failed load-more asks
                            // for the same page again next time.
                            mPageIndexAll = pageIndex;
                            if (mPageIndexAll <= 0) {
                                mDatasAll.clear();
                            }
                            // Appended directly; updateCommentsAll then re-pins the own comment,
                            // first removing an author item at index 0 so the comment appears only
                            // once at the top.
                            mDatasAll.addAll(comments);

                            updateCommentsAll();
                        } else if (favorType == FAVOR_TYPE_GOOD) {
                            mPageIndexGood = pageIndex;
                            if (mPageIndexGood <= 0) {
                                mDatasGood.clear();
                            }
                            mDatasGood.addAll(comments);

                            updateCommentsGood();
                        } else if (favorType == FAVOR_TYPE_BAD) {
                            mPageIndexBad = pageIndex;
                            if (mPageIndexBad <= 0) {
                                mDatasBad.clear();
                            }
                            mDatasBad.addAll(comments);

                            updateCommentsBad();
                        }
                    } else {
                        // A null array on a finished request is treated as a fetch failure, and
                        // the lists are left as they were.
                        String strTip = "";
                        if (favorType == FAVOR_TYPE_ALL) {
                            strTip = CommentListActivity.this.getString(R.string.comment_tip_total);
                        } else if (favorType == FAVOR_TYPE_GOOD) {
                            strTip = CommentListActivity.this.getString(R.string.comment_tip_good);
                        } else if (favorType == FAVOR_TYPE_BAD) {
                            strTip = CommentListActivity.this.getString(R.string.comment_tip_bad);
                        }
                        ViewUtils.showToast(CommentListActivity.this.getString(R.string.comment_fetch_failed, strTip), 1);
                    }
                    // The indicators are stopped on both branches so the list never stays in a
                    // loading state.
                    ViewUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            if (favorType == FAVOR_TYPE_ALL) {
                                mListViewAll.stopRefresh();
                                mListViewAll.stopLoadMore();
                            } else if (favorType == FAVOR_TYPE_GOOD) {
                                mListViewGood.stopRefresh();
                                mListViewGood.stopLoadMore();
                            } else if (favorType == FAVOR_TYPE_BAD) {
                                mListViewBad.stopRefresh();
                                mListViewBad.stopLoadMore();
                            }
                        }
                    });
                }

                @Override
                public void requestFailed(UrlRequest request, int statusCode, final String errorString) {

                    ViewUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            // The failure toast only appears when the request gave an error text;
                            // the indicators stop either way.
                            if (LangUtils.isNotEmpty(errorString)) {
                                String strTip = "";
                                if (favorType == FAVOR_TYPE_ALL) {
                                    strTip = CommentListActivity.this.getString(R.string.comment_tip_total);
                                } else if (favorType == FAVOR_TYPE_GOOD) {
                                    strTip = CommentListActivity.this.getString(R.string.comment_tip_good);
                                } else if (favorType == FAVOR_TYPE_BAD) {
                                    strTip = CommentListActivity.this.getString(R.string.comment_tip_bad);
                                }
                                ViewUtils.showToast(CommentListActivity.this.getString(R.string.comment_fetch_failed, strTip), 1);
                            }

                            if (favorType == FAVOR_TYPE_ALL) {
                                mListViewAll.stopRefresh();
                                mListViewAll.stopLoadMore();
                            } else if (favorType == FAVOR_TYPE_GOOD) {
                                mListViewGood.stopRefresh();
                                mListViewGood.stopLoadMore();
                            } else if (favorType == FAVOR_TYPE_BAD) {
                                mListViewBad.stopRefresh();
                                mListViewBad.stopLoadMore();
                            }
                        }
                    });
                }
            });
            r.start();
        }
    }

    /**
     * Pins the user's comment at the top of the all tab. An author item already at index 0 is
     * replaced, and an empty list simply receives the comment. When there is no own comment, any
     * author item at index 0 is removed, for example after a deletion. Only index 0 is checked for
     * an author item, and the list is then handed to the adapter and load-more is recomputed.
     */
    private void updateCommentsAll() {
        ViewUtils.post(new Runnable() {
            @Override
            public void run() {
                if (mCommentByMe != null) {
                    if (mDatasAll == null) {
                        mDatasAll = new ArrayList<CardComment>();
                    }
                    if (mDatasAll.size() <= 0) {
                        mDatasAll.add(mCommentByMe);
                    } else {
                        if (mDatasAll.get(0).isAuthor()) {
                            mDatasAll.remove(0);
                        }
                        mDatasAll.add(0, mCommentByMe);
                    }
                } else {
                    if (mDatasAll != null && mDatasAll.size() > 0 && mDatasAll.get(0).isAuthor()) {
                        mDatasAll.remove(0);
                    }
                }
                mAdapterAll.setList(mDatasAll);
                updateListViewFooter();
            }
        });
    }

    /**
     * Same pinning for the good tab, but the own comment is only inserted when its rating is 3 or
     * more. An author item at index 0 is removed either way, so a comment re-rated from 4 to 2
     * leaves this tab.
     */
    private void updateCommentsGood() {
        ViewUtils.post(new Runnable() {
            @Override
            public void run() {
                if (mCommentByMe != null ) {
                    if (mDatasGood == null) {
                        mDatasGood = new ArrayList<CardComment>();
                    }
                    if (mDatasGood.size() <= 0) {
                        if (mCommentByMe.getRating() >= 3) {
                            mDatasGood.add(mCommentByMe);
                        }
                    } else {
                        if (mDatasGood.get(0).isAuthor()) {
                            mDatasGood.remove(0);
                        }
                        if (mCommentByMe.getRating() >= 3) {
                            mDatasGood.add(0, mCommentByMe);
                        }
                    }
                } else {
                    if (mDatasGood != null && mDatasGood.size() > 0 && mDatasGood.get(0).isAuthor()) {
                        mDatasGood.remove(0);
                    }
                }
                mAdapterGood.setList(mDatasGood);
                updateListViewFooter();
            }
        });
    }

    /**
     * Mirror of the good tab for ratings below 3: a rating of 3 goes to good and a rating of 2
     * goes to bad.
     */
    private void updateCommentsBad() {
        ViewUtils.post(new Runnable() {
            @Override
            public void run() {
                if (mCommentByMe != null) {
                    if (mDatasBad == null) {
                        mDatasBad = new ArrayList<CardComment>();
                    }
                    if (mDatasBad.size() <= 0) {
                        if (mCommentByMe.getRating() < 3) {
                            mDatasBad.add(mCommentByMe);
                        }
                    } else {
                        if (mDatasBad.get(0).isAuthor()) {
                            mDatasBad.remove(0);
                        }
                        if (mCommentByMe.getRating() < 3) {
                            mDatasBad.add(0, mCommentByMe);
                        }
                    }
                } else {
                    if (mDatasBad != null && mDatasBad.size() > 0 && mDatasBad.get(0).isAuthor()) {
                        mDatasBad.remove(0);
                    }
                }
                mAdapterBad.setList(mDatasBad);
                updateListViewFooter();
            }
        });
    }

    /**
     * Keeps the tab bar and sliding indicator in step with the pager, and starts a refresh of the
     * list on each selected page. lp is read from animationView once, when the listener is
     * created, and reused for every scroll update.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Width of one tab; the indicator moves by this much per page.
         */
        int offset = SysUtils.WIDTH / 3;
        int start = 0;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) animationView.getLayoutParams();

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageSelected(int position) {
            // Selecting a page also sets mFavorType, which tells onRefresh and onLoadMore which
            // tab to load, and reloads that tab from page 0 each time it is shown.
            tabButton.setTextColorWithIndex(getResources().getColor(R.color.papaya_primary_color), position);
            if (position == 0) {
                mFavorType = FAVOR_TYPE_ALL;
                mListViewAll.startRefresh();
            } else if (position == 1) {
                mFavorType = FAVOR_TYPE_GOOD;
                mListViewGood.startRefresh();
            } else if (position == 2) {
                mFavorType = FAVOR_TYPE_BAD;
                mListViewBad.startRefresh();
            }
        }

        /**
         * Moves the indicator to leftMargin = start + offset × positionOffset. On a
         * 1080-pixel-wide screen offset is 360, so halfway from page 0 to 1 gives 0 + 180, and
         * halfway from page 1 to 2 gives 360 + 180 = 540.
         */
        @Override
        public void onPageScrolled(int postion, float positionOffset,
                                   int positionOffsetPixels) {

            //从第0页滑到1，2;其实从positionOffset的0到1，我把它当做xPathce动画的0到1来处理
            //这样可以使动画滑动很平滑
            if ((mViewPager.getCurrentItem() == 0 && postion == 0)
                    || mViewPager.getCurrentItem() == 1 && postion == 0) {
                // postion 0 means the swipe is between pages 0 and 1, so the indicator starts at
                // the left edge.
                start = 0;
                lp.leftMargin = (int) (start + offset * positionOffset);
                animationView.setLayoutParams(lp);

            } else if ((mViewPager.getCurrentItem() == TAB_NUMBER - 1 && postion == 1)
                    || mViewPager.getCurrentItem() == 1 && postion == 1) {
                // postion 1 means the swipe is between pages 1 and 2, so the indicator starts one
                // tab width in.
                start = SysUtils.WIDTH / 3;
                lp.leftMargin = (int) (start + offset * positionOffset);
                animationView.setLayoutParams(lp);
            }

        }

    }

    /**
     * Pull-to-refresh reloads page 0 of the current tab, which replaces its list.
     */
    @Override
    public void onRefresh() {
        fetchComments(mFavorType, 0);
    }

    /**
     * Loads the page after the last one stored for the current tab.
     */
    @Override
    public void onLoadMore() {
        if (mFavorType == FAVOR_TYPE_ALL) {
            fetchComments(mFavorType, mPageIndexAll + 1);
        } else if (mFavorType == FAVOR_TYPE_GOOD) {
            fetchComments(mFavorType, mPageIndexGood + 1);
        } else if (mFavorType == FAVOR_TYPE_BAD) {
            fetchComments(mFavorType, mPageIndexBad + 1);
        }
    }

    /**
     * Shown when the user has no attended courses. The positive button opens the merchant screen
     * in booking mode, with the merchant id passed as a long; the negative button just closes the
     * dialog.
     */
    private void showHasNotAttendedDialog() {
        CustomDialog.Builder b = new CustomDialog.Builder(CommentListActivity.this)
                .setPositiveButton(R.string.comment_to_book, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle b = new Bundle();
                        b.putBoolean("go_to_book", true);
                        b.putLong("single_card_merchant_id", mCardMerchantID);
                        JumpCenter.Jump2Activity(CommentListActivity.this, MerchantActivity.class, -1, b);
                    }
                }).
                        setNegativeButton(R.string.comment_next_time, null);
        CustomDialog d = b.create();
        d.setMessage(CommentListActivity.this.getString(R.string.comment_add_confict));
        d.show();
    }

    /**
     * Routes clicks from the tab bar, the three retry tips and the inherited title buttons. The
     * title check runs after the others rather than as an else branch.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(tabButton)) {
            // whichIsClick gives the tapped button index, which matches the page index 0–2.
            int index = tabButton.whichIsClick();
            mViewPager.setCurrentItem(index, true);


        } else if(v.equals(mTextViewAll) || v.equals(mTextViewBad) || v.equals(mTextViewGood)) {
            // 点击后如果上传成功，则自动刷新
            mTextViewAll.setVisibility(View.GONE);
            mTextViewGood.setVisibility(View.GONE);
            mTextViewBad.setVisibility(View.GONE);

            // Sends the current own comment again. The tips are hidden first and reappear through
            // onPostState if the upload fails again.
            CardCommentPostManager.getInstance().postComment(mCommentByMe);
        }

        if (v == mRightBtn || v == mRightText) {
            onRightClick(v);
        }
    }

    /**
     * Handles the publish screen's result. A delete lowers the counts and drops the own comment
     * from every tab. An edit or a new comment adjusts the counts, becomes mCommentByMe, is pinned
     * into the lists and is uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_COMMENT_PUBLISH && data != null) {
            // 删除评论成功
            boolean bDeleteComment = data.getBooleanExtra("comment_delete_success", false);
            if (bDeleteComment) {
                // The good count is only lowered when the deleted comment was good; the bad count
                // follows from the smaller total.
                boolean bIsGood = data.getBooleanExtra("comment_good_before_delete_success", false);
                if (bIsGood && mTotalCountGood > 0) {
                    mTotalCountGood--;
                }
                if (mTotalCountAll > 0) {
                    mTotalCountAll--;
                }
                updateTabTitle();
                if (mCommentByMe != null) {
                    mCommentByMe = null;
                }
                updateCommentsAll();
                updateCommentsBad();
                updateCommentsGood();
            } else {
                CardComment uc = (CardComment) data.getSerializableExtra("comment_data");
                // 修改评论成功
                if (uc != null) {
                    if (mCommentByMe != null) {
                        // 之前是差评，现在是好评
                        if (uc.getRating() >= 3) {
                            // Bad to good: total 20 and good 15 (bad 5) become good 16 and bad 4,
                            // and the pager jumps to the good tab. Both tabs are updated so the
                            // comment moves from one to the other.
                            if (mCommentByMe.getRating() < 3) {
                                mTotalCountGood++;
                                updateTabTitle();
                                mCommentByMe = uc;
                                updateCommentsGood();
                                updateCommentsBad();

                                mViewPager.setCurrentItem(1);
                            }
                        }

                        // 之前是好评，现在是差评
                        else {
                            // Good to bad lowers the good count, which raises the derived bad
                            // count by one, and the pager jumps to the bad tab.
                            if (mCommentByMe.getRating() >= 3) {
                                if (mTotalCountGood > 0) {
                                    mTotalCountGood--;
                                }
                                updateTabTitle();
                                mCommentByMe = uc;
                                updateCommentsBad();
                                updateCommentsGood();

                                mViewPager.setCurrentItem(2);
                            }
                        }
                    } else {
                        // 之前没有发表过评论，且已登录
                        if (bLoginWhenEnter) {
                            // A new comment adds one to the total and, if rated 3 or more, one to
                            // good. When the user logged in only after opening the screen, the
                            // counts are left alone.
                            mTotalCountAll++;
                            if (uc.getRating() >= 3) {
                                mTotalCountGood++;
                            }

                            updateTabTitle();
                        }
                    }

                    // Set for every edit, including one whose rating stays on the same side of 3,
                    // where the earlier branches did nothing.
                    mCommentByMe = uc;
                    // 需要把这条评论上传到服务器
                    bSyncSuccess = false;
                    updateCommentsAll();
                    // Only the all tab and the current tab are rebuilt here; the other tab was
                    // already updated above when the rating changed side.
                    if (mFavorType == FAVOR_TYPE_GOOD) {
                        updateCommentsGood();
                    } else if (mFavorType == FAVOR_TYPE_BAD) {
                        updateCommentsBad();
                    }

                    // 上传评论信息
                    CardCommentPostManager.getInstance().postComment(mCommentByMe);
                }
            }
        }
    }

    /**
     * Upload result from CardCommentPostManager. Success hides the retry tips and refreshes the
     * all tab, switching to it first when another tab is showing; selecting the page starts its
     * refresh. Failure switches to the all tab and shows the retry tip there and on the tab that
     * matches the comment's rating.
     */
    @Override
    public void onPostState(final CardComment cardComment, final boolean bSuccess) {
        ViewUtils.post(new Runnable() {
            @Override
            public void run() {
                // Results for a different merchant's comment, or arriving when this screen has no
                // own comment, are ignored.
                if(cardComment!=null && mCommentByMe!=null
                        && cardComment.getMerchantID() == mCommentByMe.getMerchantID()) {
                    bSyncSuccess = bSuccess;
                    if(bSuccess) {
                         if (mFavorType == FAVOR_TYPE_ALL) {
                            mListViewAll.startRefresh();
                        } else {
                            mViewPager.setCurrentItem(0);
                        }

                        mTextViewAll.setVisibility(View.GONE);
                        mTextViewGood.setVisibility(View.GONE);
                        mTextViewBad.setVisibility(View.GONE);
                    } else {
                        mViewPager.setCurrentItem(0);

                        mTextViewAll.setVisibility(View.VISIBLE);
                        if(cardComment.getRating()>=3) {
                            mTextViewGood.setVisibility(View.VISIBLE);
                        } else {
                            mTextViewBad.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }
}
