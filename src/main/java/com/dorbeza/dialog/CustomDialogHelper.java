/*
 * Builds common dialogs on top of CustomDialog.Builder and opens a gym location in an external map
 * app. The three methods that show a dialog return early when the activity is null or finishing,
 * so no dialog is attached to a closing window. The map method catches the case where no app can
 * handle its intent. Listeners go straight to the dialog buttons, except in the treadmill input
 * dialog, which turns its two buttons into calls on a DataResultListener.
 */
package com.dorbeza.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorbeza.manager.CardDataManager;
import com.dorbeza.model.CardMerchant;
import com.dorbeza.model.LocationCoordinate2D;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.Locale;

/**
 * 常用对话框：带图标的提示、选择支付方式、跑步机的输入和结束提示，以及用外部地图应用打开健身房位置。
 */
public class CustomDialogHelper {

    /**
     * 把对话框设为“图标 + 消息”的样式
     */
    public static void setIconDialogMessage(CustomDialog dialog, int iconResId, String message) {
        if (dialog == null) {
            return;
        }
        dialog.setTitleImage(iconResId);
        dialog.setMessage(message);
    }

    /**
     * 选择支付方式（0 支付宝，1 微信支付）。确认时以 BUTTON_POSITIVE 回调 listener，
     * 取消时以 BUTTON_NEGATIVE 回调；回调里的 dialog 是 CustomDialog，用 getSelectedPosition() 取所选的一项。
     */
    public static void showPaySelectDialog(Activity activity, DialogInterface.OnClickListener listener, double price) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The adapter's rows go into a plain vertical LinearLayout rather than a ListView, and the
        // observer rebuilds them whenever the adapter reports a change, so the rows stay current.
        final PaySelectAdapter adapter = new PaySelectAdapter(activity);
        final LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        fillList(list, adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                fillList(list, adapter);
            }
        });

        // Both buttons get the same listener, which tells them apart by its which argument. The
        // adapter is attached so that this listener can read the choice through
        // getSelectedPosition.
        new CustomDialog.Builder(activity)
                .setTitle(R.string.base_pay_select_title)
                .setMessage(activity.getString(R.string.base_pay_select_price, price))
                .setView(list)
                .setSelectAdapter(adapter)
                .setNegativeButton(R.string.base_cancel, listener)
                .setPositiveButton(R.string.base_pay_confirm, listener)
                .show();
    }

    private static void fillList(LinearLayout list, PaySelectAdapter adapter) {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Existing rows are passed back as convertView so the adapter updates them in place;
            // only positions that have no row yet get a newly added view.
            View old = i < list.getChildCount() ? list.getChildAt(i) : null;
            View row = adapter.getView(i, old, list);
            if (old == null) {
                list.addView(row);
            }
        }
    }

    /**
     * 用外部地图应用打开健身房的位置
     */
    public static void goToOtherMap(CardMerchant merchant, Activity activity) {
        if (merchant == null) {
            return;
        }
        // Passes on the merchant's coordinates, address and name. A merchant without coordinates
        // opens nothing, because the overload returns on a null location.
        goToOtherMap(merchant.getLocationCoordinate2D(), merchant.getLocation(), merchant.getName(), activity);
    }

    /**
     * 用外部地图应用（geo: 地址）打开 location，标记为 name（没有名字时用 address）
     */
    public static void goToOtherMap(LocationCoordinate2D location, String address, String name, Activity activity) {
        if (activity == null || location == null) {
            return;
        }
        // Locale.US keeps a dot as the decimal separator whatever the device locale, since a comma
        // would break the lat,lng pair; for example, 31.23 becomes 31.230000.
        String lat = String.format(Locale.US, "%.6f", location.getLatitude());
        String lng = String.format(Locale.US, "%.6f", location.getLongitude());
        String label = name != null && name.length() > 0 ? name : address;
        // With the label "Gym" at 31.230000,121.470000, the query is 31.230000,121.470000(Gym),
        // which is URI-encoded and appended after ?q=. With neither a name nor an address, the
        // parentheses are left out.
        String query = lat + "," + lng + (label != null && label.length() > 0 ? "(" + label + ")" : "");
        Uri uri = Uri.parse("geo:" + lat + "," + lng + "?q=" + Uri.encode(query));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ViewUtils.showToast(activity.getString(R.string.base_map_no_app), Toast.LENGTH_SHORT);
        }
    }

    /**
     * 跑步机用户信息的输入框：type 0 身高（厘米），其他为体重（公斤），oldValue 大于 0 时作为初值。
     * 确定时以 onFinish(true, 输入的文字) 回调，取消时以 onFinish(false) 回调。
     */
    public static void showTreadmillInputDialog(Activity activity, int type, float oldValue,
                                                final CardDataManager.DataResultListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final EditText editText = new EditText(activity);
        editText.setId(R.id.treadmill_input_value);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setSingleLine(true);
        if (oldValue > 0) {
            // Whole values are shown without a trailing .0: 170.0 becomes 170, while 65.5 stays
            // 65.5.
            String text = oldValue == (int) oldValue ? String.valueOf((int) oldValue) : String.valueOf(oldValue);
            editText.setText(text);
            // Puts the cursor after the prefilled text, so typing appends to it.
            editText.setSelection(text.length());
        }
        LinearLayout layout = new LinearLayout(activity);
        int padding = ViewUtils.rp(20);
        layout.setPadding(padding, 0, padding, 0);
        layout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        new CustomDialog.Builder(activity)
                .setTitle(type == 0 ? R.string.base_treadmill_input_height : R.string.base_treadmill_input_weight)
                .setView(layout)
                .setNegativeButton(R.string.base_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onFinish(false);
                        }
                    }
                })
                .setPositiveButton(R.string.base_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The text is trimmed but not parsed, so the listener receives it as
                            // typed, possibly empty.
                            listener.onFinish(true, editText.getText().toString().trim());
                        }
                    }
                })
                .show();
    }

    /**
     * 跑步结束的提示：图片、消息和一个按钮
     */
    public static void showTreadmillFinishDialog(Activity activity, int imgResId, int msgResId, int btnResId,
                                                 DialogInterface.OnClickListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new CustomDialog.Builder(activity)
                .setTitleImg(imgResId)
                .setMessage(activity.getString(msgResId))
                .setCancelable(true)
                .setPositiveButton(btnResId, listener)
                .show();
    }
}
