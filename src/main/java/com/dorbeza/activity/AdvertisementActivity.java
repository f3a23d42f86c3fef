/*
 * Shows promotional ads in a paging screen with one indicator dot per ad, and remembers which ads
 * the user has already seen. At start it renders the ads saved in the "ad_save_data" preference
 * while an asynchronous request fetches the current list. On success the fetched list is saved
 * with its "new" flags carried over, and the screen reloads from the preference. Seen ad IDs build
 * up in the space-separated "ad_glance_position" preference, which getRandomGlancePos uses to open
 * on an unseen ad, preferring priority 1. Closing or going back saves adLists through
 * CardDataManager and finishes with result code 7.
 */
package com.dorbeza.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.adapter.AdvertisementPagerAdapter;
import com.dorbeza.manager.CardActivityManager;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.model.AdvertisementMessage;
import com.dorbeza.utils.AdvertisementsHelper;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.utils.ZoomOutPageTransformer;
import com.dorbeza.view.ViewPagerCompat;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AdvertisementActivity extends Activity implements View.OnClickListener {

    private AdvertisementPagerAdapter adapter;
    private ViewPager mViewPager;
    private ImageView closeImg;
    /**
     * The adapter shows this same list instance. initList refills it in place, so each change is
     * followed by adapter.setLists.
     */
    private ArrayList<AdvertisementMessage> adLists = new ArrayList<>();
    /**
     * Holds one dot per ad at matching indices; initDot rebuilds it.
     */
    private ImageView[] imageViews;
    private ImageView imageView;
    private ViewGroup group;
    /**
     * Index chosen by getRandomGlancePos when the skim preference is "-1". initDot highlights it
     * in that case.
     */
    private int glancePos;
    /**
     * Static, so it outlives the activity. It is cleared and refilled on each successful fetch and
     * used only to copy flags onto fetched ads.
     */
    static ArrayList<AdvertisementMessage> mSDAdvertisements = new ArrayList<>(); // 本地存储的广告

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.ttt_activity_before_login);
        // Width fills the screen and height wraps the content, so the screen shows as a band
        // rather than full height.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        initViews();
        initData();
        CardManager.logUmengEvent("activities_open");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        CardActivityManager.onResumed(this);
    }

    @Override
    public void onBackPressed() {
        // Back saves adLists without clearing it, unlike the close button; both return code 7 with
        // a fade.
        CardDataManager.save(adLists);
        Intent mIntent = new Intent();
        setResult(7, mIntent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void initViews() {
        mViewPager = (ViewPager) findViewById(R.id.id_viewpager);
        closeImg = (ImageView) findViewById(R.id.dialog_close_btn);
        group = (ViewGroup) findViewById(R.id.viewGroup);
        closeImg.setOnClickListener(this);
    }

    private void initData() {
        adapter = new AdvertisementPagerAdapter(AdvertisementActivity.this, adLists);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(new GuidePageChangeListener());
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mViewPager.setOffscreenPageLimit(2);
        // The request runs asynchronously, so the saved ads below are shown first and replaced if
        // it succeeds.
        fetchNetAdvertisements();

        initViewData();

        // Runs after initViewData has filled adLists, because it indexes into that list.
        setViewPagerPos();
    }

    /**
     * 设置viewpager的位置，初始化小圆点
     */
    private void setViewPagerPos() {
        String skim = IOUtils.getPreferenceValue("ad_skim_position");
        // "-1" means pick the starting ad from the glance history. An empty value starts at page
        // 0, and any other value is parsed as the page index.
        if ("-1".equals(skim)) {
            glancePos = getRandomGlancePos();
            // With no ads, or with an index past the end, it falls back to page 0. Otherwise the
            // chosen ad is shown first, so it is marked as seen.
            if (0 == adLists.size() || adLists.size() <= glancePos) {
                mViewPager.setCurrentItem(0);
                updateDot(0);
            } else {
                saveGlancePos(adLists.get(glancePos).getAdID());
                mViewPager.setCurrentItem(glancePos);
                updateDot(glancePos);
            }
        } else if (skim.equals("")) {
            mViewPager.setCurrentItem(0);
        } else {
            mViewPager.setCurrentItem(LangUtils.parseInt(skim));
        }
    }

    private int getRandomGlancePos() {
        // The preference holds seen ad IDs separated by spaces; for example, "5 9 " trims and
        // splits into ["5","9"].
        String[] glanceP = IOUtils.getPreferenceValue("ad_glance_position").trim().split(" ");
        int totalLen = 0;
        totalLen = 0 == adLists.size() ? 0 : adLists.size();
        if (0 != totalLen) {
            int count = 0;
            String[] total = new String[totalLen];
            List<String> glanceList = Arrays.asList(glanceP);
            for (int i = 0; i < totalLen; i++)
                total[i] = String.valueOf(adLists.get(i).getAdID());
            // 去除已经快速浏览过的广告
            String[] newArray = new String[totalLen];
            // Unseen IDs are packed at the front of newArray in adLists order, and slots past
            // count stay null.
            for (int j = 0; j < totalLen; j++) {
                if (!glanceList.contains(total[j])) newArray[count++] = total[j];
            }
            if (LangUtils.isNotEmpty(adLists)) { //确保不会出现越界
                // 优先考虑新增加的广告：正序查找
                for (int o = 0; o < newArray.length; o++) {
                    if (LangUtils.isNotEmpty(newArray[o])) {
                        for (int l = 0; l < totalLen; l++) {
                            if (String.valueOf(adLists.get(l).getAdID()).equals(newArray[o]) && 1 == adLists.get(l).getAdPrio()) {
                                return l;
                            }
                        }
                    }
                }
                // 再找一张从来没有快速浏览过的
                if (LangUtils.isNotEmpty(newArray[0])) {
                    for (int k = 0; k < totalLen; k++) {
                        if (String.valueOf(adLists.get(k).getAdID()).equals(newArray[0])) {
                            return k;
                        }
                    }
                }
            }
        }
        return 0;
    }

    private void initViewNullData() {
        adLists.clear();
        adapter.setLists(adLists);
        initDot();
    }

    private void initViewData() {
        adapter.setLists(adLists);
        // initList clears adLists before parsing, so this replaces the contents rather than
        // appending.
        initList(IOUtils.getPreferenceValue("ad_save_data"));
        if (LangUtils.isNotEmpty(adLists)) {
            // Sorting, the adapter update and dot creation are posted through
            // ViewUtils.runInHandlerThread. Collections.sort uses AdvertisementMessage's natural
            // order.
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    Collections.sort(adLists);
                    adapter.setLists(adLists);
                    initDot();
                }
            });
        } else {
            // With no ads, the dots are cleared right away and imageViews becomes an empty array.
            initViewNullData();
        }
    }

    private void initList(String strADdata) {
        adLists.clear();
        if (LangUtils.isNotEmpty(strADdata)) {
            JSONObject adData = WebUtils.parseJsonObject(strADdata);
            adLists.addAll(AdvertisementsHelper.fetchSDAdvertisements(adData));
        }
    }

    private void initDot() {
        // Old dots are removed first, so repeated loads (at start and after a fetch) don't stack
        // up.
        group.removeAllViews();
        imageViews = new ImageView[adLists.size()];
        for (int i = 0; i < adLists.size(); i++) {
            imageView = new ImageView(this);
            imageView.setLayoutParams(new LayoutParams(ViewUtils.rp(18), ViewUtils.rp(18)));
            imageViews[i] = imageView;
            // The highlighted dot is the stored skim position, or glancePos when the stored value
            // is -1.
            int skimPos = LangUtils.parseInt(IOUtils.getPreferenceValue("ad_skim_position"));
            skimPos = -1 == skimPos ? glancePos : skimPos;
            if (i == skimPos) {
                imageViews[i].setImageResource(R.drawable.ic_dot_chosed);
            } else {
                imageViews[i].setImageResource(R.drawable.ic_dot_normal);
            }

            imageViews[i].setPadding(ViewUtils.rp(5), 0, ViewUtils.rp(5), 0);
            group.addView(imageViews[i]);
        }
    }

    private void updateDot(int position) {
        // An out-of-range position highlights nothing, but every other dot is still reset to
        // normal.
        if (position >= 0 && position < imageViews.length) {
            imageViews[position].setImageResource(R.drawable.ic_dot_chosed);
        }

        for (int i = 0; i < imageViews.length; i++) {
            if (position != i && null != imageViews[i])
                imageViews[i].setImageResource(R.drawable.ic_dot_normal);
        }
    }

    class GuidePageChangeListener implements ViewPager.OnPageChangeListener, ViewPagerCompat.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int status) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positonOffsetPixel) {

        }

        @Override
        public void onPageSelected(int position) {
            // avoid index out of bound exception
            if (adLists.size() > position) {
                // Each page the user swipes to is recorded as seen and gets the highlighted dot.
                saveGlancePos(adLists.get(position).getAdID());
                updateDot(position);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == closeImg) {
            // Close saves, then empties adLists and the adapter before finishing.
            CardDataManager.save(adLists);
            Intent mIntent = new Intent();
            adLists.clear();
            adapter.setLists(adLists);
            setResult(7, mIntent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        CardActivityManager.onPaused(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CardActivityManager.onDestroyed(this);
    }

    // query Adv data
    private void fetchNetAdvertisements() {
        UrlRequest urlRequest = new UrlRequest("/client/activities/");
        LogUtils.d("#### fetchNetAdvertisements url=%s", urlRequest.getUrl());
        urlRequest.setDelegate(new UrlRequest.RequestDelegate() {

            @Override
            public void requestFinished(UrlRequest request) {
                try {
                    JSONArray array = request.getJsonArrayData();
                    // An empty or missing array leaves the saved ads and the screen untouched;
                    // requestFailed likewise does nothing.
                    if (null != array && array.size() > 0) {
                        // A list of its own: adLists belongs to the main thread, which reloads it
                        // from the saved ads below.
                        ArrayList<AdvertisementMessage> netAds = AdvertisementsHelper.fetchNetAdvertisements(array);

                        // Reloaded from the saved preference on every successful fetch, so the
                        // flags copied below reflect the latest saved state.
                        mSDAdvertisements.clear();
                        ArrayList<AdvertisementMessage> sdAds = fetchFromSD();
                        if (sdAds != null) {
                            mSDAdvertisements.addAll(sdAds);
                        }
                        int aLen = netAds.size();
                        // Each fetched ad takes the "new" flag of the saved ad with the same ID,
                        // so the flag survives a refresh. Fetched ads with no saved match keep the
                        // flag they were parsed with.
                        for (int kk = 0; kk < aLen; kk++) {
                            for (AdvertisementMessage tmpNew : mSDAdvertisements) {
                                if (netAds.get(kk).getAdID() == tmpNew.getAdID()) {
                                    netAds.get(kk).setNew(tmpNew.getNew());
                                }
                            }
                        }
                        CardDataManager.save(netAds);
                        // initViewData rereads the "ad_save_data" preference, then rebuilds
                        // adLists and the dots.
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                initViewData();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
            }
        });
        urlRequest.start();
    }

    /**
     * 保存以快速浏览过的广告
     *
     */
    public void saveGlancePos(int adId) {
        // A space is prepended so the first stored ID also matches " id ". With stored "5 7 ", id
        // 7 is found and skipped, while id 17 is appended to give "5 7 17 ". Each ID is stored
        // with a trailing space so this check also works for the last entry.
        if (!(" " + IOUtils.getPreferenceValue("ad_glance_position")).contains(" " + String.valueOf(adId) + " ")) {
            IOUtils.savePreferenceValue("ad_glance_position", IOUtils.getPreferenceValue("ad_glance_position")+String.valueOf(adId)+" ");
        }
    }

    // query Adv data to be compared
    private ArrayList<AdvertisementMessage> fetchFromSD() {
        String strADdata = IOUtils.getPreferenceValue("ad_save_data");
        ArrayList<AdvertisementMessage> tmpAdv = null;
        // Returns null when nothing is saved, so callers check for null, as fetchNetAdvertisements
        // does.
        if (!LangUtils.isEmpty(strADdata)) {
            JSONObject adData = WebUtils.parseJsonObject(strADdata);
            if (null != adData && adData.size() >= 0) {
                tmpAdv = AdvertisementsHelper.fetchSDAdvertisements(adData);
                return tmpAdv;
            }
        }
        return tmpAdv;
    }
}
