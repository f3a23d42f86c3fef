/*
 * Shows a merchant's photo URLs as a swipeable row of images, where tapping any image opens a full
 * photo viewer at that image's index. The constructor or setImages copies the URLs into mData, and
 * initImgs then builds one LazyImageView per URL ahead of time. instantiateItem hands those
 * prebuilt views to the pager, and destroyItem detaches them again.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorbeza.activity.PhotoViewPagerActivity;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.view.LazyImageView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class MerchantPagerAdapter extends PagerAdapter {
	private Context mContext;
	private List<String> mData;

	/**
	 * Kept index-aligned with mData, so the pager position is also the index of the photo's view.
	 */
	private List<LazyImageView> mImages;

	public MerchantPagerAdapter(Context mContext, List<String> photos) {
		super();
		this.mContext = mContext;
		mData = new ArrayList<String>();
		mImages = new ArrayList<LazyImageView>();
		
		// A null or empty list leaves both lists empty, so getCount reports 0 and no views are
		// built.
		if (LangUtils.isNotEmpty(photos)) {
			mData.addAll(photos);
			initImgs();
		}
	}

	private void initImgs() {
		mImages.clear();
		
		for(int i = 0, l = mData.size(); i < l; i++) {
		    // Captured per iteration so each click listener opens the viewer at its own photo, for
		    // example index 2 for the third image.
		    final int position = i;
			LazyImageView iv = new LazyImageView(mContext);
			iv.setDefaultImageResId(R.drawable.bg_merchant_pic_load_failed);
			iv.setImageKey(mData.get(i));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					PhotoViewPagerActivity.PhotoViewPagerIntent intent = new PhotoViewPagerActivity.PhotoViewPagerIntent(mContext);
				    intent.setCurrentIndex(position);
					ArrayList<String> totalPhotoes = new ArrayList<String>();
					// Sends a fresh copy of every URL, so the viewer can page through all photos
					// regardless of later changes to mData.
					totalPhotoes.addAll(mData);
					intent.setTotalPhotoes(totalPhotoes);
					mContext.startActivity(intent);
				}
				
			});
			mImages.add(iv);
		}
		
		// Views are rebuilt on every data change, so the pager has to be told to re-query its
		// items.
		notifyDataSetChanged();
	}

	public void setImages(List<String> imgs) {
		// Replaces rather than appends; passing null or an empty list clears the pager.
		mData.clear();
		if (LangUtils.isNotEmpty(imgs)) {
			mData.addAll(imgs);
		}
		initImgs();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Valid because instantiateItem returns the view itself as the page key.
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
	    if(LangUtils.isEmpty(mImages)) {
	    	return null;
	    }
	    
	    if(position < mImages.size()) {
	    	collection.addView(mImages.get(position));
	    	return mImages.get(position);
	    }
	    
	    return mImages.get(0);
	}
	@Override
	public void destroyItem(ViewGroup collection, int position, Object object) {
		// Removes the page from the container but keeps it in mImages, so the same view can be
		// re-added when the page comes back.
		if(object instanceof View) {
			collection.removeView((View) object);
		}
	}

}
