/*
 * Loads an image into an ImageView with Glide from either an http(s) address or a local file path,
 * showing a default drawable first. The public overloads fill in the merchant default photo as
 * both placeholder and error image, and pass -1 for width and height to mean no size. The string
 * is then turned into a Uri. The last overload skips the download when pictures are limited to
 * Wi‑Fi and the device is not on Wi‑Fi, unless bAlwaysShow is set.
 */
package com.dorbeza.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorbeza.manager.CardManager;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.io.File;

public class GlideUtils {
	
	// Marks "no resource" for the default and error image arguments
	private static final int RES_NULL = -1;
	
	/**
	 * Context handed to Glide.with and ViewUtils for every load this helper makes.
	 */
	private Context mContext;
	
	public GlideUtils(Context context) {
		mContext = context;
	}
	
	public void loadImage(String strImg, ImageView imageView) {
		loadImage(strImg, imageView, false);
	}
	
	public void loadImage(String strImg, ImageView imageView, boolean bAlwaysShow) {
		loadImage(strImg, imageView, R.drawable.ic_merchant_default_photo, R.drawable.ic_merchant_default_photo, bAlwaysShow);
	}
	
	public void loadImage(String strImg, ImageView imageView, int defaultResID, int errorResID, boolean bAlwaysShow) {
		// Width and height of -1 mean no size override, so the later centerCrop branch runs.
		loadDefinedSizedImage(strImg, imageView, defaultResID, errorResID,	-1, -1, bAlwaysShow);
	}
	
	private void loadDefinedSizedImage(String strImg, ImageView imageView,
			int defaultResID, int errorResID, int definedWidth, int definedHeight, boolean bAlwaysShow) {

		// The default is set before the null check, so a null string still leaves the default
		// image showing.
		if (defaultResID != RES_NULL)
			ViewUtils.setImageResource(mContext, imageView, defaultResID);

		if (strImg == null)
			return;
		
		Uri uri = null;
		// Any string starting with "http", including "https", is parsed as a URL; anything else,
		// such as "/sdcard/a.jpg", becomes a file Uri.
		if (strImg.startsWith("http"))
			uri = Uri.parse(strImg);
		else
			uri = Uri.fromFile(new File(strImg));
		
		loadDefinedSizedImage(uri, imageView, defaultResID, errorResID, definedWidth, definedHeight, bAlwaysShow);
	}
	
	private void loadDefinedSizedImage(final Uri uri, final ImageView imageView,
			final int defaultResID, final int errorResID, final int definedWidth, final int definedHeight) {
		// Passes false, so the Wi‑Fi-only setting is checked.
		loadDefinedSizedImage(uri, imageView, defaultResID, errorResID, definedWidth, definedHeight, false);
	}

	private void loadDefinedSizedImage(final Uri uri, final ImageView imageView,
			final int defaultResID, final int errorResID, final int definedWidth, final int definedHeight, boolean bAlwaysShow) {
		if (defaultResID != RES_NULL)
			imageView.setImageResource(defaultResID);
	       
		// Loads when forced, when the Wi‑Fi-only setting is off, or when the network type is
		// Wi‑Fi; otherwise only the default image stays.
		if (bAlwaysShow || !CardManager.isDownloadPicOnlyInWifi() || SysUtils.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
			if (uri != null) { 
				try {
					if (definedWidth == -1 && definedHeight == -1) {
						// Placeholder and error images are set only when both are given; if either
						// is RES_NULL, neither is applied.
						if (defaultResID != RES_NULL && errorResID != RES_NULL) {
							Glide.with(mContext).load(uri)
							.centerCrop()
							.placeholder(defaultResID)
							.error(errorResID)
							.into(imageView);
						}
						else {
							Glide.with(mContext).load(uri)
							.centerCrop()
							.into(imageView);
						}
					} else {
						if (defaultResID != RES_NULL && errorResID != RES_NULL) {
							// With a fixed size, override replaces centerCrop, so a 100 by 100
							// request loads at that size without centerCrop.
							Glide.with(mContext).load(uri)
							.override(definedWidth, definedHeight)
							.placeholder(defaultResID)
							.error(errorResID)
							.into(imageView);
						} else {
							Glide.with(mContext).load(uri)
							.override(definedWidth, definedHeight)
							.into(imageView);
						}
					}
				}
				catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
		}
	}

}
