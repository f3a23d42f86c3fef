/*
 * Lets the user set a profile background from a camera shot, one gallery photo, or one of the
 * server's recommended images. onCreate builds the grid and requests the recommended list, whose
 * response fills three parallel lists (thumb, original, key) that the grid adapter, the detail
 * screen and the result handler all read by index. onActivityResult sends each returned request
 * code to uploadBackImg, which either posts an image key or uploads a local file to the same
 * update endpoint. On success finishUploadBackImg stores the new background on the card user,
 * returns RESULT_OK with a changed flag and closes the screen.
 */
package com.dorbeza.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.utils.XGlideUtils;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.UploadPicFileUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.utils.photopicker.ImageCaptureManager;
import com.dorbeza.utils.photopicker.PhotoPickerIntent;
import com.dorbeza.utils.photopicker.PhotoPreviewAfterPickActivity;
import com.dorbeza.view.NoScrollGridView;
import com.dorbeza.view.SquareImageView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserBkgSettingActivity extends BaseActivity{
	
	/**
	 * 快拍照片预览的请求码
	 */
	private static final int REQUEST_CODE_PHOTO_PREVIEW_AFTER_PICK = 7774;
	
	/**
	 * Request code for the recommended-image detail screen; its result carries
	 * SELECTED_PHOTO_INDEX, which is used as an index into mRecommendPicsKey.
	 */
	public static final int REQUEST_CODE_PHOTO_PREVIEW = 7755;
	
	private RelativeLayout layoutTakePhoto;
	private RelativeLayout layoutFromGallery;
	
	private ImageCaptureManager mCaptureManager;
	
	/**
	 * Request code for the gallery picker, which is limited to one photo, so only the first
	 * returned path matters.
	 */
	private static final int REQUEST_CODE_CHOOSE_PICS_ADD = 5776;		// 添加照片
	
	/**
	 * The three lists are parallel: index i in each describes the same recommended image. They
	 * stay null until a non-empty response arrives, and each later one replaces all three
	 * together.
	 */
	private ArrayList<String> mRecommendPicsOriginal;		// 大图
	private ArrayList<String> mRecommendPicsThumb;		// 小图
	private ArrayList<String> mRecommendPicsKey;		// URL的KEY值
	
	private NoScrollGridView gvRecommendPics;
	private RecommendPicsAdapter mRecommendPicsAdapter;
	private ProgressBar mProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_bkg_setting);
		setTitle(getString(R.string.user_bkg_setting_title),true);
		initUI();
		initData();
		// Runs after initUI and initData because the request callbacks use mProgressBar and the
		// adapter.
		fetchRecommendPics();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the grid on every resume; before the first response mThumb is null, so the
		// adapter shows nothing.
		updateUI();
	}
	
	private void initUI(){
		layoutTakePhoto = (RelativeLayout) findViewById(R.id.layout_take_photo);
		layoutTakePhoto.setOnClickListener(this);
		
		layoutFromGallery = (RelativeLayout) findViewById(R.id.layout_from_gallery);
		layoutFromGallery.setOnClickListener(this);
		
		mProgressBar = (ProgressBar) findViewById(R.id.pb_fetch_recommend);
		
		gvRecommendPics = (NoScrollGridView) findViewById(R.id.gv_recomment_bkg_imgs);
		gvRecommendPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked grid position is valid for the thumb and original lists passed here,
				// because the grid is built from the thumb list.
				Bundle bundle = new Bundle();
				bundle.putInt("CURRENT_ITEM", position);
				
				bundle.putStringArrayList("TOTAL_PHOTOS_ORIGINAL", mRecommendPicsOriginal);
				bundle.putStringArrayList("TOTAL_PHOTOS_THUMB", mRecommendPicsThumb);
				JumpCenter.Jump2Activity(UserBkgSettingActivity.this, UserBkgSettingDetailActivity.class, REQUEST_CODE_PHOTO_PREVIEW, bundle);
			}
			
		});
		
	}
	
	private void initData(){
		mRecommendPicsAdapter = new RecommendPicsAdapter(this);
		gvRecommendPics.setAdapter(mRecommendPicsAdapter);
		
		mCaptureManager = new ImageCaptureManager(this);
	}
	
	private void updateUI(){
		ViewUtils.runInHandlerThread(new Runnable() {

			public void run() {
				// setDatas copies the elements, so the adapter's list does not follow a later
				// replacement of mRecommendPicsThumb until updateUI runs again.
				mRecommendPicsAdapter.setDatas(mRecommendPicsThumb);
			}
			
		});
	}

	/**
	 * 拉取推荐背景图片
	 */
	public void fetchRecommendPics(){
		UrlRequest r = new UrlRequest("client/default_backimg");
		
		LogUtils.d("2424 fetchRecommendPics url=%s",r.getUrl());
		mProgressBar.setVisibility(View.VISIBLE);
		
		r.setDelegate(new UrlRequest.RequestDelegate() {
			
			public void requestFinished(UrlRequest request) {

				ViewUtils.runInHandlerThread(new Runnable() {

					public void run() {
						mProgressBar.setVisibility(View.GONE);
					}
					
				});
				
				JSONArray data = request.getJsonArrayData();
				// On a null or empty array the lists keep their previous values. For three entries
				// each list gets three items, and a missing field is stored as an empty string so
				// the indexes stay aligned.
				if(data != null && data.size() > 0){
					mRecommendPicsThumb = new ArrayList<String>();
					mRecommendPicsOriginal = new ArrayList<String>();
					mRecommendPicsKey = new ArrayList<String>();
					for(int i=0;i<data.size();i++){
						JSONObject j = WebUtils.getJsonObject(data, i);
						String thumb = WebUtils.getJsonString(j, "thumb", "");	
						String original = WebUtils.getJsonString(j, "original","");
						String imgKey = WebUtils.getJsonString(j, "img_key","");
						
						mRecommendPicsThumb.add(thumb);
						mRecommendPicsOriginal.add(original);
						mRecommendPicsKey.add(imgKey);
					}
				}
				
				// Called whether or not data arrived, so the grid always reflects the current
				// thumb list.
				updateUI();
			}
			
			// A failed request only hides the progress bar; no message is shown and the grid keeps
			// whatever it had.
			public void requestFailed(UrlRequest request, int status, String error) {

				ViewUtils.runInHandlerThread(new Runnable() {

					public void run() {
						mProgressBar.setVisibility(View.GONE);
					}
					
				});
			}
			
		});
		
		r.start();
	}
	
	public void onClick(View v) {

		if(v.equals(layoutTakePhoto)){
			takePhoto();
		}else if(v.equals(layoutFromGallery)){
			// The picker hides its camera option and asks for cropping after the pick; the photo
			// comes back under REQUEST_CODE_CHOOSE_PICS_ADD.
			PhotoPickerIntent intent = new PhotoPickerIntent(this);
			intent.setShowCamera(false);
			intent.setPhotoMaxCount(1);
			intent.setCropImageForBgAfterPick(true);
			startActivityForResult(intent, REQUEST_CODE_CHOOSE_PICS_ADD);
		}
	}

	/**
	 * 拍照 调用相机
	 */
	public void takePhoto() {
		Intent intent;
		try {
			intent = mCaptureManager.dispatchTakePictureIntent();
			// The literal 1223 must match the camera branch in onActivityResult.
			startActivityForResult(intent, 1223);
		} catch (IOException e) {
			// If the capture intent cannot be built, the error is printed, a failure toast is
			// shown and the camera is not started.
			e.printStackTrace();
			ViewUtils.showToast(getResources().getString(R.string.take_photo_failed), Toast.LENGTH_SHORT);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The camera file must exist and be non-empty before the preview opens. An empty file
			// is only logged, with no toast, and the preview opens without cropping.
			if (requestCode == 1223) {
				if (mCaptureManager != null&& !LangUtils.isEmpty(mCaptureManager.getCurrentPhotoPath())) {
					File file = new File(mCaptureManager.getCurrentPhotoPath());
					LogUtils.d("2424 onActivityResult() captureManager.getCurrentPhotoPath()=%s", mCaptureManager.getCurrentPhotoPath());
					if(file.exists() && (file.length() != 0)){
						Intent intent = new Intent(this, PhotoPreviewAfterPickActivity.class);
						intent.putExtra("photo_path", mCaptureManager.getCurrentPhotoPath());
						intent.putExtra("will_crop_image", false);
						
						startActivityForResult(intent, REQUEST_CODE_PHOTO_PREVIEW_AFTER_PICK);
					}else{
						LogUtils.d("2424 onActivityResult() !file.exists() file.length=%s", file.length());
					}
					
				} else {
					ViewUtils.showToast(getResources().getString(R.string.take_photo_failed), Toast.LENGTH_SHORT);
				}
			}else if(requestCode == REQUEST_CODE_PHOTO_PREVIEW_AFTER_PICK){
				// The preview returns the final path; it is added to the media library before
				// upload, and an empty key is passed so the file branch is taken.
				if(data != null){
					String selectedPhoto = data.getStringExtra("photo_path");
					
					if(LangUtils.isEmpty(selectedPhoto)){
						ViewUtils.showToast(getString(R.string.file_save_fail), Toast.LENGTH_LONG);
					}else{
						galleryAddPic(selectedPhoto);
						
						LogUtils.d("2424 REQUEST_CODE_PHOTO_PREVIEW_AFTER_PICK selectedPhoto=%s",selectedPhoto);
						uploadBackImg(selectedPhoto, "");
					}
				}
			}else if(requestCode == REQUEST_CODE_CHOOSE_PICS_ADD){
				if(data != null){
					ArrayList<String> selectedPhotoes = data.getStringArrayListExtra("SELECTED_PHOTOS");
					LogUtils.d("2424 add selectedPhotoes=%s",selectedPhotoes);
					
					if(LangUtils.isNotEmpty(selectedPhotoes)){
						uploadBackImg(selectedPhotoes.get(0),"");
					}
				}
			}else if(requestCode == REQUEST_CODE_PHOTO_PREVIEW){
				if(data != null){
					int selectedPhotoPathIndex = data.getIntExtra("SELECTED_PHOTO_INDEX", -1);
					LogUtils.d("2424 REQUEST_CODE_PHOTO_PREVIEW selectedPhotoPathIndex=%s;", selectedPhotoPathIndex);
					
					// The default of -1 covers a missing extra. The bounds check guards against a
					// key list that changed or is null; for example, index 2 with three keys
					// uploads the third key.
					if((selectedPhotoPathIndex >= 0) && LangUtils.isNotEmpty(mRecommendPicsKey) && mRecommendPicsKey.size() > selectedPhotoPathIndex){
						uploadBackImg("", mRecommendPicsKey.get(selectedPhotoPathIndex));
					}
				}
			}
		}
	}
	
	/**
	 * Needs either an existing local file or a non-empty key, otherwise it shows a toast and
	 * returns. When a key is given it is always the one sent, even if a file also exists. For
	 * example, localPath "" with imgKey "k" skips the early return and takes the key branch.
	 */
	private void uploadBackImg(String localPath, String imgKey){
		if (LangUtils.isEmpty(localPath) || !(new File(localPath).exists())){
			if(LangUtils.isEmpty(imgKey)){
				ViewUtils.showToast(getString(R.string.upload_backimg_failed), Toast.LENGTH_LONG);
				return;
			}
			
		}
		
		UrlRequest r = new UrlRequest("client/update_user_info");
		if(LangUtils.isNotEmpty(imgKey)){
			r.addPostParam("backimg", imgKey);
			
			LogUtils.d("2424 uploadBackImg url=%s", r.getUrl());
			// The key path shows the dialog before starting; the file path shows it later, from
			// initUpload.
			showLoadingDialog();
			
			r.setDelegate(new UrlRequest.RequestDelegate() {
				
				public void requestFinished(UrlRequest request) {
					JSONObject data = request.getJsonData();
					if(data != null){
						// Only a non-empty returned backimg value finishes the screen; either way
						// the dialog is dismissed below.
						final String headImg = WebUtils.getJsonString(data,"backimg");
						if(LangUtils.isNotEmpty(headImg)){
							ViewUtils.post(new Runnable() {
								
								public void run() {
									finishUploadBackImg(headImg);
								}
							});
						}
					}
					
					ViewUtils.post(new Runnable() {
						
						public void run() {
							dismissLoadingDialog();
						}
					});
				}
				
				public void requestFailed(UrlRequest request, int status, String error) {
					ViewUtils.showToast(getString(R.string.upload_backimg_failed), Toast.LENGTH_LONG);
					ViewUtils.post(new Runnable() {
						
						public void run() {
							dismissLoadingDialog();
						}
					});
				}
				
			});
			r.startImmediate();
			
		}else if(LangUtils.isNotEmpty(localPath) && (new File(localPath).exists())){
			
			// Here r is used only for its URL; its delegate is never set and it is never started.
			// The file is sent under the field name backimg_file.
			UploadPicFileUtils.getInstance().uploadUserBkgImg(new File(localPath), "backimg_file", r.getUrl(), null, new UploadPicFileUtils.OnUploadProcessListener() {
				
				public void onUploadProcess(int uploadSize) { }
				
				public void onUploadDone(final int responseCode, final String content) {
					LogUtils.d("2424 uploadBackImg responseCode=%s; usedTime=%s; content=%s", responseCode, UploadPicFileUtils.getInstance().getRequestTime(), content);
					
					ViewUtils.post(new Runnable() {
						
						public void run() {
							dismissLoadingDialog();
						}
					});
					
					// A response code of 1 counts as a transport success, but the screen only
					// finishes if the body parses to code 0 with a non-empty data.backimg, e.g.
					// {"code":0,"data":{"backimg":"x"}} finishes with "x". Any other body does
					// nothing and shows no toast.
					if(responseCode == 1 && LangUtils.isNotEmpty(content)){
						ViewUtils.post(new Runnable() {
							
							public void run() {
								JSONObject j = WebUtils.parseJsonObject(content);
								if(j != null){
									int code = WebUtils.getJsonInt(j, "code",-1);
									if(code == 0){
										JSONObject data = WebUtils.getJsonObject(j,"data");
										if(data != null){
											String headImg = WebUtils.getJsonString(data,"backimg");
										
											if(LangUtils.isNotEmpty(headImg)){
												LogUtils.d("2424 backimg_file=%s", headImg);
												finishUploadBackImg(headImg);
											}
										}
									}
								}
							}
						});
					}else{
						ViewUtils.showToast(getString(R.string.upload_backimg_failed), Toast.LENGTH_LONG);
					}
				}
				
				// Called when the upload begins, so the loading dialog matches the dismiss in
				// onUploadDone.
				public void initUpload(int fileSize) {
					ViewUtils.post(new Runnable() {
						
						public void run() {
							showLoadingDialog();
						}
					});
				}
			});
		}
	}
	
	private void finishUploadBackImg(String backImgKey){
		// With no card user nothing is saved, no result is set and the screen stays open.
		// Otherwise the user is saved, the session's local info is reloaded, and the caller gets
		// RESULT_OK with user_back_img_data_changed.
		if(CardManager.getCardUser() != null){
			CardManager.getCardUser().setBackImg(backImgKey);
			CardManager.getCardUser().saveJsonData();
			CardSessionManager.getSessionManager().getLocalUserInfo();
			
			Intent i = new Intent();
			i.putExtra("user_back_img_data_changed", true);
			setResult(Activity.RESULT_OK, i);
			ViewUtils.showToast(getString(R.string.user_bkg_set_user_bkg_success), Toast.LENGTH_SHORT);
			finish();
		}
	}
	/**
	 * 把新拍照的照片加入媒体库 并自动扫描
	 * 
	 * @param photoPath
	 */
	private void galleryAddPic(String photoPath) {
		if(!LangUtils.isEmpty(photoPath)){
			File f = new File(photoPath);
			Uri contentUri = Uri.fromFile(f);
			// From KITKAT on, the single file is scanned by URI; older versions send a
			// media-mounted broadcast carrying the file URI instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);
			} else {
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED, contentUri));
			}
		}
	}
	
	public static File parseFilePath(String url) {
		String fileName = url.replace("/", "_").replace(":", "_");
		if (fileName.length() > 100)
			fileName = fileName.substring(0, 100);
		return new File(CardManager.getOfficialRootFile(), fileName);
	}
	
	public static File parseBlurFilePath(String url) {
		String fileName = url.replace("/", "_").replace(":", "_");
		if (fileName.length() > 100)
			fileName = fileName.substring(0, 100);
		// The suffix is added after truncation, so blur names can reach 105 characters.
		fileName += "_blur";
		return new File(CardManager.getOfficialRootFile(), fileName);
	}
	
	public static boolean hasExisted(String url) {
		// The adapter uses this to test whether a recommended original is already cached at its
		// parseFilePath location.
		return parseFilePath(url).exists();
	}
	
	/**
	 * Shows thumbnails from its own copy of the thumb list, and reads the enclosing activity's
	 * original list to decide dimming.
	 */
	public class RecommendPicsAdapter extends BaseAdapter {
		private Context mContext;
		private List<String> mDatas;

		public RecommendPicsAdapter(Context con) {
			mContext = con;
		}
		
		public int getCount() {
			return mDatas == null ? 0 : mDatas.size();
		}

		public String getItem(int position) {
			return mDatas.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public void setDatas(List<String> list){
			// The old items are cleared before copying. A null list leaves the adapter empty, or
			// with a null list if it was never set, and getCount then returns 0.
			if(mDatas != null){
				mDatas.clear();
			}
			
			if(list != null){
				if(mDatas == null){
					mDatas = new ArrayList<String>();
				}
				
				mDatas.addAll(list);
			}
			
			notifyDataSetChanged();
		}
		

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Uses the ViewHolder pattern: new cells are inflated and tagged, and recycled cells
			// reuse the tagged holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.user_back_recommend_pics_grid_item, null);

				holder.pic = (SquareImageView) convertView.findViewById(R.id.iv_recommend_pic);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String strPath = getItem(position);
			XGlideUtils.loadImage(holder.pic, strPath);
			// A thumbnail is shown undimmed only when its original URL is non-empty and its file
			// already exists locally. Otherwise, or when the original list is null or shorter than
			// the position, a 30%-black filter is applied.
			if(LangUtils.isNotEmpty(mRecommendPicsOriginal) && (position < mRecommendPicsOriginal.size())){
				boolean hasDownload = LangUtils.isNotEmpty(mRecommendPicsOriginal.get(position)) && hasExisted(mRecommendPicsOriginal.get(position));
				if(hasDownload){
					holder.pic.setColorFilter(null);
				}else{
					holder.pic.setColorFilter(mContext.getResources().getColor(R.color.alpha_30_percent_black));
				}
			}else{
				holder.pic.setColorFilter(mContext.getResources().getColor(R.color.alpha_30_percent_black));
			}
			
			return convertView;
		}

		private class ViewHolder {
			private SquareImageView pic;
		}

	}
}
