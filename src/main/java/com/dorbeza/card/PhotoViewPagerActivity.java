/*
 * Shows a swipeable pager of photo URLs passed in through intent extras, with a "current/total"
 * label that follows the selected page. The save button downloads the photo on the current page
 * over HTTP into a file under CardManager.getOfficialRootPath(). It then asks the media scanner to
 * index that file. mCurrentDownloadingNumber caps how many downloads run at once: it goes up
 * before a request is enqueued and down once in each OkHttp callback path. initData must run
 * before initView, because the views read the list and the adapter it builds.
 */
package com.dorbeza.card;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardManager;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.photopicker.PhotoPagerAdapter;
import com.dorbeza.xx.R;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewPagerActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Extra keys written by PhotoViewPagerIntent and read back in initData.
	 */
	public static final String EXTRA_TOTAL_PHOTOS = "TOTAL_PHOTOS";
	public static final String EXTRA_CURRENT_ITEM = "CURRENT_ITEM";
	
	private ViewPager mViewPager;
	private PhotoPagerAdapter mPagerAdapter;
	private TextView tvProgress;
	private TextView tvSavePic;
	/**
	 * Number of downloads in flight. It is volatile because OkHttp callbacks change it off the UI
	 * thread.
	 */
	private volatile int mCurrentDownloadingNumber = 0;
	private List<String> mListTotal;
	private int mCurrentItem = 0;
	
	/**
	 * An Intent already aimed at this activity. Callers set the start index and the photo URL list
	 * on it before starting it.
	 */
	public static class PhotoViewPagerIntent extends Intent{
		public PhotoViewPagerIntent(Context packageContext) {
			super(packageContext, PhotoViewPagerActivity.class);
		}

		public void setCurrentIndex(int currentIndex){
			putExtra(PhotoViewPagerActivity.EXTRA_CURRENT_ITEM, currentIndex);
		}

		public void setTotalPhotoes(ArrayList<String> totalPhotoes){
			putStringArrayListExtra(PhotoViewPagerActivity.EXTRA_TOTAL_PHOTOS, totalPhotoes);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo_viewpager);

		initData();
		initView();
	}
	
	@Override
	protected boolean setTitleBarInvalid(){
		return true;
	}
	
	private void initData(){
		// With no index extra the pager opens on the first photo.
		mCurrentItem = getIntent().getIntExtra(EXTRA_CURRENT_ITEM, 0);
		mListTotal = getIntent().getStringArrayListExtra(EXTRA_TOTAL_PHOTOS);
		mPagerAdapter = new PhotoPagerAdapter(PhotoViewPagerActivity.this, mListTotal);
	}
	
	private void initView(){
		tvProgress = (TextView) findViewById(R.id.tv_pager_progress);
		// The label is 1-based: for start index 2 of 5 photos it reads "3/5".
		tvProgress.setText(String.format("%d/%d", mCurrentItem + 1, mListTotal.size()));
		
		tvSavePic = (TextView) findViewById(R.id.tv_save_pic);
		tvSavePic.setOnClickListener(this);
		
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(mCurrentItem);
		// Keeps up to three pages on each side of the current one alive instead of rebuilding them
		// while swiping.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				tvProgress.setText(String.format("%d/%d", index + 1, mListTotal.size()));
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	/**
	 * Asks the system to index the saved file; an empty path does nothing. From KitKat on it
	 * broadcasts a scan for that single file, and on older releases it sends a media-mounted
	 * broadcast with the file Uri.
	 */
	private void galleryAddPic(String dstPhotoPath) {
		//插入到系统图库
		if (!LangUtils.isEmpty(dstPhotoPath)) {
			File f = new File(dstPhotoPath);
	    Uri contentUri = Uri.fromFile(f);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    	Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    	mediaScanIntent.setData(contentUri);
	    	sendBroadcast(mediaScanIntent);    
	    } else {
	    	sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri));     
	    }
		}
  } 
	
	private static final int MAX_DOWNLOAD_THREAD_NUMBER = 5;

	/**
	 * Synchronized so that an increment from a click and decrements from callback threads cannot
	 * overwrite each other.
	 */
	private synchronized void changeDownloadingNumber(int delta) {
		this.mCurrentDownloadingNumber += delta;
	}
	@Override
	public void onClick(View v) {
		if(v.equals(tvSavePic)){
			String currentPhotoPath = mListTotal.get(mViewPager.getCurrentItem());
			final String dstPhotoPath = CardManager.getOfficialRootPath() + "/" + currentPhotoPath.replace("/", "_") +".jpg";
			File f = new File(dstPhotoPath);
			// An existing file counts as already saved: the success toast is shown and no request
			// is made.
			if(f.exists()){
				ViewUtils.showToast(getString(R.string.save_pic_success, dstPhotoPath), 1);
				return;
			}
			
			// At five downloads in flight a new save is refused with a toast.
			if(this.mCurrentDownloadingNumber >= MAX_DOWNLOAD_THREAD_NUMBER){
				ViewUtils.showToast(getString(R.string.saving_too_much, MAX_DOWNLOAD_THREAD_NUMBER), 1);
			}else {
				//保存到sdcard中去
				if(this.mCurrentDownloadingNumber < 0){
					this.mCurrentDownloadingNumber = 0;
				}
				changeDownloadingNumber(1);
				
				ViewUtils.showToast(getString(R.string.saving_pic), 1);
				OkHttpClient mOkHttpClient = new OkHttpClient();
				Request request = new Request.Builder()
				                 .url(currentPhotoPath)
				                 .build();
			 Call call = mOkHttpClient.newCall(request);
			 // The request runs asynchronously. Every path below lowers the count by one, which
			 // frees a slot for the next save.
			 call.enqueue(new com.squareup.okhttp.Callback() {
			 	
			 	@Override
			 	public void onFailure(Request request, IOException e) {
			 		ViewUtils.showToast(getString(R.string.save_pic_fail_tip), 1);
			 		changeDownloadingNumber(-1);
			 	}
			 	
			 	@Override
			 	public void onResponse(Response response) throws IOException {
			 		if(response != null){
			 			LogUtils.d("#### code=%s; msg=%s", response.code(), response.message());
			 		}
			 		// Only HTTP 200 writes a file; any other code takes the else branch.
			 		if(response != null && response.code() == 200){
			 			InputStream in = null;File pictureFile = null; OutputStream out = null; long current = 0;
			 			try {
			 				 pictureFile = new File(dstPhotoPath);
			 				 out = new FileOutputStream(pictureFile);

			 				 long total = response.body().contentLength() + current;
			 				 in = new BufferedInputStream(response.body().byteStream());
			 				 out = new BufferedOutputStream(out);
			 				 byte[] data = new byte[4096];
			 				 int len = 0;
			 				 // Copies the body to the file in 4096-byte chunks until read returns
			 				 // -1.
			 				 while ((len = in.read(data)) != -1) {
			 					 out.write(data, 0, len);
			 					 current += len;
			 				 }
			 				 // The buffered bytes are flushed before the scan is requested, so the
			 				 // file holds the full image.
			 				 out.flush();
			 				//插入到系统图库
			 				 galleryAddPic(dstPhotoPath);
			 				 ViewUtils.showToast(getString(R.string.save_pic_success, dstPhotoPath), 1);
			 			} catch (Exception e) {
			 				e.printStackTrace();
			 				if (pictureFile != null) {
			 					pictureFile.delete();
			 				}
			 				ViewUtils.showToast(getString(R.string.save_pic_fail_tip), 1);
			 			} finally {
			 				// Streams are closed and the slot released in finally, so the count
			 				// drops whether the copy worked or threw.
			 				if (in != null) {
			 					in.close();
			 				}
			 				if (out != null) {
			 					out.close();
			 				}
			 				changeDownloadingNumber(-1);
			 			}
			 		} else {
			 			// Non-200 response: the slot is released, the body is closed, and the
			 			// server's message is shown.
			 			changeDownloadingNumber(-1);
			 			if (response != null) {
			 				response.body().close();
			 			}
			 			if(response == null){								
			 				ViewUtils.showToast(getString(R.string.save_pic_fail_tip), 1);
			 			} else {
				 			ViewUtils.showToast(getString(R.string.save_pic_fail, response.message()), 1);			 				
			 			}
			 		}
			 	}
			}); 
			} 
		}
	}
}
