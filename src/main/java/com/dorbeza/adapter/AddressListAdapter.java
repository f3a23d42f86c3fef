package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorbeza.model.AddressMessage;

import java.util.ArrayList;

/**
 * The frequent addresses of the address page (the home and company addresses have their own
 * views and are left out). In edit mode each row shows a check mark when its key
 * "item &lt;position&gt;" is among the chosen ones. Rows use x_item_two_lines (name, address,
 * check mark).
 */
public class AddressListAdapter extends BaseAdapter {

    private static final String TYPE_HOME = "address_type_home";
    private static final String TYPE_COMPANY = "address_type_company";

    private final Context mContext;
    private final ArrayList<AddressMessage> mItems = new ArrayList<AddressMessage>();
    private ArrayList<String> mChosen = new ArrayList<String>();
    private boolean mEditState = false;

    public AddressListAdapter(Context context, ArrayList<AddressMessage> addresses) {
        mContext = context;
        setData(addresses);
    }

    /** Keeps the addresses that are neither home nor company. */
    public void setData(ArrayList<AddressMessage> addresses) {
        mItems.clear();
        if (addresses != null) {
            for (AddressMessage address : addresses) {
                if (address != null && !TYPE_HOME.equals(address.getType())
                        && !TYPE_COMPANY.equals(address.getType())) {
                    mItems.add(address);
                }
            }
        }
        notifyDataSetChanged();
    }

    /** The chosen rows, as "item &lt;position&gt;" keys. */
    public void setChosenAddress(ArrayList<String> chosen) {
        mChosen = chosen != null ? chosen : new ArrayList<String>();
        notifyDataSetChanged();
    }

    public void setEditState(boolean editState) {
        mEditState = editState;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public AddressMessage getItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        XItemHolder holder = XItemHolder.get(mContext, convertView, parent);
        AddressMessage address = mItems.get(position);
        XItemHolder.setText(holder.title, address.getName());
        XItemHolder.setText(holder.subtitle, address.getAddress());
        holder.right.setVisibility(View.GONE);
        holder.check.setVisibility(mEditState && mChosen.contains("item " + position) ? View.VISIBLE : View.GONE);
        return holder.root;
    }
}
