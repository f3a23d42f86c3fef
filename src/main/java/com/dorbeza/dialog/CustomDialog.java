/*
 * Inflates one app-styled layout and shows it as the whole content of an AlertDialog, so the
 * title, message, image, custom view, buttons and close icon are set on its own views rather than
 * on AlertDialog's built-in ones. Builder collects the settings, and create applies them in one
 * pass. A button or the close icon is shown only when its text or style was given. Every click on
 * a button dismisses the dialog before calling its listener. A payment-selection adapter can be
 * attached, and callers then read the chosen row through getSelectedPosition.
 */
package com.dorbeza.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeza.xx.R;

/**
 * 应用样式的对话框（R.layout.dialog_custom）：可选的关闭按钮、标题图片、标题、消息、
 * 自定义视图和左右两个按钮，用 {@link Builder} 创建。
 * 点击按钮时先关闭对话框，再以 BUTTON_POSITIVE / BUTTON_NEGATIVE / BUTTON_NEUTRAL（关闭按钮）
 * 回调监听器。选择支付方式的对话框用 getSelectedPosition() 取得所选的一项。
 */
public class CustomDialog extends AlertDialog {

    private final View mRootView;
    private final ImageView mTitleImage;
    private final TextView mTitleText;
    private final TextView mMessageText;
    private final FrameLayout mContentLayout;
    private final View mButtonLine;
    private final View mButtonLayout;
    private final TextView mPositiveButton;
    private final TextView mNegativeButton;
    private final ImageView mCloseButton;

    private PaySelectAdapter mSelectAdapter;

