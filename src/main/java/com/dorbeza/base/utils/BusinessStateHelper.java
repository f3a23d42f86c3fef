/*
 * Swaps a list for a status panel while the list loads, has no rows or fails on the network. Every
 * setter stores its value and then calls refresh, which redraws the panel for the current state,
 * so options may be set before or after setState and in any order. The panel is built lazily by
 * ensureLayout and inserted into the list's parent right after the list, using a copy of the
 * list's layout params unless setLayoutParam gave others. Once built, the panel is reused: refresh
 * only changes its children's visibility, texts and listeners.
 */
package com.dorbeza.base.utils;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;

/**
 * Shows a list's loading, no-data and network-error states in a panel put in the list's place.
 * LOADING shows a spinner, NO_DATA an optional image, a message and a button where a no-data listener is set,
 * NET_ERROR a message and a retry button; SUCCESS and FINISHED hide the panel and show the list.
 * The panel is added to the list's parent the first time a state needs it.
 */
public class BusinessStateHelper {

    public enum BusinessState {
        LOADING, SUCCESS, NET_ERROR, NO_DATA, FINISHED
    }

    private static final String NET_ERROR_MESSAGE = "网络不给力，请检查网络后重试";
    private static final String RETRY_TEXT = "点击重试";
    private static final String DEFAULT_NO_DATA_MESSAGE = "暂无数据";

    private final Activity mActivity;
    private final View mListView;

    private LinearLayout mStateLayout;
    private ProgressBar mProgressBar;
    private ImageView mImageView;
    private TextView mMessageView;
    private Button mButton;

    private ViewGroup.LayoutParams mLayoutParams;
    /**
     * Starts at SUCCESS, so nothing is built or hidden until a state other than SUCCESS or
     * FINISHED is set.
     */
    private BusinessState mState = BusinessState.SUCCESS;

    private String mNoDataMessage = DEFAULT_NO_DATA_MESSAGE;
    /**
     * 0 or less means the default of 15 sp used in refresh.
     */
    private int mNoDataTextSizeSp = 0;
    /**
     * 0 means no image.
     */
    private int mNoDataImageResId = 0;
    private boolean mHideNoDataImage = false;
    /**
     * Defaults to the retry text, so setting only a no-data listener already shows a button.
     */
    private String mNoDataButtonText = RETRY_TEXT;
    /**
     * 0 keeps the panel transparent in the no-data state.
     */
    private int mNoDataBackgroundColorResId = 0;
    private View.OnClickListener mNetErrorRetryListener;
    private View.OnClickListener mNoDataRetryListener;

    private BusinessStateHelper(Activity activity, View listView) {
        mActivity = activity;
        mListView = listView;
    }

    /** A helper for the list, which must already be (or later be) in a layout. */
    public static BusinessStateHelper build(Activity activity, View listView) {
        // Only stores the two views; nothing touches the view tree until a state needs the panel.
        return new BusinessStateHelper(activity, listView);
    }

    public void setNetErrorRetryListener(View.OnClickListener listener) {
        mNetErrorRetryListener = listener;
        refresh();
    }

    public void setNoDataRetryListener(View.OnClickListener listener) {
        mNoDataRetryListener = listener;
        refresh();
    }

    public void setNoDataMessage(String message) {
        mNoDataMessage = message;
        refresh();
    }

    /** The no-data message at the given text size in sp. */
    public void setNoDataMessage(String message, int textSizeSp) {
        mNoDataMessage = message;
        mNoDataTextSizeSp = textSizeSp;
        refresh();
    }

    public void setNoDataImage(int resId) {
        mNoDataImageResId = resId;
        // Choosing an image undoes an earlier setHideNodataImage.
        mHideNoDataImage = false;
        refresh();
    }

    /** The no-data state shows no image. */
    public void setHideNodataImage() {
        mHideNoDataImage = true;
        refresh();
    }

    /** The button text in the no-data state; null or "" shows no button. */
    public void setNoDataButtonText(String text) {
        mNoDataButtonText = text;
        refresh();
    }

