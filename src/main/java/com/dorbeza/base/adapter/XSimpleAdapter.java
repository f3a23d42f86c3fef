/*
 * Base list adapter over a typed item list. Subclasses supply only getView, while the count, item
 * lookup and position-based IDs are shared here.
 */
package com.dorbeza.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class XSimpleAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mDatas;

	public XSimpleAdapter(Context context, List<T> dataList) {
		mContext = context;
		// Keeps the caller's list object itself, whereas setData copies it.
		mDatas = dataList;
	}
	
	public XSimpleAdapter(Context context) {
		mContext = context;
	}
	
	/**
	 * A null or empty list is stored as null, and any other list is copied. The change notice is
	 * posted through ViewUtils.runInHandlerThread.
	 */
	public void setData(List<T> list){
		if(LangUtils.isEmpty(list)){
			mDatas = null;
		}else{
			mDatas = new ArrayList<T>(list);
		}
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		if (!LangUtils.isEmpty(mDatas)) {
			return mDatas.size();
		}
		return 0;
	}

	@Override
	public T getItem(int position) {

		T item = null;
		// With no data the count is 0, so any position gives null instead of throwing.
		if (position < getCount()) {
			item = mDatas.get(position);
		}
		return item;
	}
	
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
