/*
 * Shows a grid of images, one LazyImageView per cell, with each cell bound to the image key at its
 * position. The adapter keeps its own list of keys, filled by the constructor and replaced by
 * setDatas.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.LazyImageView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class CircleGYMGridAdapter extends BaseAdapter {
  private boolean showAll = false;
  private List<String> mUrlString;
  private Context mContext;

  public CircleGYMGridAdapter(Context context, List<String> urlString) {
    this.mContext = context;
    // A fresh list, so later changes to the caller's list do not reach the grid until setDatas is
    // called.
    this.mUrlString = new ArrayList<String>();
    if (urlString != null) {
      this.mUrlString.addAll(urlString);
    }
    this.showAll=false;
  }

  public void setDatas(List<String> urlString) {
    if (this.mUrlString == null) {
      this.mUrlString = new ArrayList<String>();
    }
    this.mUrlString.clear();
    LogUtils.e("图片", urlString);
    // urlString must not be null, because addAll throws NullPointerException on null.
    this.mUrlString.addAll(urlString);

    notifyDataSetChanged();
  }

  public int getCount() {
    return LangUtils.isEmpty(mUrlString) ? 0 : mUrlString.size();
  }

  public String getItem(int position) {
    // Returns null only when the list is empty; an out-of-range position otherwise throws.
    return LangUtils.isEmpty(mUrlString) ? null : mUrlString.get(position);
  }

  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = View.inflate(mContext, R.layout.adapter_circleview_gym_pic, null);
      holder.img=(LazyImageView) ViewUtils.find(convertView, R.id.circle_gym_view_img);
      convertView.setTag(holder);
    } else {
      holder=(ViewHolder)convertView.getTag();
    }
    holder.img.setImageKey(getItem(position));
    return convertView;
  }

  private class ViewHolder {
    LazyImageView img;
  }

}
