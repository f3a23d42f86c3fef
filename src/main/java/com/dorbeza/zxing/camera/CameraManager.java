package com.dorbeza.zxing.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the camera of the QR scanner: a frame is the image file that the Java system property
 * "card.camera.image" names (what the camera would see), or nothing while the property is unset or the
 * file is missing or unreadable.
 */
public final class CameraManager {

    /** The setting that names the image file the camera "sees". */
    public static final String PROP_IMAGE = "card.camera.image";

    /** Frames wider or higher than this are scaled down before decoding. */
    private static final int MAX_FRAME_SIZE = 1200;

    private CameraManager() {
    }

    /**
     * The current frame, or null when the camera sees nothing.
     */
    public static Bitmap takeFrame() {
        String path = System.getProperty(PROP_IMAGE, "").trim();
        if (path.length() == 0) {
            return null;
        }
        byte[] bytes = read(new File(path));
        if (bytes == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        while (bounds.outWidth / sample > MAX_FRAME_SIZE || bounds.outHeight / sample > MAX_FRAME_SIZE) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /** The file's bytes, or null when it is missing or unreadable. */
    private static byte[] read(File file) {
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
            }
        }
    }
}
