/*
 * Shows a background image in an ImageView, taking it from a local file derived from the image URL
 * or downloading it first. The download uses one shared OkHttpClient and a tag counter, so each
 * new download cancels the one still pending. The body goes to a temporary file that is renamed to
 * the final path, and Glide then loads that file on the handler thread.
 */
package com.dorbeza.utils;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorbeza.activity.UserBkgSettingActivity;
import com.dorbeza.manager.CardManager;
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

public class BackImageHelper {
    /**
     * Created on the first download and reused by every later call.
     */
    private static OkHttpClient mOkHttpClient;
    /**
     * Tag of the latest download. A call cancels the current tag, then increments it, so the first
     * call cancels 433 (nothing pending) and uses 434, and the next call cancels 434.
     */
    private static int mCurrentCallTag = 433;
    /**
     * cardImg is both the download URL and the input parseFilePath maps to the local cache file.
     */
    public static void loadImgToBKG(String cardImg,final ImageView bkgImg){
        final File dstPhotoFile = UserBkgSettingActivity.parseFilePath(cardImg);
        // A cached file skips the network entirely.
        if (dstPhotoFile.exists()){
            Uri uri = Uri.fromFile(dstPhotoFile);
            // Shows the placeholder while loading and the error drawable on failure, decoding at
            // most 800x800 before the centre crop.
            Glide.with(CardManager.getApplicationContext()).load(uri).centerCrop()
                    .placeholder(R.drawable.ic_merchant_default_photo)
                    .error(R.drawable.profiles_bg_720)
                    .override(800, 800)
                    .into(bkgImg);
        } else {
            if (mOkHttpClient == null){
                mOkHttpClient = new OkHttpClient();
            }
            mOkHttpClient.cancel(mCurrentCallTag);
            ++mCurrentCallTag;
            Request request = new Request.Builder()
                            .url(cardImg)
                            .tag(mCurrentCallTag)
                            .build();
            Call call = mOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                }

                // OkHttp runs this callback on a background thread, which is why the ImageView
                // update below is handed to ViewUtils.runInHandlerThread.
                @Override public void onResponse(Response response) throws IOException {
                    if (response != null) {
                        LogUtils.d("2424 updateUserBackImg code=%s; msg=%s",
                                response.code(),response.message());
                        // Non-200 bodies are closed here because only a 200 body is read, and then
                        // closed, below.
                        if (response.code() != 200) {
                            response.body().close();
                        }
                    }
                    if (response != null && response.code() == 200){
                        BufferedInputStream input = null;
                        long total = 0;
                        long current = 0;
                        BufferedOutputStream output = null;
                        try {
                            // The body is written under a "_cardimg" suffix and renamed only after
                            // the loop ends, so a failed download never leaves the final file for
                            // the exists() check above.
                            File tmpDst = new File(dstPhotoFile.getAbsolutePath() + "_cardimg");

                            if (tmpDst.exists()){
                                tmpDst.delete();
                            }
                            FileOutputStream fileOutputStream = new FileOutputStream(tmpDst);
                            // contentLength may be -1 when the size is unknown, and total is used
                            // only in the progress log.
                            total = total + response.body().contentLength();
                            input = new BufferedInputStream(response.body().byteStream());
                            output = new BufferedOutputStream(fileOutputStream);
                            byte data[] = new byte[4096];
                            int count;
                            while ((count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                                current = current + count;
                                LogUtils.d("2424 total=%s; current=%s",total,current);
                            }
                            // Pushes buffered bytes to the file before the rename.
                            output.flush();
                            if (tmpDst.exists()){
                                tmpDst.renameTo(dstPhotoFile);
                            }
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    Uri uri = Uri.fromFile(dstPhotoFile);
                                    Glide.with(CardManager.getApplicationContext()).load(uri).centerCrop()
                                            .placeholder(R.drawable.ic_merchant_default_photo)
                                            .error(R.drawable.profiles_bg_720)
                                            .override(800, 800)
                                            .into(bkgImg);
                                }
                            });
                        } catch (Exception e) {
                            // On failure the view keeps its current image, and the finally block
                            // still closes both streams.
                            e.printStackTrace();
                            return;
                        } finally {
                            // IOExceptions from close leave onResponse through its throws clause.
                            if (input != null)
                                input.close();
                            if (output != null)
                                output.close();
                        }
                    } 
                }

            });	
        }
    }
}
