/*
 * Shows a swipeable full-screen gallery of the photo URLs passed in the launching intent and lets
 * the user save the visible photo to disk. onCreate reads the URL list and start index from the
 * intent extras, which the nested PhotoViewPagerIntent sets, then builds a PhotoPagerAdapter and
 * attaches it to the ViewPager. The save button appears only for a page whose image the adapter
 * reports as loaded, checked on page change and through the loadingSuccess callback. A click
 * downloads the current URL through OkHttp, writes it under CardManager's root path and broadcasts
 * a media scan, while a shared counter caps concurrent saves at five.
 */
package com.dorbeza.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter's loading callback so the save button can appear once the visible page
 * finishes loading.
 */
public class PhotoViewPagerActivity extends BaseActivity implements PhotoPagerAdapter.OnPicLoadingHandler {

    public static final String EXTRA_TOTAL_PHOTOS = "TOTAL_PHOTOS";
    public static final String EXTRA_CURRENT_ITEM = "CURRENT_ITEM";
    /**
     * Limit on saves running at once; onClick refuses a new save once the counter reaches it.
     */
    private static final int MAX_DOWNLOAD_THREAD_NUMBER = 5;

    private ViewPager mViewPager;
    private TextView tvProgress, tvSavePic;

    private PhotoPagerAdapter mPagerAdapter;

    /**
     * Number of downloads in flight, raised in onClick and lowered on each completion path of the
     * OkHttp callback; volatile so the read in onClick sees updates made on the callback thread.
     */
    private volatile int mCurrentDownloadingNumber = 0;

