package com.dorbeza.utils.photopicker;

import android.content.Context;
import android.content.Intent;

/**
 * Intent that opens the app's photo picker screen (com.dorbeza.utils.photopicker.PhotoPickerActivity,
 * named by class name) with its options as extras. The picker returns the chosen file paths as
 * the string list extra "SELECTED_PHOTOS".
 */
public class PhotoPickerIntent extends Intent {

    public static final String PICKER_ACTIVITY = "com.dorbeza.utils.photopicker.PhotoPickerActivity";

    public static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    public static final String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";
    public static final String EXTRA_CROP_IMAGE_AFTER_PICK = "CROP_IMAGE_AFTER_PICK";
    public static final String EXTRA_CROP_IMAGE_FOR_BG_AFTER_PICK = "CROP_IMAGE_FOR_BG_AFTER_PICK";

    public PhotoPickerIntent(Context packageContext) {
        setClassName(packageContext, PICKER_ACTIVITY);
    }

    /** How many photos may be chosen. */
    public void setPhotoMaxCount(int photoCount) {
        putExtra(EXTRA_MAX_COUNT, photoCount);
    }

    /** Whether the picker offers taking a photo with the camera. */
    public void setShowCamera(boolean showCamera) {
        putExtra(EXTRA_SHOW_CAMERA, showCamera);
    }

    /** Whether the picked photo is cropped before it is returned. */
    public void setCropImageAfterPick(boolean crop) {
        putExtra(EXTRA_CROP_IMAGE_AFTER_PICK, crop);
    }

    /** Whether the picked photo is cropped to the background's shape before it is returned. */
    public void setCropImageForBgAfterPick(boolean crop) {
        putExtra(EXTRA_CROP_IMAGE_FOR_BG_AFTER_PICK, crop);
    }
}
