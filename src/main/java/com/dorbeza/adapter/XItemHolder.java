package com.dorbeza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeza.xx.R;

/**
 * The views of one x_item_two_lines row (icon, title, subtitle, right text, check mark), shared by
 * the simple list adapters of this package.
 */
class XItemHolder {

    final View root;
    final ImageView icon;
    final TextView title;
    final TextView subtitle;
    final TextView right;
    final ImageView check;

    private XItemHolder(View root) {
        this.root = root;
        icon = (ImageView) root.findViewById(R.id.x_item_icon);
        title = (TextView) root.findViewById(R.id.x_item_title);
        subtitle = (TextView) root.findViewById(R.id.x_item_subtitle);
        right = (TextView) root.findViewById(R.id.x_item_right);
        check = (ImageView) root.findViewById(R.id.x_item_check);
        root.setTag(this);
    }

    /** The holder of a recycled row, or of a newly inflated one. */
    static XItemHolder get(Context context, View convertView, ViewGroup parent) {
        if (convertView != null && convertView.getTag() instanceof XItemHolder) {
            return (XItemHolder) convertView.getTag();
        }
        return new XItemHolder(LayoutInflater.from(context).inflate(R.layout.x_item_two_lines, parent, false));
    }

    /** Sets a text and hides its view when the text is null or empty. */
    static void setText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