    private int mCurrentItem = 0;
    private List<String> mListTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewpager);
        // initData must run first, because initView reads mListTotal and attaches mPagerAdapter.
        initData();
        initView();
    }

    private void initData() {
        // Falls back to the first page when no index is passed.
        mCurrentItem = getIntent().getIntExtra(EXTRA_CURRENT_ITEM, 0);
        mListTotal = getIntent().getStringArrayListExtra(EXTRA_TOTAL_PHOTOS);
        mPagerAdapter = new PhotoPagerAdapter(this, mListTotal);
        mPagerAdapter.setPicLoadingHandler(this);
    }

    private void initView() {
        tvProgress = (TextView) findViewById(R.id.tv_pager_progress);
        // The counter is 1-based: a start index of 2 with 5 photos shows "3/5".
        tvProgress.setText(String.format("%d/%d", mCurrentItem + 1, mListTotal.size()));

        tvSavePic = (TextView) findViewById(R.id.tv_save_pic);
        tvSavePic.setOnClickListener(this);
        // Hidden until the adapter reports the visible image as loaded.
        tvSavePic.setVisibility(View.GONE);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(mCurrentItem);
        // Keeps one page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                tvProgress.setText(String.format("%d/%d", i + 1, mListTotal.size()));
                // Re-checks save availability for each page, so swiping to an image that is still
                // loading hides the button again.
                if (mPagerAdapter.getLoadingPicResult(i)) {
                    tvSavePic.setVisibility(View.VISIBLE);
                } else {
                    tvSavePic.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Synchronized so increments from the UI thread and decrements from OkHttp's callback thread
     * do not overwrite each other.
     */
    private synchronized void addDownloadingNumber(int delta) {
        mCurrentDownloadingNumber += delta;
    }

    private void galleryAddPic(String fullpath) {
        if (!LangUtils.isEmpty(fullpath)) {
            File f = new File(fullpath);
            Uri contentUri = Uri.fromFile(f);
            // KitKat and later scan the single file; older versions send the mounted broadcast,
            // which triggers a rescan of storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Make it available in the media collection
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(tvSavePic)) {

            String currentPhotoPath = mListTotal.get(mViewPager.getCurrentItem());
            final String dstPhotoPath = CardManager.getOfficialRootPath() + "/" + (currentPhotoPath.replace("/", "_"))+".jpg";

            // An existing file counts as already saved, so the success toast is shown without
            // downloading again.
            if (new File(dstPhotoPath).exists()) {
                ViewUtils.showToast(getString(R.string.save_pic_success, dstPhotoPath), Toast.LENGTH_LONG);
                return;
            }

            if (mCurrentDownloadingNumber >= MAX_DOWNLOAD_THREAD_NUMBER) {
                ViewUtils.showToast(getString(R.string.saving_too_much, MAX_DOWNLOAD_THREAD_NUMBER), Toast.LENGTH_LONG);
                return;
            }

            // Clamps a negative counter to zero before a slot is taken.
            if (mCurrentDownloadingNumber < 0) {
                mCurrentDownloadingNumber = 0;
            }
            addDownloadingNumber(1);
            ViewUtils.showToast(getString(R.string.saving_pic), Toast.LENGTH_LONG);

            // The request is queued asynchronously, so onClick returns at once and the result
            // arrives later on OkHttp's thread.
            OkHttpClient mOkHttpClient = new OkHttpClient();
            Request request = new Request.Builder().url(currentPhotoPath).build();
            Call call = mOkHttpClient.newCall(request);
            call.enqueue(new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    ViewUtils.showToast(getString(R.string.save_pic_fail_tip), Toast.LENGTH_LONG);
                    addDownloadingNumber(-1);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if(response !=null){
                        LogUtils.d("#### code=%s; msg=%s", response.code(), response.message());
                    }
                    // Only HTTP 200 is written to disk; any other code, or a null response, goes
                    // to the else branch.
                    if (response != null && response.code() == 200) {
                        byte[] buf = new byte[4096];
                        int len = 0;
                        FileOutputStream fos = null;
                        BufferedInputStream bis = null;
                        BufferedOutputStream bos = null;
                        try {
                            long total = 0;
                            fos = new FileOutputStream(new File(dstPhotoPath));
                            long sum = total + response.body().contentLength();
                            bis = new BufferedInputStream(response.body().byteStream());
                            bos = new BufferedOutputStream(fos);
                            // Copies the body in 4096-byte chunks until read returns -1 at the end
                            // of the stream.
                            while ((len = bis.read(buf)) != -1) {
                                bos.write(buf, 0, len);
                                total += len;
                            }
                            // Flushes the buffered bytes before the media scan so the scanner sees
                            // the complete file.
                            bos.flush();
                            galleryAddPic(dstPhotoPath);
                            ViewUtils.showToast(getString(R.string.save_pic_success, dstPhotoPath), Toast.LENGTH_LONG);

                        } catch (Exception e) {
                            // Write errors remove the partial file and show a failure; the finally
                            // block still releases the slot.
                            e.printStackTrace();
                            new File(dstPhotoPath).delete();
                            ViewUtils.showToast(getString(R.string.save_pic_fail_tip), Toast.LENGTH_LONG);
                        } finally {
                            if (bis != null) {
                                try {
                                    bis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (bos != null) {
                                bos.close();
                            }
                            // Frees the download slot whether the copy succeeded or failed.
                            addDownloadingNumber(-1);
                        }


                    } else {
                        addDownloadingNumber(-1);
                        if (response == null) {
                            ViewUtils.showToast(getString(R.string.save_pic_fail_tip), Toast.LENGTH_LONG);
                        } else {
                            ViewUtils.showToast(getString(R.string.save_pic_fail, response.message()), Toast.LENGTH_LONG);
                            // Closes the unread body of a non-200 response to release its
                            // connection.
                            response.body().close();
                        }
                    }
                }
            });

        }
    }

    /**
     * Launch intent bound to this activity whose setters write the same extra keys that initData
     * reads.
     */
    @SuppressLint("ParcelCreator")
    public static class PhotoViewPagerIntent extends Intent {

        public PhotoViewPagerIntent(Context packageContext) {
            super(packageContext, PhotoViewPagerActivity.class);
        }

        public void setCurrentIndex(int currentIndex) {
            putExtra(EXTRA_CURRENT_ITEM, currentIndex);
        }

        public void setTotalPhotoes(ArrayList<String> totalPhotoes) {
            putStringArrayListExtra(EXTRA_TOTAL_PHOTOS, totalPhotoes);
        }
    }

    @Override
    public void loadingSuccess(int position) {
        if(mViewPager.getCurrentItem()==position){
            tvSavePic.setVisibility(View.VISIBLE);
        }
    }
}
