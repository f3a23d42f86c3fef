/*
 * Builds a loading dialog from R.layout.dialog_loading whose message line starts as
 * R.string.base_loading and which is not cancelled by touches outside it.
 */
package com.dorbeza.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorbeza.xx.R;

/**
 * 加载框：转圈和一行文字（默认“加载中…”，setMessage 可改为上传进度等）。
 */
public class CustomProgressDialog extends AlertDialog {

    private final TextView mMessageView;

    public CustomProgressDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null, false);
        mMessageView = (TextView) view.findViewById(R.id.loading_message);
        mMessageView.setText(R.string.base_loading);
        // Zero spacing lets the inflated layout fill the dialog edge to edge.
        setView(view, 0, 0, 0, 0);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void setMessage(CharSequence message) {
        // Writes into the inflated text view instead of the dialog's own message, so the text can
        // be changed while the dialog is showing.
        mMessageView.setText(message);
    }
}
