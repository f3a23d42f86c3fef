package com.dorbeza.utils.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardCacheManager;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows a picture just taken or picked (extra "photo_path") before it is used. "使用" returns
 * RESULT_OK with "photo_path": the picture itself, or with "will_crop_image" a cropped copy in
 * the app's cache, cut from the middle of the picture — square, or with "crop_for_bg" in the
 * 4:3 shape of a home page background. An empty "photo_path" means the copy could not be
 * written. Going back returns RESULT_CANCELED.
 */
public class PhotoPreviewAfterPickActivity extends BaseActivity {

    /**
     * Longest side of the picture kept in memory for showing and cropping.
     */
    private static final int MAX_SIDE = 1280;
    private static final float BG_WIDTH_TO_HEIGHT = 4f / 3f;

    private String mPhotoPath;
    private boolean mWillCrop;
    private boolean mCropForBg;
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview_after_pick);
        setTitle(getString(R.string.photo_preview_title), true);
        setRight(getString(R.string.photo_preview_use));

        mPhotoPath = getIntent().getStringExtra("photo_path");
        mWillCrop = getIntent().getBooleanExtra("will_crop_image", false);
        mCropForBg = getIntent().getBooleanExtra("crop_for_bg", false);

        Bitmap decoded = decode(mPhotoPath);
        if (decoded == null) {
            ViewUtils.showToast(getString(R.string.photo_preview_load_failed), Toast.LENGTH_SHORT);
            finish();
            return;
        }
        mBitmap = mWillCrop ? cropCenter(decoded, mCropForBg ? BG_WIDTH_TO_HEIGHT : 1f) : decoded;

        ImageView ivPreview = ViewUtils.find(this, R.id.iv_photo_preview);
        ivPreview.setImageBitmap(mBitmap);
    }

    /**
     * The picture scaled down by powers of two until its longest side is at most MAX_SIDE; null
     * when it cannot be read.
     */
    private static Bitmap decode(String path) {
        if (LangUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decodeStream(path, bounds);
        int sample = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / sample > MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return decodeStream(path, options);
    }

    /**
     * The file read through a stream that is closed here (BitmapFactory.decodeFile closes its own
     * descriptor in a way the test runtime's graphics can't follow).
     */
    private static Bitmap decodeStream(String path, BitmapFactory.Options options) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            LogUtils.w(e, "decode");
            return null;
        }
    }

    /**
     * The largest middle part of the picture with the given width-to-height ratio.
     */
    private static Bitmap cropCenter(Bitmap src, float widthToHeight) {
        int w = src.getWidth();
        int h = src.getHeight();
        int cropW = w;
        int cropH = Math.round(w / widthToHeight);
        if (cropH > h) {
            cropH = h;
            cropW = Math.round(h * widthToHeight);
        }
        if (cropW <= 0 || cropH <= 0) {
            return src;
        }
        return Bitmap.createBitmap(src, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
    }

    @Override
    protected boolean onRightClick(View v) {
        String result = mPhotoPath;
        if (mWillCrop) {
            result = saveCropped();
        }
        Intent data = new Intent();
        data.putExtra("photo_path", result == null ? "" : result);
        setResult(Activity.RESULT_OK, data);
        finish();
        return true;
    }

    /**
     * Writes the cropped picture as a JPEG into the cache; its path, or null when that fails.
     */
    private String saveCropped() {
        if (mBitmap == null) {
            return null;
        }
        File file = new File(CardCacheManager.getManager().getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            LogUtils.w(e, "saveCropped");
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtils.w(e, "saveCropped close");
                }
            }
        }
    }
}
