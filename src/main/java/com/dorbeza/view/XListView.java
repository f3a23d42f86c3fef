/*
 * Adds a height-changing refresh header and a tappable load-more footer to a ListView and turns
 * drags and scroll stops into requests to an IXListViewListener. onTouchEvent grows the header
 * while the list sits at its top, and on release either starts a refresh through startRefresh or
 * collapses it; onScrollStateChanged starts loading more when a scroll settles with the footer in
 * view. mPullRefreshing and mPullLoading mark a request under way until stopRefresh or
 * stopLoadMore clears them, and startLoadMore does nothing while either is set. The list stays its
 * own scroll listener and passes both scroll callbacks on to any listener set through
 * setOnScrollListener.
 */
package com.dorbeza.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbeza.xx.R;

import java.util.Date;

/**
 * A ListView with pull-to-refresh and load-more. Pulling the list down past the header's height
 * and releasing calls {@link IXListViewListener#onRefresh()}; scrolling to the end (or tapping the
 * footer) calls {@link IXListViewListener#onLoadMore()} while load-more is enabled. The owner ends
 * each with {@link #stopRefresh()} / {@link #stopLoadMore()}.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /** Receives the refresh and load-more requests. */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Drag damping: the header grows by the finger's movement divided by this, so a 90 px drag
     * adds 50 px.
     */
    private static final float OFFSET_RADIO = 1.8f;

    private IXListViewListener mListener;
    private OnScrollListener mScrollListener;

    private LinearLayout mHeaderView;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    /**
     * The 60 dp height a pull must pass to trigger a refresh, and the height a refresh holds; at
     * density 2 it is 120 px.
     */
    private int mHeaderHeight;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing = false;

    private LinearLayout mFooterView;
    private TextView mFooterHint;
    private boolean mEnablePullLoad = false;
    private boolean mPullLoading = false;

    /**
     * Raw Y of the last touch event, or -1 when no gesture is being followed.
     */
    private float mLastY = -1;
    /**
     * Set once a scroll begins, so only an idle state that ends a scroll checks for load-more.
     */
    private boolean mUserScrolled = false;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Registered through super because this class's setOnScrollListener only stores an outside
        // listener.
        super.setOnScrollListener(this);
        float density = getResources().getDisplayMetrics().density;
        mHeaderHeight = (int) (60 * density);

        mHeaderView = new LinearLayout(context);
        mHeaderView.setOrientation(LinearLayout.VERTICAL);
        mHeaderView.setGravity(Gravity.CENTER);
        mHeaderHint = new TextView(context);
        mHeaderHint.setId(R.id.x_xlistview_header_hint);
        mHeaderHint.setText(R.string.x_xlistview_header_hint_normal);
        mHeaderHint.setGravity(Gravity.CENTER);
        mHeaderTime = new TextView(context);
        mHeaderTime.setGravity(Gravity.CENTER);
        mHeaderTime.setTextSize(12);
        mHeaderTime.setVisibility(View.GONE);
        mHeaderView.addView(mHeaderHint);
        mHeaderView.addView(mHeaderTime);
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        // Needs the AbsListView.LayoutParams set just above, which setHeaderVisibleHeight casts
        // to.
        setHeaderVisibleHeight(0);
        // Added first and not selectable, so it stays above every header added later through
        // addHeader and is not a clickable item.
        addHeaderView(mHeaderView, null, false);

        mFooterView = new LinearLayout(context);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterHint = new TextView(context);
        mFooterHint.setId(R.id.x_xlistview_footer_hint);
        mFooterHint.setText(R.string.x_xlistview_footer_hint_normal);
        mFooterHint.setGravity(Gravity.CENTER);
        int pad = (int) (12 * density);
        mFooterHint.setPadding(0, pad, 0, pad);
        // Tapping the footer asks for more the same way a scroll to the end does, subject to the
        // same checks in startLoadMore.
        mFooterHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        mFooterView.addView(mFooterHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // The footer row stays in the list with its hint hidden until setPullLoadEnable(true)
        // shows it.
        mFooterHint.setVisibility(View.GONE);
        addFooterView(mFooterView, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    /**
     * Stores the caller's listener instead of replacing this list as the scroll listener, so
     * load-more detection keeps working.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
    }

    /** Adds a header below the pull-to-refresh header. */
    public void addHeader(View view) {
        addHeaderView(view);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // A refresh under way keeps its header open until stopRefresh.
        if (!enable && !mPullRefreshing) {
            setHeaderVisibleHeight(0);
        }
    }

    /** Shows the load-more footer, or hides it and stops loading more. */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Disabling also drops an unfinished load, so a later enable shows the normal footer text.
        if (!enable) {
            mPullLoading = false;
            mFooterHint.setVisibility(View.GONE);
        } else {
            mFooterHint.setVisibility(View.VISIBLE);
            mFooterHint.setText(mPullLoading ? R.string.x_xlistview_footer_hint_loading
                    : R.string.x_xlistview_footer_hint_normal);
        }
    }

    /** Shows the refreshing header and asks the listener to refresh. */
    public void startRefresh() {
        mPullRefreshing = true;
        mHeaderHint.setText(R.string.x_xlistview_header_hint_loading);
        setHeaderVisibleHeight(mHeaderHeight);
        // Scrolls to the top so the opened header is in view.
        setSelection(0);
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    public void stopRefresh() {
        // The last-refresh time is updated only when a refresh was under way; the header closes
        // either way.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            mHeaderTime.setText(getContext().getString(R.string.x_xlistview_header_last_time,
                    DateFormat.format("HH:mm", new Date())));
            mHeaderTime.setVisibility(View.VISIBLE);
        }
        mHeaderHint.setText(R.string.x_xlistview_header_hint_normal);
        setHeaderVisibleHeight(0);
    }

    public void stopLoadMore() {
        mPullLoading = false;
        mFooterHint.setText(R.string.x_xlistview_footer_hint_normal);
    }

    private void startLoadMore() {
        // One request at a time, and never while a refresh is under way.
        if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
            return;
        }
        mPullLoading = true;
        mFooterHint.setText(R.string.x_xlistview_footer_hint_loading);
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private void setHeaderVisibleHeight(int height) {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHeaderView.getLayoutParams();
        // A height of 0 would mean "unspecified" to some layouts, so 1 px stands for hidden.
        lp.height = Math.max(height, 1);
        mHeaderView.setLayoutParams(lp);
        // The hint hides at height 0, leaving the 1 px row empty; the time text keeps its own
        // visibility.
        mHeaderHint.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
    }

    private int getHeaderVisibleHeight() {
        // Reads the stored layout height, so a hidden header reports 1, not 0.
        return mHeaderView.getLayoutParams().height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // -1 means no gesture is tracked yet, so the first event starts from its own position and
        // gives a zero delta.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        // getAction is not masked, so a second finger's pointer actions fall to the default branch
        // like an up or cancel.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header follows the drag only while the first row is showing and either the
                // header is already open past 1 px or the finger moves down; an upward drag on a
                // closed header scrolls the list as usual.
                if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
                        && (getHeaderVisibleHeight() > 1 || deltaY > 0)) {
                    // Example at density 2: a header at 1 px and a 90 px downward move give 1 + 50
                    // = 51 px; moving up shrinks it, and a negative result is clamped to 0, which
                    // is stored as 1 px.
                    int height = (int) (getHeaderVisibleHeight() + deltaY / OFFSET_RADIO);
                    setHeaderVisibleHeight(Math.max(height, 0));
                    // The ready hint shows once the header passes mHeaderHeight, the same test the
                    // release branch uses to start a refresh.
                    mHeaderHint.setText(height > mHeaderHeight
                            ? R.string.x_xlistview_header_hint_ready
                            : R.string.x_xlistview_header_hint_normal);
                    // Keeps the list pinned at its top while the header changes height.
                    setSelection(0);
                }
                break;
            default:
                // Ends tracking so the next gesture starts fresh.
                mLastY = -1;
                if (!mPullRefreshing && getFirstVisiblePosition() == 0) {
                    // A header pulled past mHeaderHeight starts a refresh, which sets it to
                    // exactly mHeaderHeight; a shorter pull closes it.
                    if (mEnablePullRefresh && getHeaderVisibleHeight() > mHeaderHeight) {
                        startRefresh();
                    } else {
                        setHeaderVisibleHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any moving state marks a user scroll; the check below runs once, at the idle state that
        // ends it.
        if (scrollState != SCROLL_STATE_IDLE) {
            mUserScrolled = true;
        } else if (mUserScrolled) {
            mUserScrolled = false;
            // getCount includes the refresh header and the footer, so the last position is the
            // footer row and load-more starts when it is in view.
            if (getLastVisiblePosition() >= getCount() - 1) {
                startLoadMore();
            }
        }
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
