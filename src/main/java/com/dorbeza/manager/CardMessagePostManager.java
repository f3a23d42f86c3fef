/*
 * Uploads user-written circle messages and their images to a web service in the background, and
 * keeps failed or pending messages in preferences so they can be listed and retried. postMessage
 * records each message in the shared static mPostingMsgs list and queues a MessagePosterRunnable
 * on a one-thread executor. That runnable sends each pending local image through
 * ImagePosterRunnable tasks on a two-thread executor and waits on a latch for them. The text is
 * posted only after every image upload has succeeded. The result is reported through EventBus, and
 * the message leaves mPostingMsgs once a final state is sent.
 */
package com.dorbeza.manager;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.model.CardCircle;
import com.dorbeza.model.CardOrder;
import com.dorbeza.model.event.CircleMsgPostStateEvent;
import com.dorbeza.model.event.MerchantMomentsUploadEvents;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.UploadPicFileUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.RequestQueueManager;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public class CardMessagePostManager {
    private static final String CHARSET = "utf-8"; //设置编码
    private static CardMessagePostManager _instance;
    /**
     * With a single thread, messages are published one at a time in submission order. It is static
     * and reassigned in postMessage after cancelPost has shut it down.
     */
    private static ExecutorService MSG_POSTER_EXECUTOR = Executors.newFixedThreadPool(1);
    /**
     * Runs up to two image uploads at once, for the same or for different messages.
     */
    private static ExecutorService IMAGE_POSTER_EXECUTOR = Executors.newFixedThreadPool(2);
    /**
     * Messages queued or in progress, compared with CardCircle.equals. Access is guarded by the
     * singleton's monitor: postMessage and getUnPostMsgs are synchronized instance methods, and
     * notifyPostStateChanged locks getInstance() explicitly.
     */
    private static volatile ArrayList<CardCircle> mPostingMsgs = new ArrayList<CardCircle>();
    public final static UrlRequest imgPosterUrl = new UrlRequest("xxquan/upload_img");

    private CardMessagePostManager() {}

    public synchronized static CardMessagePostManager getInstance() {
        if (_instance == null) {
            _instance = new CardMessagePostManager();
        }
        return _instance;
    }

    /**
     * Rebuilds every stored message from preferences and leaves out any that equal an entry in
     * mPostingMsgs, so a message being uploaded right now is not offered for a second retry. Marks
     * are trimmed before lookup. Unparseable entries are skipped, and their stack trace is
     * printed. The result is empty, never null, when nothing is stored.
     */
    public synchronized List<CardCircle> getUnPostMsgs() {
        List<CardCircle> unPostMsgs = new ArrayList<CardCircle>();
        String[] marks = getMessageMarks();
        if (marks != null && marks.length > 0) {
            for (String mark : marks) {
                if (LangUtils.isNotEmpty(mark.trim())) {
                    String strMessage = IOUtils.getPreferenceValue("msg_content_" + mark.trim());
                    if (LangUtils.isNotEmpty(strMessage.trim())) {
                        JSONObject j = WebUtils.parseJsonObject(strMessage);
                        if (j != null) {
                            try {
                                CardCircle cc = CardCircle.fromJson(j);
                                if (cc != null) {
                                    boolean isPosting = false;
                                    LogUtils.d("v3131 getUnPostMsgs mPostingMsgs.size(): %s", mPostingMsgs.size());
                                    if (mPostingMsgs != null && mPostingMsgs.size() > 0) {
                                        for (CardCircle postingMsg : mPostingMsgs) {
                                            if (postingMsg.equals(cc)) {
                                                isPosting = true;
                                                LogUtils.d("v3131 getUnPostMsgs continue cardMessage: %s", cc.getContent());
                                                break;
                                            }
                                        }
                                    }
                                    if (!isPosting) {
                                        LogUtils.d("v3131 getUnPostMsgs unPostMsgs.add(cc);");
                                        unPostMsgs.add(cc);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return unPostMsgs;
    }

    /**
     * Ignores a message equal to one already in flight, so calling it twice for the same message
     * queues it only once. The message goes into mPostingMsgs before it is submitted, and
     * notifyPostStateChanged takes it out again after its final state.
     */
    public synchronized void postMessage(CardCircle cardMessage) {
        if (cardMessage != null) {
            if (mPostingMsgs != null && mPostingMsgs.size() > 0) {
                for (CardCircle postingMsg : mPostingMsgs) {
                    if (postingMsg.equals(cardMessage)) {
                        LogUtils.d("2626 cardMsgPost return cardMessage: %s", cardMessage.getContent());
                        return;
                    }
                }
            }
            if (mPostingMsgs == null) {
                mPostingMsgs = new ArrayList<>();
            }
            // After cancelPost both executors are shut down, and execute would reject new tasks,
            // so fresh pools replace them here.
            if (MSG_POSTER_EXECUTOR.isShutdown()) {
                MSG_POSTER_EXECUTOR = Executors.newFixedThreadPool(1);
            }
            if (IMAGE_POSTER_EXECUTOR.isShutdown()) {
                IMAGE_POSTER_EXECUTOR = Executors.newFixedThreadPool(2);
            }
            mPostingMsgs.add(cardMessage);
            MSG_POSTER_EXECUTOR.execute(new MessagePosterRunnable(cardMessage));
        }
    }

    private static synchronized String encodeMsgMark(CardCircle cardMessage) {
        return encodeMsgMark(cardMessage.getMerchantID(), cardMessage.getOrderID(), cardMessage.getMsgType(), cardMessage.getCourseType());
    }

    /**
     * Builds the storage key merchantID_orderID_msgType_courseType; for example merchant 12, order
     * 345, type 1, course 0 gives "12_345_1_0". Two messages with the same four values share one
     * stored slot.
     */
    private static synchronized String encodeMsgMark(long merchantID, long orderID, int msgType, int courseType) {
        String mark = "";
        mark += merchantID + "_" + orderID + "_" + msgType + "_" + courseType;
        return mark;
    }

    /**
     * Stores the message under its mark and keeps the mark list free of duplicates. Existing marks
     * are copied except the current one, blank ones are dropped, and the current mark is appended
     * last. For example, "a,b,c" saved with b becomes "a,c,b". An earlier copy with the same mark
     * is overwritten.
     */
    public synchronized static void saveMessageMark(CardCircle cardMessage) {
        StringBuilder existedLocalMessages = new StringBuilder();
        String[] marks = getMessageMarks();
        String currentMsgMark = encodeMsgMark(cardMessage);
        if (marks != null && marks.length > 0) {
            for (String mark : marks) {
                if (!mark.equals(currentMsgMark)) {
                    if (LangUtils.isNotEmpty(mark.trim())) {
                        existedLocalMessages.append(mark).append(",");
                    }
                }
            }
        }
        existedLocalMessages.append(currentMsgMark);
        IOUtils.savePreferenceValue("local_failed_msg_ids", existedLocalMessages.toString());
        LogUtils.d("#### saveMessageMark : %s", existedLocalMessages.toString());
        // The content is stored as cardMessage.toString(), and readers parse it back with
        // WebUtils.parseJsonObject and CardCircle.fromJson.
        IOUtils.savePreferenceValue("msg_content_" + currentMsgMark, cardMessage.toString());
        LogUtils.d("#### saveMessageMark key=%s, content=%s", "msg_content_" + currentMsgMark, cardMessage.toString());
    }

    /**
     * Returns null rather than an empty array when no list is stored. Callers check for null
     * before looping.
     */
    private synchronized static String[] getMessageMarks() {
        String existedLocalMessages = IOUtils.getPreferenceValue("local_failed_msg_ids");
        return LangUtils.isNotEmpty(existedLocalMessages) ? existedLocalMessages.split(",") : null;
    }

    /**
     * Copies every other non-blank mark with a trailing comma. For example, removing b from
     * "a,b,c" stores "a,c,", and String.split ignores the trailing empty piece when the list is
     * read back. When nothing is left, the key is removed.
     */
    public synchronized static void removeMessageMark(CardCircle cardMessage) {
        StringBuilder existedLocalMessages = new StringBuilder();
        String[] marks = getMessageMarks();
        String currentMsgMark = encodeMsgMark(cardMessage);
        if (marks != null && marks.length > 0) {
            for (String mark : marks) {
                if (!mark.equals(currentMsgMark)) {
                    if (LangUtils.isNotEmpty(mark.trim())) {
                        existedLocalMessages.append(mark).append(",");
                    }
                }
            }
        }
        LogUtils.d("#### removeMessageMark currentMsgMark: %s", currentMsgMark);
        if (LangUtils.isEmpty(existedLocalMessages.toString())) {
            IOUtils.removePreferenceValue("local_failed_msg_ids");
        } else {
            IOUtils.savePreferenceValue("local_failed_msg_ids", existedLocalMessages.toString());
        }
        // The content entry is deleted along with its mark, so a later save starts clean.
        IOUtils.removePreferenceValue("msg_content_" + currentMsgMark);
        LogUtils.d("#### removeMessageMark key=%s, content=%s", "msg_content_" + currentMsgMark, IOUtils.getPreferenceValue("msg_content_" + currentMsgMark));
    }

    /**
     * The order's class type fills the courseType part of the mark.
     */
    public synchronized static CardCircle getLocalMessage(CardOrder cardOrder, int msgType) {
        return getLocalMessage(cardOrder.getMerchantID(), cardOrder.getOrderID(), msgType, cardOrder.getClassType());
    }

    /**
     * Looks up the one stored message whose mark equals this key. Unlike getUnPostMsgs, marks are
     * compared without trimming. Returns null when there is no such mark, when its content is
     * blank, or when it fails to parse as JSON.
     */
    public synchronized static CardCircle getLocalMessage(long merchantID, long orderID, int msgType, int courseType) {
        String currentMark = encodeMsgMark(merchantID, orderID, msgType, courseType);
        LogUtils.d("#### getLocalMessage currentMark=%s", currentMark);
        String[] marks = getMessageMarks();
        if (marks != null && marks.length > 0) {
            for (String mark : marks) {
                if (mark.equals(currentMark)) {
                    String strMessage = IOUtils.getPreferenceValue("msg_content_" + currentMark);
                    if (LangUtils.isNotEmpty(strMessage.trim())) {
                        JSONObject j = WebUtils.parseJsonObject(strMessage);
                        if (j != null) {
                            return CardCircle.fromJson(j);
                        }
                    }
                }
            }
        }
        return null;
    }

    public void cancelPost() {
        if (MSG_POSTER_EXECUTOR != null) {
            // shutdown lets queued posts finish but rejects new ones. A later postMessage call
            // recreates these static executors before submitting.
            MSG_POSTER_EXECUTOR.shutdown();
        }
        if (IMAGE_POSTER_EXECUTOR != null) {
            IMAGE_POSTER_EXECUTOR.shutdown();
        }
    }

    /**
     * Carries one message through image upload, publishing and state notification. It runs on
     * MSG_POSTER_EXECUTOR, so only one message runs at a time.
     */
    public static class MessagePosterRunnable implements Runnable {
        private CardCircle mCardMessage;

        public MessagePosterRunnable(CardCircle cardMessage) {
            mCardMessage = cardMessage;
        }

        @Override
        public void run() {
            boolean bImagePostSuccess;
            boolean bMessagePostSuccess = false;
            // State 0 signals that posting has started. Only states other than 0 remove the
            // message from mPostingMsgs.
            notifyPostStateChanged(mCardMessage, 0);
            // When offline or logged out, nothing is sent and the message goes straight to the
            // failure path with state 2.
            if (CardSessionManager.getSessionManager().isOnLine() && CardSessionManager.getSessionManager().isLogin()) {
                if (LangUtils.isNotEmpty(mCardMessage.getImgs())) {
                    List<Integer> imgIndexes = new ArrayList<Integer>();
                    for (int i = 0; i < mCardMessage.getImgs().size(); i++) {
                        CardCircle.CircleImage ci = mCardMessage.getImgs().get(i);
                        // Only images that have no server id, no URL and an existing local file
                        // are uploaded. Images uploaded on an earlier attempt keep their id and
                        // are not sent again on a retry.
                        if (LangUtils.isEmpty(ci.getImgId()) && LangUtils.isEmpty(ci.getImgUrl()) && LangUtils.isNotEmpty(ci.getImgLocalPath()) && new File(ci.getImgLocalPath()).exists()) {
                            imgIndexes.add(i);
                        }
                    }

                    if (LangUtils.isNotEmpty(imgIndexes)) {
                        LogUtils.d("#### MessagePoster imgIndexes=%s", imgIndexes);
                        // The latch releases once every image task has finished, whatever the
                        // result. The counter starts at the number of images and drops by one only
                        // for each confirmed upload. For example, with 3 images of which 2
                        // succeed, it ends at 1 and the message is not published.
                        final CountDownLatch end = new CountDownLatch(imgIndexes.size());
                        final AtomicInteger atomicInteger = new AtomicInteger(imgIndexes.size());
                        for (int index : imgIndexes) {
                            IMAGE_POSTER_EXECUTOR.execute(new ImagePosterRunnable(mCardMessage.getImgs(), index, end, atomicInteger));
                        }

                        try {
                            LogUtils.d("#### MessagePoster end.await(); before");
                            // If this thread is interrupted, the wait ends early and the counter
                            // is read as it stands.
                            end.await();
                            LogUtils.d("#### MessagePoster end.await(); after");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (atomicInteger.get() > 0) {
                            bImagePostSuccess = false;
                        } else {
                            bImagePostSuccess = true;
                        }

                        LogUtils.d("#### MessagePoster atomicInteger.get()=%s", atomicInteger.get());
                    } else {
                        bImagePostSuccess = true;
                    }
                } else {
                    bImagePostSuccess = true;
                }

                // The text is published only once every image upload has succeeded, so an image
                // failure leaves the message unpublished.
                if (bImagePostSuccess) {
                    bMessagePostSuccess = publishMessageWeb(mCardMessage);
                } else {
                    bMessagePostSuccess = false;
                }
            }

            if (bMessagePostSuccess) {
                // On success the stored mark and content are deleted, so getUnPostMsgs no longer
                // returns the message. On failure the stored copy is left as it is.
                CardMessagePostManager.removeMessageMark(mCardMessage);
                ViewUtils.showToast(ViewUtils.getString(R.string.post_msg_success), Toast.LENGTH_SHORT);
                EventBus.getDefault().post(new MerchantMomentsUploadEvents(true));
            } else{
                ViewUtils.showToast(ViewUtils.getString(R.string.post_msg_fail), Toast.LENGTH_SHORT);
            }
            notifyPostStateChanged(mCardMessage, bMessagePostSuccess ? 1 : 2);
        }

        /**
         * Posts a CircleMsgPostStateEvent: 0 for started, 1 for success, 2 for failure. For 1 and
         * 2 it first removes the first equal entry from mPostingMsgs, under the same manager
         * monitor that postMessage uses, so the message can be posted again later.
         */
        public synchronized void notifyPostStateChanged(CardCircle cardMessage, int state) {
            if (state != 0) {
                LogUtils.d("2626 cardMsgPost notifyPostStateChanged cardMessage=%s", cardMessage.getContent());
                synchronized (CardMessagePostManager.getInstance()) {
                    if (mPostingMsgs != null && mPostingMsgs.size() > 0) {
                        for (Iterator<CardCircle> iterator = mPostingMsgs.iterator(); iterator.hasNext(); ) {
                            CardCircle postingMsg = iterator.next();
                            if (postingMsg.equals(cardMessage)) {
                                iterator.remove();
                                LogUtils.d("2626 cardMsgPost notifyPostStateChanged remove cardMessage=%s", cardMessage.getContent());
                                break;
                            }
                        }
                    }
                }
            }
            EventBus.getDefault().post(new CircleMsgPostStateEvent(cardMessage, state));
        }

        /**
         * Sends the message as a form-encoded POST. Returns true only when the HTTP status is 200,
         * the JSON reply has code 0 and its data is a non-negative id. In that case the id is
         * stored on the message through setCircleID. An IOException is printed and gives false.
         * The connection is always disconnected.
         */
        private synchronized boolean publishMessageWeb(CardCircle mMessageByMe) {
            boolean bRes = false;
            UrlRequest r = new UrlRequest("xxquan/post");
            LogUtils.d("#### publishMessage url=%s", r.getUrl());

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(r.getUrl()).openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false); //post方式不能设置缓存，需手动设置为false
                String COOKIE_KEY = "Cookie";
                String sessionId = RequestQueueManager.getToken();
                //Cookie请求
                if (sessionId.length() > 0) {
                    conn.setRequestProperty(COOKIE_KEY, sessionId);
                }
                /**
                 * 设置请求报文头
                 */
                conn.setRequestProperty("Charset", CardMessagePostManager.CHARSET);
                conn.setRequestProperty("connection", "keep-alive");

                /**
                 * 正式建立HTTP连接
                 */
                conn.connect();

                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                StringBuilder sbPostContent = new StringBuilder();
                // Type 2 uses a shorter form with only content, msg_type and an optional gid.
                // Every other type sends gid, content, subhead, msg_type, order_id and
                // course_type.
                if (mMessageByMe.getMsgType() != 2) {
                    sbPostContent.append(
                            URLEncoder.encode("gid",CardMessagePostManager.CHARSET)).append("="
                    ).append(
                            URLEncoder.encode(LangUtils.parseString(mMessageByMe.getMerchantID()), CardMessagePostManager.CHARSET)
                    ).append("&").append(
                            URLEncoder.encode("content", CardMessagePostManager.CHARSET)
                    ).append("=").append(
                            URLEncoder.encode(mMessageByMe.getContent(), CardMessagePostManager.CHARSET)
                    ).append("&").append(
                            URLEncoder.encode("subhead", CardMessagePostManager.CHARSET)
                    ).append("=").append(
                            URLEncoder.encode(mMessageByMe.getSubHead(), CardMessagePostManager.CHARSET)
                    ).append("&").append(
                            URLEncoder.encode("msg_type", CardMessagePostManager.CHARSET)
                    ).append("=").append(
                            URLEncoder.encode(LangUtils.parseString(mMessageByMe.getMsgType()), CardMessagePostManager.CHARSET)
                    ).append("&").append(
                            URLEncoder.encode("order_id", CardMessagePostManager.CHARSET)
                    ).append("=").append(
                            URLEncoder.encode(LangUtils.parseString(mMessageByMe.getOrderID()), CardMessagePostManager.CHARSET)
                    ).append("&").append(
                            URLEncoder.encode("course_type", CardMessagePostManager.CHARSET)
                    ).append("=").append(
                            URLEncoder.encode(LangUtils.parseString(mMessageByMe.getCourseType()), CardMessagePostManager.CHARSET)
                    );

                } else {
                    // gid is sent only for a merchant id of 0 or more. For example, a type-2
                    // message with id -1 and content "hi" sends just "content=hi&msg_type=2".
                    if (mMessageByMe.getMerchantID() > -1) {
                        sbPostContent.append(
                                URLEncoder.encode("gid", CardMessagePostManager.CHARSET)
                        ).append("=").append(
                                URLEncoder.encode(LangUtils.parseString(mMessageByMe.getMerchantID()), CardMessagePostManager.CHARSET)
                        ).append("&");
                    }

                    sbPostContent.append(
                            URLEncoder.encode("content", CardMessagePostManager.CHARSET)
                    ).append("=").append(
                            URLEncoder.encode(mMessageByMe.getContent(), CardMessagePostManager.CHARSET)
                    ).append("&").append(
                            URLEncoder.encode("msg_type", CardMessagePostManager.CHARSET)
                    ).append("=").append(
                            URLEncoder.encode(LangUtils.parseString(mMessageByMe.getMsgType()), CardMessagePostManager.CHARSET)
                    );


                }

                // Image ids are sent as one JSON-encoded value under imgs. When getImgIDs is
                // empty, the field is left out.
                if (LangUtils.isNotEmpty(mMessageByMe.getImgIDs())) {
                    String strImgIDs = WebUtils.java2jsonValue(mMessageByMe.getImgIDs()).toString();
                    if (LangUtils.isNotEmpty(strImgIDs)) {
                        sbPostContent.append("&").append(
                                URLEncoder.encode("imgs", CardMessagePostManager.CHARSET)
                        ).append("=").append(
                                URLEncoder.encode(strImgIDs, CardMessagePostManager.CHARSET)
                        );
                    }
                }

                String postContent = sbPostContent.toString();
                LogUtils.d("#### publishMessage postContent=%s", postContent);

                dos.write(postContent.getBytes());
                dos.flush();
                dos.close();


                // Any status other than 200 leaves the result false, and the body is not read.
                int resCode = conn.getResponseCode();
                LogUtils.d("#### publishMessage resCode=%s", resCode);
                if (resCode == 200) {
                    InputStream is = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuffer sb = new StringBuffer();
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    if (is != null) {
                        is.close();
                    }

                    String content = sb.toString();
                    if (LangUtils.isNotEmpty(content)) {
                        JSONObject j = WebUtils.parseJsonObject(content);
                        if (j != null) {
                            LogUtils.d("#### publishMessage j=%s", j);
                            int code = WebUtils.getJsonInt(j, "code", -1);
                            if (code == 0) {
                                int messageID = WebUtils.getJsonInt(j, "data");
                                // A code of 0 alone is not enough; a negative data value still
                                // counts as failure.
                                if (messageID >= 0) {
                                    LogUtils.d("#### messageID=%s", messageID);
                                    mMessageByMe.setCircleID(messageID);
                                    bRes = true;
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return bRes;
        }

    }

    /**
     * Uploads one image of a message and writes the server's id back into the shared image list at
     * imgIndex. It reports through the shared counter and latch that MessagePosterRunnable waits
     * on.
     */
    public static class ImagePosterRunnable implements Runnable {
        private int imgIndex;
        private ArrayList<CardCircle.CircleImage> imgs;
        private CountDownLatch end;
        private AtomicInteger atomicInteger;

        public ImagePosterRunnable(ArrayList<CardCircle.CircleImage> imgs, int imgIndex, CountDownLatch end, AtomicInteger atomicInteger) {
            this.imgIndex = imgIndex;
            this.imgs = imgs;
            this.end = end;
            this.atomicInteger = atomicInteger;
        }

        @Override
        public void run() {
            try {
                // When the index is out of range or the file is missing, nothing is uploaded. The
                // counter then stays up, which makes the whole message fail.
                if (imgs != null && imgs.size() > imgIndex) {
                    File imgFile = new File(imgs.get(imgIndex).getImgLocalPath());
                    if (imgFile.exists()) {
                        UploadPicFileUtils.uploadImage(imgFile, "img", imgPosterUrl.getUrl(), null, new UploadPicFileUtils.OnUploadProcessListener() {
                            @Override
                            public void initUpload(int fileSize) {
                            }

                            @Override
                            public void onUploadProcess(int uploadSize) {
                                // 上传进度回调
                            }

                            @Override
                            public void onUploadDone(int responseCode, String content) {
                                // Here a response code of 1, not an HTTP status, marks a completed
                                // upload. Any other code, or empty content, is only logged.
                                if (responseCode == 1 && LangUtils.isNotEmpty(content)) {
                                    JSONObject j = WebUtils.parseJsonObject(content);
                                    if (j != null) {
                                        LogUtils.d("#### ImagePoster j=%s", j);
                                        int code = WebUtils.getJsonInt(j, "code", -1);
                                        if (code == 0) {
                                            // The counter drops as soon as the reply has code 0,
                                            // even when data holds no id. In that case the image
                                            // counts as uploaded but gets no id. The drop counts
                                            // only if this callback runs before uploadImage
                                            // returns, because the latch is counted down right
                                            // after that call.
                                            atomicInteger.getAndDecrement();
                                            String img_id = WebUtils.getJsonString(j, "data");
                                            if (LangUtils.isNotEmpty(img_id)) {
                                                // Both image threads can write into the same list at
                                                // once, so the write is guarded by a class-wide
                                                // lock.
                                                synchronized (ImagePosterRunnable.class) {
                                                    imgs.get(imgIndex).setImgId(img_id);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    LogUtils.d("#### onUploadDone responseCode:%s; content = %s", responseCode, content);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Counting down in finally releases the waiting message thread even after an
                // exception or a skipped upload. Without it, end.await would never return.
                end.countDown();
            }
        }
    }
}
