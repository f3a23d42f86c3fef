/*
 * Lets the user choose picture paths from a grid and hands them back to the caller. onCreate reads
 * the options and creates the adapter, then loadPhotos fills mPhotos, which PhotoAdapter reads,
 * while mSelected holds the choices; only this class changes either list, and each change is
 * followed by notifyDataSetChanged. Taps go through onCellClick to toggle or takePhoto, the right
 * button goes through onRightClick to finishWith or the crop screen, and onActivityResult
 * completes both round trips. With the camera cell shown, each grid position is one more than its
 * index in mPhotos.
 */
package com.dorbeza.utils.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.utils.XGlideUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.SquareImageView;
import com.dorbeza.xx.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * The photo picker that PhotoPickerIntent opens: the gallery's pictures (here the files that the
 * system property {@value #GALLERY_PROPERTY} names, standing in for the device), with a
 * camera cell in front when "SHOW_CAMERA" is set. Up to "MAX_COUNT" pictures are chosen (9 by
 * default); "完成" returns their paths as the string list "SELECTED_PHOTOS" with RESULT_OK. With
 * "CROP_IMAGE_AFTER_PICK" (square) or "CROP_IMAGE_FOR_BG_AFTER_PICK" (background shape) the
 * first chosen picture is cropped in PhotoPreviewAfterPickActivity and the cropped file is
 * returned instead.
 */
public class PhotoPickerActivity extends BaseActivity {

    /**
     * Used when the intent carries no "MAX_COUNT" extra.
     */
    private static final int DEFAULT_MAX_COUNT = 9;
    /**
     * The two request codes tell onActivityResult whether a camera result or a crop result came
     * back.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 6601;
    private static final int REQUEST_CODE_CROP = 6602;

    private int mMaxCount;
    private boolean mShowCamera;
    private boolean mCrop;
    private boolean mCropForBg;

    /**
     * Absolute picture paths in grid order. Loading skips duplicates, and camera shots are
     * inserted at the front.
     */
    private final ArrayList<String> mPhotos = new ArrayList<String>();
    /**
     * Chosen paths in the order they were chosen. Cropping uses only the first one.
     */
    private final ArrayList<String> mSelected = new ArrayList<String>();
    private PhotoAdapter mAdapter;
    private ImageCaptureManager mCaptureManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);

        Intent intent = getIntent();
        // Clamped to at least 1, so a "MAX_COUNT" of 0 or below behaves like single choice.
        mMaxCount = Math.max(1, intent.getIntExtra(PhotoPickerIntent.EXTRA_MAX_COUNT, DEFAULT_MAX_COUNT));
        // The camera cell is shown unless the caller turns it off.
        mShowCamera = intent.getBooleanExtra(PhotoPickerIntent.EXTRA_SHOW_CAMERA, true);
        mCrop = intent.getBooleanExtra(PhotoPickerIntent.EXTRA_CROP_IMAGE_AFTER_PICK, false);
        mCropForBg = intent.getBooleanExtra(PhotoPickerIntent.EXTRA_CROP_IMAGE_FOR_BG_AFTER_PICK, false);
        mCaptureManager = new ImageCaptureManager(this);

        setTitle(getString(R.string.photo_picker_title), true);
        // Sets the right button's label before anything is chosen, for example with 0 of 9.
        updateDoneText();

        GridView gridView = ViewUtils.find(this, R.id.gv_photo_picker);
        gridView.setEmptyView(ViewUtils.find(this, R.id.tv_photo_picker_empty));
        // The adapter must exist before loadPhotos runs, because loadPhotos ends with
        // mAdapter.notifyDataSetChanged.
        mAdapter = new PhotoAdapter();
        gridView.setAdapter(mAdapter);

        loadPhotos();
    }

    /**
     * The Java system property that stands in for the device's gallery: image files, or folders
     * whose image files are taken (newest first), separated by commas or the path separator.
     */
    public static final String GALLERY_PROPERTY = "card.gallery";

    /**
     * Reads the pictures of the gallery that {@link #GALLERY_PROPERTY} names, in its order,
     * keeping those whose file exists.
     */
    private void loadPhotos() {
        mPhotos.clear();
        // With the property unset, the empty string splits into one blank entry, which the loop
        // skips, leaving an empty grid.
        String gallery = System.getProperty(GALLERY_PROPERTY, "");
        // Splits on a character class of comma and File.pathSeparator, so "/a.jpg,/pics" yields
        // two entries.
        for (String name : gallery.split("[," + File.pathSeparator + "]")) {
            if (LangUtils.isEmpty(name.trim())) {
                continue;
            }
            File file = new File(name.trim());
            // A folder contributes only its direct children. Subfolders fail addPhoto's isFile
            // test and are not searched.
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                // listFiles returns null when the folder cannot be read, and that entry is
                // skipped.
                if (files == null) {
                    continue;
                }
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        // Compares b to a, so the newest files come first.
                        return Long.compare(b.lastModified(), a.lastModified());
                    }
                });
                for (File f : files) {
                    addPhoto(f);
                }
            } else {
                addPhoto(file);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void addPhoto(File file) {
        // Lower-casing with Locale.ROOT makes "IMG.JPG" match under any device locale.
        String lower = file.getName().toLowerCase(Locale.ROOT);
        boolean isImage = lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".gif") || lower.endsWith(".webp") || lower.endsWith(".bmp");
        // A file named twice, or both directly and through its folder, keeps its first position
        // only.
        if (isImage && file.isFile() && !mPhotos.contains(file.getAbsolutePath())) {
            mPhotos.add(file.getAbsolutePath());
        }
    }

    /**
     * A tap on a cell: the camera cell takes a photo, a picture cell is chosen or let go.
     */
    private void onCellClick(int position) {
        // With the camera cell shown, position 0 is the camera and position 3 maps to mPhotos
        // index 2.
        if (mShowCamera && position == 0) {
            takePhoto();
        } else {
            toggle(mPhotos.get(mShowCamera ? position - 1 : position));
        }
    }

    private void toggle(String path) {
        // Tapping an already chosen picture always lets it go, even when the limit is reached.
        if (mSelected.contains(path)) {
            mSelected.remove(path);
        } else if (mMaxCount == 1) {
            // With room for one picture, a new choice replaces the old one.
            mSelected.clear();
            mSelected.add(path);
        } else if (mSelected.size() < mMaxCount) {
            mSelected.add(path);
        } else {
            ViewUtils.showToast(getString(R.string.photo_picker_max, mMaxCount), Toast.LENGTH_SHORT);
            return;
        }
        // Refreshes the count label and redraws the grid so each cell's choice layer matches
        // mSelected.
        updateDoneText();
        mAdapter.notifyDataSetChanged();
    }

    private void updateDoneText() {
        setRight(getString(R.string.photo_picker_done, mSelected.size(), mMaxCount));
    }

    private void takePhoto() {
        try {
            // dispatchTakePictureIntent creates the target file before the camera starts. That
            // file is what onActivityResult checks later.
            startActivityForResult(mCaptureManager.dispatchTakePictureIntent(), REQUEST_CODE_TAKE_PHOTO);
        } catch (IOException e) {
            // IOException means the target file could not be created.
            ViewUtils.showToast(getString(R.string.take_photo_failed), Toast.LENGTH_SHORT);
        } catch (RuntimeException e) {
            // No camera application.
            ViewUtils.showToast(getString(R.string.take_photo_failed), Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected boolean onRightClick(View v) {
        // With nothing chosen, the screen stays open and only a toast is shown.
        if (mSelected.isEmpty()) {
            ViewUtils.showToast(getString(R.string.photo_picker_none), Toast.LENGTH_SHORT);
            return true;
        }
        // Either crop flag sends only the first chosen picture to be cropped. With three chosen,
        // the other two are not returned.
        if (mCrop || mCropForBg) {
            Intent intent = new Intent(this, PhotoPreviewAfterPickActivity.class);
            intent.putExtra("photo_path", mSelected.get(0));
            intent.putExtra("will_crop_image", true);
            intent.putExtra("crop_for_bg", mCropForBg);
            startActivityForResult(intent, REQUEST_CODE_CROP);
        } else {
            finishWith(mSelected);
        }
        return true;
    }

    private void finishWith(ArrayList<String> photos) {
        Intent data = new Intent();
        // The same "SELECTED_PHOTOS" key that PhotoPickerIntent's callers read.
        data.putStringArrayListExtra("SELECTED_PHOTOS", photos);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or crop leaves the picker unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            String path = mCaptureManager.getCurrentPhotoPath();
            File file = LangUtils.isEmpty(path) ? null : new File(path);
            // createTempFile leaves the file empty, so a zero length means the camera wrote
            // nothing.
            if (file == null || !file.exists() || file.length() == 0) {
                ViewUtils.showToast(getString(R.string.take_photo_failed), Toast.LENGTH_SHORT);
                return;
            }
            // The new picture comes first and is chosen when there is room.
            mPhotos.add(0, path);
            // In single choice the new shot replaces the old choice. Otherwise it is chosen only
            // below the limit, so with 9 of 9 chosen it appears but stays unchosen.
            if (mMaxCount == 1) {
                mSelected.clear();
            }
            if (mSelected.size() < mMaxCount) {
                mSelected.add(path);
            }
            updateDoneText();
            mAdapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_CODE_CROP && data != null) {
            // An empty "photo_path" means the cropped copy could not be saved. The caller then
            // gets RESULT_OK with an empty list.
            String cropped = data.getStringExtra("photo_path");
            ArrayList<String> photos = new ArrayList<String>();
            if (LangUtils.isNotEmpty(cropped)) {
                photos.add(cropped);
            }
            finishWith(photos);
        }
    }

    /**
     * The camera cell (when shown), then the pictures; a chosen picture wears the choice layer.
     */
    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra cell when the camera is shown.
            return mPhotos.size() + (mShowCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            if (mShowCamera) {
                // null marks the camera cell, and getView draws the camera icon for it.
                return position == 0 ? null : mPhotos.get(position - 1);
            }
            return mPhotos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell;
            SquareImageView ivPhoto;
            ImageView ivChoice;
            TextView tvName;
            // A recycled cell is unpacked by child index, so the addView order below (photo,
            // choice layer, name) must stay the same.
            if (convertView instanceof FrameLayout) {
                cell = (FrameLayout) convertView;
                ivPhoto = (SquareImageView) cell.getChildAt(0);
                ivChoice = (ImageView) cell.getChildAt(1);
                tvName = (TextView) cell.getChildAt(2);
            } else {
                cell = new FrameLayout(PhotoPickerActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ivPhoto = new SquareImageView(PhotoPickerActivity.this);
                ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(ivPhoto, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ivChoice = new ImageView(PhotoPickerActivity.this);
                ivChoice.setScaleType(ImageView.ScaleType.FIT_XY);
                cell.addView(ivChoice, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                // The file's name, so that a picture can be told (and tapped) by it.
                tvName = new TextView(PhotoPickerActivity.this);
                tvName.setSingleLine(true);
                tvName.setTextSize(10f);
                cell.addView(tvName, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
            }
            // The listener is replaced on every bind, so a recycled cell reports its current
            // position.
            final int cellPosition = position;
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCellClick(cellPosition);
                }
            });

            String path = (String) getItem(position);
            if (path == null) {
                // Clears the choice layer and name a recycled picture cell may still carry.
                ivPhoto.setImageResource(R.drawable.btn_account_add);
                ivChoice.setVisibility(View.GONE);
                tvName.setText("");
            } else {
                tvName.setText(new File(path).getName());
                // The placeholder is set before the asynchronous load, so a recycled cell does not
                // keep showing its previous picture.
                ivPhoto.setImageResource(R.drawable.default_pic_album);
                XGlideUtils.loadImage(ivPhoto, path, true);
                // Choice is looked up by path, so the layer follows the picture when camera shots
                // shift positions.
                if (mSelected.contains(path)) {
                    ivChoice.setImageResource(R.drawable.photo_choose_layer);
                    ivChoice.setVisibility(View.VISIBLE);
                } else {
                    ivChoice.setVisibility(View.GONE);
                }
            }
            return cell;
        }
    }
}