    public CustomDialog(Context context) {
        super(context);
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null, false);
        mTitleImage = (ImageView) mRootView.findViewById(R.id.dialog_title_img);
        mTitleText = (TextView) mRootView.findViewById(R.id.dialog_title);
        mMessageText = (TextView) mRootView.findViewById(R.id.dialog_message);
        mContentLayout = (FrameLayout) mRootView.findViewById(R.id.dialog_content);
        mButtonLine = mRootView.findViewById(R.id.dialog_button_line);
        mButtonLayout = mRootView.findViewById(R.id.dialog_buttons);
        mPositiveButton = (TextView) mRootView.findViewById(R.id.dialog_positive);
        mNegativeButton = (TextView) mRootView.findViewById(R.id.dialog_negative);
        mCloseButton = (ImageView) mRootView.findViewById(R.id.dialog_close);
        // Zero spacing on all four sides, so the inflated layout fills the dialog without
        // AlertDialog's padding around a custom view.
        setView(mRootView, 0, 0, 0, 0);
    }

    @Override
    public void setTitle(CharSequence title) {
        // 标题画在自己的布局里，不交给 AlertDialog
        mTitleText.setText(title);
        // Null and empty both hide the title, so a dialog built without one leaves no blank row.
        mTitleText.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setMessage(CharSequence message) {
        mMessageText.setText(message);
        mMessageText.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * 标题上方的图片，-1 或 0 不显示
     */
    public void setTitleImage(int resId) {
        // Builder's default of -1 lands here, so a dialog without setTitleImg hides the image. 0
        // is handled too, since 0 is never a valid resource id.
        if (resId == -1 || resId == 0) {
            mTitleImage.setVisibility(View.GONE);
        } else {
            mTitleImage.setImageResource(resId);
            mTitleImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 消息文字大小（sp）
     */
    public void setMsgTextSize(int sizeSp) {
        // The int is read as sp, so the size scales with the system font size setting.
        mMessageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    /**
     * 选择支付方式时所选的一项（0 支付宝，1 微信支付），没有选择列表时为 -1
     */
    public int getSelectedPosition() {
        // Returns -1 whenever no adapter was attached.
        return mSelectAdapter != null ? mSelectAdapter.getSelectedPosition() : -1;
    }

    /**
     * create always calls this, passing null when the builder had no adapter, which makes
     * getSelectedPosition return -1.
     */
    void setSelectAdapter(PaySelectAdapter adapter) {
        mSelectAdapter = adapter;
    }

    /**
     * 消息下方的自定义视图
     */
    void setCustomView(View view) {
        // Clears first, so each call replaces any earlier custom view rather than adding another
        // one.
        mContentLayout.removeAllViews();
        if (view != null) {
            // A view can have only one parent, so it is detached from its current one first;
            // otherwise addView would throw.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            mContentLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mContentLayout.setVisibility(View.VISIBLE);
        } else {
            mContentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the positive and negative buttons. Showing either one also shows the divider line
     * and the button row; with no button set, those stay as the layout defines them.
     */
    private void setButton(TextView button, final int which, CharSequence text,
                           final DialogInterface.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        mButtonLine.setVisibility(View.VISIBLE);
        mButtonLayout.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the listener runs means the listener acts on a dialog that is
                // already closed, and a null listener still closes it.
                dismiss();
                if (listener != null) {
                    listener.onClick(CustomDialog.this, which);
                }
            }
        });
    }

    void setPositive(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(mPositiveButton, BUTTON_POSITIVE, text, listener);
    }

    void setNegative(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(mNegativeButton, BUTTON_NEGATIVE, text, listener);
    }

    /**
     * 右上角的关闭按钮，style 为 "black" 时是深色的，否则是浅色的
     */
    void setClose(String style, final DialogInterface.OnClickListener listener) {
        // Any style other than "black" gets the light tint, including the empty string that
        // Builder stores for a null style.
        mCloseButton.setColorFilter("black".equals(style) ? Color.DKGRAY : Color.LTGRAY);
        mCloseButton.setVisibility(View.VISIBLE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    // The close icon reports BUTTON_NEUTRAL, so a listener shared with the other
                    // buttons can tell it apart.
                    listener.onClick(CustomDialog.this, BUTTON_NEUTRAL);
                }
            }
        });
    }

    /**
     * 创建 CustomDialog
     */
    public static class Builder {

        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private int mTitleImgResId = -1;
        private View mView;
        /**
         * Controls both cancel by the back button and cancel on an outside touch; create applies
         * it to both together.
         */
        private boolean mCancelable = true;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        /**
         * Null means no close button. setCloseButton stores "" for a null style, so any call to it
         * shows the icon.
         */
        private String mCloseStyle;
        private DialogInterface.OnClickListener mCloseListener;
        private PaySelectAdapter mSelectAdapter;
        /**
         * Only the dialog from the most recent create is kept, so dismiss on this builder closes
         * that one and no earlier one.
         */
        private CustomDialog mDialog;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleResId) {
            return setTitle(mContext.getText(titleResId));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageResId) {
            return setMessage(mContext.getText(messageResId));
        }

        /**
         * 标题上方的图片
         */
        public Builder setTitleImg(int resId) {
            mTitleImgResId = resId;
            return this;
        }

        /**
         * 消息下方的自定义视图
         */
        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getText(textResId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getText(textResId), listener);
        }

        /**
         * 右上角的关闭按钮，style 为 "black" 时是深色的
         */
        public Builder setCloseButton(String style, DialogInterface.OnClickListener listener) {
            mCloseStyle = style == null ? "" : style;
            mCloseListener = listener;
            return this;
        }

        Builder setSelectAdapter(PaySelectAdapter adapter) {
            mSelectAdapter = adapter;
            return this;
        }

        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(mContext);
            // Each setter runs even for values that were never set, so a null title and message
            // are hidden and the -1 image default hides the image.
            dialog.setTitle(mTitle);
            dialog.setMessage(mMessage);
            dialog.setTitleImage(mTitleImgResId);
            dialog.setCustomView(mView);
            dialog.setSelectAdapter(mSelectAdapter);
            // A button is shown only if its text was set; a listener given without text is
            // dropped.
            if (mPositiveText != null) {
                dialog.setPositive(mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setNegative(mNegativeText, mNegativeListener);
            }
            if (mCloseStyle != null) {
                dialog.setClose(mCloseStyle, mCloseListener);
            }
            dialog.setCancelable(mCancelable);
            dialog.setCanceledOnTouchOutside(mCancelable);
            mDialog = dialog;
            return dialog;
        }

        /**
         * 创建并显示
         */
        public CustomDialog show() {
            CustomDialog dialog = create();
            dialog.show();
            return dialog;
        }

        /**
         * 关闭由本 Builder 创建的对话框
         */
        public void dismiss() {
            // Does nothing if create was never called or the dialog is no longer showing, for
            // example after one of its buttons closed it.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }
}
