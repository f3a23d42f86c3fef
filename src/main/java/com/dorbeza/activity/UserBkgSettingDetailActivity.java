/*
 * Shows a swipeable pager of remote photos, downloads the full image for the selected page to a
 * local file, and returns the chosen index to the caller once that file exists. The URL list comes
 * from the launching intent. Each page selection calls downloadPic, which cancels the previous
 * request by tag, increments the tag, and streams the body to a "_tmp" file that is renamed into
 * place. Progress and button state are posted through ViewUtils.runInHandlerThread. Pages load
 * from the local file path, so the adapter rebuilds them once a download finishes.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.CircleProgressBar;
import com.dorbeza.xx.R;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class UserBkgSettingDetailActivity extends BaseActivity {

    /**
     * Intent extra key for the index of the page to open first; defaults to 0 when absent.
     */
    public static final String EXTRA_CURRENT_ITEM = "CURRENT_ITEM";

    public static final String EXTRA_TOTAL_PHOTOS_THUMB = "TOTAL_PHOTOS_THUMB";

    /**
     * Intent extra key for the string list of photo URLs; each URL is mapped to a local file by
     * UserBkgSettingActivity.parseFilePath.
     */
    public static final String EXTRA_TOTAL_PHOTOS_ORIGINAL = "TOTAL_PHOTOS_ORIGINAL";

    private ViewPager mViewPager;

    private TextView tvSetUserBkg;

    private CircleProgressBar mCircleProgressBar;

    private int mCurrentItem = 0;

    private List<String> mListOriginal;

    private RecommendPicsPagerAdapter mPagerAdapter;

    private OkHttpClient mOkHttpClient;

    /**
     * Tag on the latest request. downloadPic cancels by this tag and then increments it, so cancel
     * only ever targets the most recent call, both on reselection and in onDestroy.
     */
    private int mCurrentCallTag = 777;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_bkg_setting_detail);
        mTitleBar.setBackPressedImageResource(R.drawable.btn_back_white);
        getTitleTextView().setTextColor(Color.WHITE);
        initData();
        initView();
        // The title is 1-based: opening at item 2 of a 5-entry list gives "3/5". The page listener
        // is attached only after setCurrentItem, so the first page's download has to be started
        // here.
        setTitle(String.format("%d/%d", mCurrentItem + 1, mListOriginal.size()), true);
        downloadPic(mListOriginal.get(mCurrentItem));
    }

    @Override
    protected boolean isTitleBarOverlay() {
        return true;
    }

    private void initData() {
        mCurrentItem = getIntent().getIntExtra(EXTRA_CURRENT_ITEM, 0);
        // onCreate needs this list, since it calls size() and get() on it straight away.
        mListOriginal = getIntent().getStringArrayListExtra(EXTRA_TOTAL_PHOTOS_ORIGINAL);
        mPagerAdapter = new RecommendPicsPagerAdapter();
        mOkHttpClient = new OkHttpClient();
    }

    private void initView() {
        mCircleProgressBar = (CircleProgressBar) findViewById(R.id.progress_bar);
        tvSetUserBkg = (TextView) findViewById(R.id.tv_set_user_bkg);
        tvSetUserBkg.setOnClickListener(this);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // Shows the bar at 0 unless the current photo is already on disk; see updateProgressBar.
        updateProgressBar(0);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(mCurrentItem);
        // Keeps up to three pages on each side alive, so rebuilt pages reappear without a
        // reinflate on every swipe.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int positon, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                setTitle(String.format("%d/%d", position + 1, mListOriginal.size()));
                downloadPic(mListOriginal.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * The bar is visible only for progress in 0..99 and only while the current page's file is
     * missing (or the list is empty). A value of 100, or a negative one, hides it. Work is posted
     * through ViewUtils.runInHandlerThread because the download callback also calls this.
     */
    private void updateProgressBar(final int progress) {
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (progress >= 0 && progress < 100
                        && (!LangUtils.isNotEmpty(mListOriginal) || !UserBkgSettingActivity.hasExisted(mListOriginal.get(mViewPager.getCurrentItem())))) {
                    mCircleProgressBar.setVisibility(View.VISIBLE);
                    mCircleProgressBar.setProgress(progress);
                } else {
                    mCircleProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.equals(tvSetUserBkg)) {
            // The result carries the current index under "SELECTED_PHOTO_INDEX", and only once
            // that page's file exists. Otherwise a toast asks the user to wait and the screen
            // stays open.
            if (UserBkgSettingActivity.hasExisted(mListOriginal.get(mViewPager.getCurrentItem()))) {
                Intent intent = new Intent();
                intent.putExtra("SELECTED_PHOTO_INDEX", mViewPager.getCurrentItem());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                ViewUtils.showToast("请稍后，未完成图片下载...", 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any unfinished download when the screen is destroyed.
        mOkHttpClient.cancel(mCurrentCallTag);
    }

    private void downloadPic(String currentPhotoPath) {
        // Refreshed first, so the button and bar match the newly selected page even when the file
        // already exists and no request is made.
        refreshSettingBtn();
        final File dstPhotoFile = UserBkgSettingActivity.parseFilePath(currentPhotoPath);
        if (!dstPhotoFile.exists()) {
            //中断上一个照片的下载
            mOkHttpClient.cancel(mCurrentCallTag);
            // Incremented after cancelling, so the new request gets its own tag and a later cancel
            // cannot hit the old one.
            mCurrentCallTag++;
            Request request = new Request.Builder()
                    .url(currentPhotoPath)
                    .tag(mCurrentCallTag)
                    .build();
            Call call = mOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    LogUtils.d("2424 downloadPic onFailure e=%s", e);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (response != null) {
                        LogUtils.d("2424 code=%s; msg=%s", response.code(), response.message());
                        // A non-200 response only has its body closed; nothing is written and the
                        // bar is left unchanged.
                        if (response.code() != 200) {
                            response.body().close();
                        }
                    }
                    if (response != null && response.code() == 200) {
                        long current = 0;
                        BufferedInputStream input = null;
                        BufferedOutputStream output = null;
                        try {
                            // Downloads into a sibling "_tmp" file so the real path, which
                            // hasExisted and the pager read, appears only after the copy
                            // completes. A leftover temp file from an earlier attempt is removed
                            // first.
                            File tmpDst = new File(dstPhotoFile.getAbsolutePath() + "_tmp");
                            if (tmpDst.exists()) {
                                tmpDst.delete();
                            }
                            FileOutputStream fileOutputStream = new FileOutputStream(tmpDst);

                            // current is still 0 here, so total is just the body length. If the
                            // length is unknown, contentLength returns -1, progress turns negative
                            // and updateProgressBar hides the bar.
                            long total = response.body().contentLength() + current;
                            input = new BufferedInputStream(response.body().byteStream());
                            output = new BufferedOutputStream(fileOutputStream);
                            byte data[] = new byte[4096];
                            int count;
                            while ((count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                                current += count;
                                // Multiplying before dividing keeps integer precision: 2048 of
                                // 8192 bytes gives 100*2048/8192 = 25.
                                long progress = 100 * current / total;
                                updateProgressBar((int) progress);
                            }
                            output.flush();
                            if (tmpDst.exists()) {
                                // Renamed only after flush, so the final file is complete. The
                                // media scan then registers it.
                                tmpDst.renameTo(dstPhotoFile);
                            }
                            galleryAddPic(dstPhotoFile);
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    // getItemPosition returns POSITION_NONE, so this rebuilds
                                    // every page and the finished one now loads from disk.
                                    // refreshSettingBtn then sets progress to 100, which hides the
                                    // bar.
                                    mPagerAdapter.notifyDataSetChanged();
                                    refreshSettingBtn();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure while writing removes the partial temp file and hides
                            // the bar by passing 100.
                            new File(dstPhotoFile.getAbsolutePath() + "_tmp").delete();
                            updateProgressBar(100);
                        } finally {
                            if (input != null) {
                                // Both streams are closed whether or not the copy succeeded.
                                // Closing the buffered output also closes the underlying file
                                // stream.
                                input.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Each page loads its image from the local file path, not the URL. Until that file exists,
     * Glide shows the default drawable. Images are decoded at most 800x800 and center-cropped.
     */
    private class RecommendPicsPagerAdapter extends PagerAdapter {

        private LayoutInflater mLayoutInflater;

        public RecommendPicsPagerAdapter() {
            mLayoutInflater = LayoutInflater.from(UserBkgSettingDetailActivity.this);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.user_bkg_setting_photo_pager_item, container, false);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_pager);
            Uri uri = Uri.fromFile(UserBkgSettingActivity.parseFilePath(mListOriginal.get(position)));
            try {
                Glide.with(UserBkgSettingDetailActivity.this)
                        .load(uri)
                        .centerCrop()
                        .placeholder(R.drawable.ic_merchant_default_photo)
                        .error(R.drawable.ic_merchant_default_photo)
                        .override(800, 800)
                        .into(imageView);
            } catch (OutOfMemoryError e) {
                // An out-of-memory error while starting the load is only logged; the page view is
                // still added and returned.
                e.printStackTrace();
            }
            container.addView(itemView);
            return itemView;
        }

        @Override
        public int getCount() {
            return mListOriginal.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the view itself, so identity
            // comparison suffices.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        // Recreate all pages on notifyDataSetChanged so downloaded photos are shown
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    private void refreshSettingBtn() {
        // The button takes the white style and the bar is hidden (100) when the current page's
        // file exists. Otherwise it turns grey and the bar is reset to 0.
        if (UserBkgSettingActivity.hasExisted(mListOriginal.get(mViewPager.getCurrentItem()))) {
            tvSetUserBkg.setTextColor(getResources().getColorStateList(R.color.btn_white_text));
            tvSetUserBkg.setBackgroundResource(R.drawable.corners_trans_stroke_white);
            updateProgressBar(100);
        } else {
            tvSetUserBkg.setTextColor(getResources().getColor(R.color.dialog_gray));
            tvSetUserBkg.setBackgroundResource(R.drawable.corners_trans_stroke_gray);
            updateProgressBar(0);
        }
    }

    private void galleryAddPic(File file) {
        if (file != null && file.exists()) {
            final Uri contentUri = Uri.fromFile(file);
            // From KitKat on, only the single file is sent to the media scanner. Earlier versions
            // broadcast ACTION_MEDIA_MOUNTED with the file URI instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri));
            }
        }
    }
}
