/*
 * Base for list adapters that read from a caller-supplied list held by reference; subclasses
 * supply getView.
 */
package com.dorbeza.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorbeza.utils.LangUtils;

import java.util.List;

public abstract class XSimpleAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mDatas;

    public XSimpleAdapter(Context context, List<T> dataList) {
        mContext = context;
        mDatas = dataList;

    }

    @Override
    public int getCount() {
        return LangUtils.isEmpty(mDatas) ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int position) {
        // Positions at or past getCount yield null instead of throwing, including whenever
        // getCount is zero.
        return (position < getCount()) ? mDatas.get(position) : null;
    }
    
    /**
     * Returns the held list itself, not a copy.
     */
    public List<T> getDatas(){
    	return mDatas;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

}