    /** Background colour resource of the no-data panel. */
    public void setNoDataViewBackgroundColor(int colorResId) {
        mNoDataBackgroundColorResId = colorResId;
        refresh();
    }

    /** Layout params the panel is added to the list's parent with (by default a copy of the list's). */
    public void setLayoutParam(ViewGroup.LayoutParams params) {
        // Before the panel exists, the params wait for ensureLayout; afterwards they go straight
        // to the panel. Unlike the other setters this does not call refresh, and a null given
        // after the panel exists leaves its current params in place.
        mLayoutParams = params;
        if (mStateLayout != null && params != null) {
            mStateLayout.setLayoutParams(params);
        }
    }

    public void setState(BusinessState state) {
        // A null state counts as SUCCESS.
        mState = state == null ? BusinessState.SUCCESS : state;
        refresh();
    }

    private void refresh() {
        // Success and finished never build the panel; they only hide one already built and show
        // the list again.
        if (mState == BusinessState.SUCCESS || mState == BusinessState.FINISHED) {
            if (mStateLayout != null) {
                mStateLayout.setVisibility(View.GONE);
            }
            if (mListView != null) {
                mListView.setVisibility(View.VISIBLE);
            }
            return;
        }
        // While the list has no parent nothing is shown, but mState and the options stay stored,
        // so the next setter or setState tries again.
        if (!ensureLayout()) {
            return;
        }
        // Background and panel click listener are reset on every refresh, so a retry listener or
        // colour from NET_ERROR or NO_DATA does not carry over into another state.
        mStateLayout.setBackgroundColor(Color.TRANSPARENT);
        mStateLayout.setOnClickListener(null);
        // A clickable panel takes taps itself, so in LOADING and NO_DATA touches on the panel do
        // not reach views beneath it.
        mStateLayout.setClickable(true);
        switch (mState) {
            case LOADING:
                mProgressBar.setVisibility(View.VISIBLE);
                mImageView.setVisibility(View.GONE);
                mMessageView.setVisibility(View.GONE);
                mButton.setVisibility(View.GONE);
                break;
            case NET_ERROR:
                mProgressBar.setVisibility(View.GONE);
                mImageView.setVisibility(View.GONE);
                mMessageView.setVisibility(View.VISIBLE);
                mMessageView.setText(NET_ERROR_MESSAGE);
                mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                mButton.setVisibility(View.VISIBLE);
                mButton.setText(RETRY_TEXT);
                mButton.setOnClickListener(mNetErrorRetryListener);
                // In NET_ERROR a tap anywhere on the panel retries, not just a tap on the button.
                mStateLayout.setOnClickListener(mNetErrorRetryListener);
                break;
            case NO_DATA:
            default:
                mProgressBar.setVisibility(View.GONE);
                // The image shows only when it is not hidden and a resource was given:
                // setNoDataImage(x) then setHideNodataImage() gives no image, and a later
                // setNoDataImage(y) shows y again.
                if (!mHideNoDataImage && mNoDataImageResId != 0) {
                    mImageView.setVisibility(View.VISIBLE);
                    try {
                        mImageView.setImageResource(mNoDataImageResId);
                    } catch (RuntimeException e) {
                        mImageView.setVisibility(View.GONE);
                    }
                } else {
                    mImageView.setVisibility(View.GONE);
                }
                // An empty message hides the text line; the text is still set, so the view never
                // keeps the network-error text.
                mMessageView.setVisibility(LangUtils.isEmpty(mNoDataMessage) ? View.GONE : View.VISIBLE);
                mMessageView.setText(mNoDataMessage);
                // The one-argument setNoDataMessage, or a size of 0, gives 15 sp;
                // setNoDataMessage(msg, 18) gives 18 sp.
                mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mNoDataTextSizeSp > 0 ? mNoDataTextSizeSp : 15);
                // The button needs both a non-empty text and a no-data listener. Without a
                // listener it stays hidden even with the default text, and its listener is set to
                // null so a retry listener from NET_ERROR cannot fire here.
                boolean hasButton = LangUtils.isNotEmpty(mNoDataButtonText) && mNoDataRetryListener != null;
                mButton.setVisibility(hasButton ? View.VISIBLE : View.GONE);
                mButton.setText(hasButton ? mNoDataButtonText : "");
                mButton.setOnClickListener(hasButton ? mNoDataRetryListener : null);
                if (mNoDataBackgroundColorResId != 0) {
                    try {
                        // The resource id is resolved to a colour through the activity's
                        // resources; a failed lookup is caught below.
                        mStateLayout.setBackgroundColor(mActivity.getResources().getColor(mNoDataBackgroundColorResId));
                    } catch (RuntimeException ignored) {
                        // An unknown colour resource keeps the transparent background.
                    }
                }
                break;
        }
        mStateLayout.setVisibility(View.VISIBLE);
        if (mListView != null) {
            // In a LinearLayout the panel takes the list's place; elsewhere it lies over it.
            boolean linear = mStateLayout.getParent() instanceof LinearLayout;
            // In a LinearLayout, GONE frees the list's space so the panel, placed right after it,
            // moves into that slot. Elsewhere INVISIBLE keeps the list's bounds, so siblings
            // positioned relative to the list stay put, and the panel, added later, draws on top.
            mListView.setVisibility(linear ? View.GONE : View.INVISIBLE);
        }
    }

    /** Builds the panel and adds it next to the list; false when the list has no parent yet. */
    private boolean ensureLayout() {
        // Built once; later calls reuse the panel even if the list has since moved.
        if (mStateLayout != null) {
            return true;
        }
        // Needs the activity to create the views and the list already attached to a ViewGroup.
        if (mActivity == null || mListView == null || !(mListView.getParent() instanceof ViewGroup)) {
            return false;
        }
        ViewGroup parent = (ViewGroup) mListView.getParent();

        // A vertical, centred stack in fixed order: spinner, image, message, button; refresh only
        // toggles which of them are visible.
        mStateLayout = new LinearLayout(mActivity);
        mStateLayout.setOrientation(LinearLayout.VERTICAL);
        mStateLayout.setGravity(Gravity.CENTER);

        mProgressBar = new ProgressBar(mActivity);
        mStateLayout.addView(mProgressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mImageView = new ImageView(mActivity);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This margin spaces the image from the message, and the button gets the same space above
        // it.
        imageParams.bottomMargin = ViewUtils.rp(15);
        mStateLayout.addView(mImageView, imageParams);

        mMessageView = new TextView(mActivity);
        mMessageView.setGravity(Gravity.CENTER);
        mMessageView.setTextColor(0xFF999999);
        mStateLayout.addView(mMessageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mButton = new Button(mActivity);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = ViewUtils.rp(15);
        mStateLayout.addView(mButton, buttonParams);

        // A copy keeps panel and list from sharing one params object, so later changes to one do
        // not move the other.
        ViewGroup.LayoutParams params = mLayoutParams != null ? mLayoutParams : copyParams(mListView.getLayoutParams());
        // Index plus one puts the panel directly after the list, in the same slot of a
        // LinearLayout and drawn above the list in other parents.
        parent.addView(mStateLayout, parent.indexOfChild(mListView) + 1, params);
        return true;
    }

    private static ViewGroup.LayoutParams copyParams(ViewGroup.LayoutParams lp) {
        // The subtypes are checked before MarginLayoutParams because all three extend it. Copying
        // through the concrete type keeps rules such as RelativeLayout anchors, gravity or weight;
        // a list set below a header gets a panel below the same header.
        if (lp instanceof RelativeLayout.LayoutParams) {
            return new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) lp);
        }
        if (lp instanceof FrameLayout.LayoutParams) {
            return new FrameLayout.LayoutParams((FrameLayout.LayoutParams) lp);
        }
        if (lp instanceof LinearLayout.LayoutParams) {
            return new LinearLayout.LayoutParams((LinearLayout.LayoutParams) lp);
        }
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) lp);
        }
        if (lp != null) {
            return new ViewGroup.LayoutParams(lp);
        }
        // A list without params gives a panel that fills the parent in both directions.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
