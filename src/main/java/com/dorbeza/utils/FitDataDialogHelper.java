/*
 * Builds and shows a rounded dialog that wraps a caller-supplied view under a title and the
 * signed-in user's avatar, then shares a screenshot of the dialog's share area. showShareDialog
 * must run first: it creates the dialog and looks up the views that onClick compares against and
 * captures. When a share button is tapped, onClick renders the share area to a PNG file, hands the
 * path to ShareHelper for QQ, WeChat friend, WeChat moments or Weibo, and then dismisses the
 * dialog.
 */
package com.dorbeza.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.view.SelectableRoundedImageView0;
import com.dorbeza.xx.R;

import java.io.FileOutputStream;

public class FitDataDialogHelper implements View.OnClickListener {

    private Activity mActivity;
    private Dialog mDialog;
    private ShareHelper mShareHelper;

    private RelativeLayout layoutShared;
    private View shareWx;
    private View shareWxZone;
    private View shareSina;
    private View shareQQ;
    private SelectableRoundedImageView0 topView;

    public FitDataDialogHelper(Activity activity) {
        mActivity = activity;
        mShareHelper = new ShareHelper(mActivity);
    }

    /**
     * 显示弹框
     *
     * @param contentView
     * @param dlgTitle
     */
    public void showShareDialog(View contentView, String dlgTitle) {
        // 图片解码过大时可能OOM,捕获后提示错误
        try {
            // A new Dialog is created on every call, replacing the reference that onClick later
            // dismisses; an OutOfMemoryError anywhere while building it shows the error toast
            // instead of a dialog.
            mDialog = new Dialog(mActivity, R.style.RoundCornerDialog);
            LinearLayout dialog = (LinearLayout) View
                    .inflate(mActivity, R.layout.dialog_fit_data_share, null);
            RoundLazyImageView logoImg = (RoundLazyImageView) ViewUtils
                    .find(dialog, R.id.fit_data_share_usr_logo_img);
            topView = (SelectableRoundedImageView0) ViewUtils
                    .find(dialog, R.id.fit_data_share_dialog_top_view);
            shareWx = ViewUtils.find(dialog, R.id.iv_wx);
            shareWxZone = ViewUtils.find(dialog, R.id.iv_wx_all);
            shareSina = ViewUtils.find(dialog, R.id.iv_weibo);
            shareQQ = ViewUtils.find(dialog, R.id.iv_qq);
            layoutShared = (RelativeLayout) ViewUtils.find(dialog, R.id.layout_share_content);
            TextView tvTitle = (TextView) ViewUtils.find(dialog, R.id.fit_data_share_dialog_type_title);
            tvTitle.setText(dlgTitle);
            RelativeLayout layoutContent = (RelativeLayout) ViewUtils
                    .find(dialog, R.id.layout_fit_data_share_content);
            // contentView is attached to this dialog's container, so it must not already have a
            // parent, or Android's addView throws.
            layoutContent.addView(contentView);
            // All four share buttons route to this class's onClick, which tells them apart by
            // reference.
            shareQQ.setOnClickListener(this);
            shareSina.setOnClickListener(this);
            shareWx.setOnClickListener(this);
            shareWxZone.setOnClickListener(this);
            // Starts empty so that, with no signed-in user or no logo URL, the default avatar
            // drawable is shown instead of a network image.
            String logoUrl = "";
            if (CardSessionManager.getSessionManager().getCardUser() != null) {
                logoUrl = CardSessionManager.getSessionManager().getCardUser().getLogoUrl();
            }
            logoImg.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
            if (LangUtils.isNotEmpty(logoUrl)) {
                logoImg.setImageKey(logoUrl);
            } else {
                logoImg.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // Width is overridden to three quarters of SysUtils.WIDTH; for example a width of 1080
            // gives 810, while the height still wraps the content.
            params.width = SysUtils.WIDTH * 3 / 4;
            mDialog.addContentView(dialog, params);
            mDialog.show();
        } catch (OutOfMemoryError e) {
            ViewUtils.showToast(mActivity.getString(R.string.fit_data_dialog_show_error), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onClick(View v) {
        String screenshotPath = "";
        // Clicks from any other view are ignored.
        if (v == shareWx || v == shareWxZone || v == shareSina || v == shareQQ) {
            // The top image's corners are squared before capture, so the screenshot shows it
            // without rounded corners.
            topView.setCornerRadiiDP(0, 0, 0, 0);
            // A null bitmap means the capture produced nothing: a share-failed toast is shown and
            // the dialog is closed without sharing.
            Bitmap bitmap = ViewUtils.doScreenShot(layoutShared);
            if (bitmap != null) {
                try {
                    // If creating or writing the file throws, screenshotPath is left empty, so the
                    // share and dismiss below are skipped.
                    screenshotPath = ViewUtils.createImageFile();
                    FileOutputStream fos = new FileOutputStream(screenshotPath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    screenshotPath = "";
                }
                if (!LangUtils.isEmpty(screenshotPath)) {
                    // ShareHelper is given the file path before the target is chosen; the two
                    // WeChat buttons differ only by the boolean passed to sendImgToWX.
                    mShareHelper.setBmpPath(screenshotPath);
                    if (v == shareQQ) {
                        mShareHelper.shareToQQ();
                    } else if (v == shareWx) {
                        mShareHelper.sendImgToWX(true);
                    } else if (v == shareWxZone) {
                        mShareHelper.sendImgToWX(false);
                    } else if (v == shareSina) {
                        mShareHelper.sendImgToSina();
                    }
                    // The dialog is dismissed only after the share call returns.
                    mDialog.dismiss();
                }
            } else {
                ViewUtils.showToast(ViewUtils.getString(R.string.tab_user_viewpager_dialog_share_failed),Toast.LENGTH_SHORT);
                mDialog.dismiss();
            }
        }
    }
}
