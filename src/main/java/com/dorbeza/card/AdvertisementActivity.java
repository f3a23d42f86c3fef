/*
 * Shows advertisements as a swipeable page carousel with a row of dots underneath. Pages are first
 * built from the ad data stored under the "ad_save_data" preference; meanwhile a request to
 * "/client/activities/" fetches fresh ads, copies each cached ad's "new" flag onto the matching
 * fetched ad by id, sorts the list, saves it and rebuilds the pages. adLists is static, so its
 * contents outlive an instance, and mAdViews holds one page per ad. Two preferences remember
 * viewing: "ad_glance_position" is a space-separated list of ad ids already shown, and
 * "ad_skim_position" holds the index of the last clicked ad. Both the close button and Back save
 * the list and return result code 7.
 */
package com.dorbeza.card;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeza.adapter.MyPagerAdapter;
import com.dorbeza.card.model.AdvertisementMessage;
import com.dorbeza.manager.CardActivityManager;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.utils.AdvertisementsHelper;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.utils.ZoomOutPageTransformer;
import com.dorbeza.view.SelectableRoundedImageView;
import com.dorbeza.view.ViewPagerCompat;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementActivity extends Activity implements View.OnClickListener {

    private ViewPager mViewPager;
    private List<View> mAdViews = new ArrayList<View>();
    private String strADdata;
    private MyPagerAdapter adapter;
    /**
     * Cached ads reloaded during a network refresh; they are used only to carry their "new" flags
     * over to the fetched ads.
     */
    static ArrayList<AdvertisementMessage> mSDAdvertisements = new ArrayList<AdvertisementMessage>(); // SD广告列表
    private ImageView closeImg;
    private ViewGroup group;
    private ImageView imageView;
    private ImageView[] imageViews;
    /**
     * Index chosen by getRandomGlancePos; initDot also uses it when the stored skim position is
     * "-1".
     */
    private int glancePos;

    /**
     * Static, so the list is shared across instances; initList and the network callback each clear
     * it before refilling.
     */
    private static ArrayList<AdvertisementMessage> adLists = new ArrayList<AdvertisementMessage>(); // 总广告列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.ttt_activity_before_login);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
        // Saves the current flags and returns result code 7 with a fade, the same as the close
        // button but without clearing the lists.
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
        adapter = new MyPagerAdapter(this, mAdViews);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(new GuidePageChangeListener());
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        fetchNetAdvertisements();
        initViewData();
        setViewPagerPos();

    }

    class GuidePageChangeListener implements ViewPager.OnPageChangeListener, ViewPagerCompat.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // The bounds check covers the single placeholder page shown when there are no ads; a
            // real page marks its ad id as seen and moves the dot.
            if (adLists.size() > position) {
                saveGlancePos(adLists.get(position).getAdID());
                updateDot(position);
            }
        }

    }

    /**
     * 设置viewpage当前位置
     */
    private void setViewPagerPos() {
        // "-1" means show the first unseen ad, an empty value means start at the first page, and
        // any other value is the index stored by the last ad click.
        String skim = IOUtils.getPreferenceValue("ad_skim_position");

        if ("-1".equals(skim)) {

            glancePos = getRandomGlancePos();
            if (adLists.size() != 0 && adLists.size() > glancePos) {
                mViewPager.setCurrentItem(glancePos);
                saveGlancePos(adLists.get(glancePos).getAdID());
                updateDot(glancePos);
            } else {
                mViewPager.setCurrentItem(0);
                updateDot(0);
            }
        } else if (skim.equals("")) {
            mViewPager.setCurrentItem(0);
        } else {
            mViewPager.setCurrentItem(Integer.parseInt(skim));
        }
    }

    /**
     * Returns the index of the first unseen ad (in list order) whose priority is 1, else the first
     * unseen ad, else 0. Example: ids [5,7,9] with priorities [0,1,1] and seen list "5 7 " leave
     * only id 9 unseen, and its priority is 1, so the result is 2.
     */
    private int getRandomGlancePos() {

        // Entries are separated by single spaces; an empty preference gives one empty entry, which
        // matches no id.
        String[] glancePositions = IOUtils.getPreferenceValue("ad_glance_position").trim().split(" ");

        int totalLen = adLists.size() == 0 ? 0 : adLists.size();

        if (totalLen != 0) {

            int count = 0;
            String[] total = new String[totalLen];
            List<String> glanceList = new ArrayList<String>();

            glanceList = Arrays.asList(glancePositions);

            for (int i = 0; i < totalLen; i++) {

                total[i] = String.valueOf(adLists.get(i).getAdID());
            }

            // Unseen ids are packed from the start in list order; only the first count slots are
            // filled and the rest stay null.
            String[] newArray = new String[totalLen];

            for (int j = 0; j < totalLen; ++j) {

                if (!glanceList.contains(total[j])) {
                    newArray[count] = total[j];
                    count++;
                }

            }

            if (LangUtils.isNotEmpty(adLists)) {

                for (int i = 0; i < newArray.length; i++) {
                    if (LangUtils.isNotEmpty(newArray[i])) {
                        for (int z = 0; z < totalLen; z++) {
                            if (String.valueOf(adLists.get(z).getAdID()).equals(newArray[i])) {
                                if (adLists.get(z).getAdPrio() == 1) {
                                    return z;
                                }
                            }
                        }
                    }
                }

                // No unseen ad has priority 1, so the first unseen ad is used instead.
                if (LangUtils.isNotEmpty(newArray[0])) {
                    for (int z = 0; z < totalLen; z++) {
                        if (String.valueOf(adLists.get(z).getAdID()).equals(newArray[0])) {
                            return z;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Replaces everything with a single "no advertisement" page and draws one dot for it.
     */
    private void initViewNullData() {
        mAdViews.clear();
        adLists.clear();
        adapter.setLists(mAdViews);
        LinearLayout view = (LinearLayout) View.inflate(getApplicationContext(), R.layout.ttt_viewpager_item_layout,
                null);
        SelectableRoundedImageView image = (SelectableRoundedImageView) view.findViewById(R.id.image_id);
        TextView title = (TextView) view.findViewById(R.id.image_title);
        TextView endTime = (TextView) view.findViewById(R.id.image_end_time);
        image.setBackgroundResource(R.drawable.ic_advertisement_no);
        title.setText(R.string.no_advertisement);
        endTime.setText("");
        mAdViews.add(view);
        adapter.setLists(mAdViews);

        // 广告ViewPage的小点
        initDot();
    }

    /**
     * Rebuilds every page from the stored "ad_save_data" string; adLists is reloaded from that
     * string instead of reusing what is already in memory.
     */
    private void initViewData() {
        mAdViews.clear();
        adapter.setLists(mAdViews);

        strADdata = IOUtils.getPreferenceValue("ad_save_data");

        initList(strADdata);

        if (LangUtils.isNotEmpty(adLists)) {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {

                    for (int f = 0; f < adLists.size(); f++) {

                        AdvertisementMessage ad = adLists.get(f);
                        // Final copy of the loop index so the click listener can find its ad
                        // later.
                        final int skimPos = f;
                        LinearLayout view = (LinearLayout) View.inflate(getApplicationContext(), R.layout.ttt_viewpager_item_layout,
                                null);
                        final SelectableRoundedImageView image = (SelectableRoundedImageView) view.findViewById(R.id.image_id);
                        final TextView title = (TextView) view.findViewById(R.id.image_title);
                        final TextView endTime = (TextView) view.findViewById(R.id.image_end_time);
                        final ImageView newImageMark = (ImageView) view.findViewById(R.id.new_img_mark);
                        image.setImageKey(ad.getBitmapKey());
                        newImageMark.setVisibility(ad.getNew() ? View.VISIBLE : View.GONE);
                        title.setText(ad.getAdTitle());
                        // The end text shows only the first ten characters of the ad's end value.
                        endTime.setText(String.format(getString(R.string.advertisment_end), ad.getAdEnd().substring(0, 10)));

                        mAdViews.add(view);
                        adapter.setLists(mAdViews);
                        // 设置点击事件
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A click clears the ad's "new" flag, stores its index as the skim
                                // position, saves the list, hides the mark, opens the ad URL and
                                // logs the click.
                                if (skimPos < adLists.size()) {
                                    adLists.get(skimPos).setNew(false);
                                    IOUtils.savePreferenceValue("ad_skim_position", String.valueOf(skimPos));
                                    CardDataManager.save(adLists);

                                    newImageMark.setVisibility(View.GONE);
                                    adapter.setLists(mAdViews);
                                    JumpCenter.JumpWebActivity(AdvertisementActivity.this, adLists.get(skimPos).getAdUrl());
                                    // 友盟计算活动点击量
                                    CardManager.logUmengEvent("activities_click", adLists.get(skimPos).getAdID());
                                }

                            }
                        });
                    }
                    adapter.setLists(mAdViews);
                    // 广告ViewPage的小点
                    initDot();
                }
            });
        } else {
            initViewNullData();
        }
    }

    /**
     * Clears adLists and parses the given JSON string into ads; an empty string leaves the list
     * empty.
     */
    private void initList(String strAdData) {
        adLists.clear();
        if (LangUtils.isNotEmpty(strAdData)) {

            JSONObject adData = WebUtils.parseJsonObject(strAdData);
            adLists.addAll(AdvertisementsHelper.fetchSDAdvertisements(adData));
        }
    }

    /**
     * Draws one dot for each page. The highlighted dot follows the stored skim position: empty
     * counts as 0, and "-1" means glancePos.
     */
    private void initDot() {
        group.removeAllViews();
        imageViews = new ImageView[mAdViews.size()];
        for (int i = 0; i < mAdViews.size(); i++) {
            imageView = new ImageView(this);
            // Each dot is 18 by 18 in the rp unit, with 5 of padding on its left and right.
            android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(ViewUtils.rp(18),
                    ViewUtils.rp(18));
            imageView.setLayoutParams(params);
            imageViews[i] = imageView;
            String skim = IOUtils.getPreferenceValue("ad_skim_position");
            // 未保存浏览位置时与setViewPagerPos一致，默认第一个
            int skimPos = LangUtils.isEmpty(skim) ? 0 : Integer.parseInt(skim);

            if (skimPos == -1) {

                skimPos = glancePos;
            }
            if (i == skimPos) {
                imageViews[i].setImageResource(R.drawable.ic_dot_chosed);
            } else {
                imageViews[i].setImageResource(R.drawable.ic_dot_normal);
            }
            imageViews[i].setPadding(ViewUtils.rp(5), 0, ViewUtils.rp(5), 0);
            group.addView(imageViews[i]);
        }
    }

    /**
     * Highlights the dot at position and resets all the others; position must be a valid index in
     * imageViews.
     */
    private void updateDot(int position) {

        for (int i = 0; i < imageViews.length; i++) {
            imageViews[position].setImageResource(R.drawable.ic_dot_chosed);
            if (position != i) {
                imageViews[i].setImageResource(R.drawable.ic_dot_normal);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Saves the list, then empties the static lists and the adapter, and returns result code
        // 7.
        if (v == closeImg) {
            CardDataManager.save(adLists);
            Intent mIntent = new Intent();
            // 清空广告列表
            adLists.clear();
            mAdViews.clear();
            adapter.setLists(mAdViews);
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

    /**
     * Applies only when the reply holds a non-empty "data" array; a failed request or an empty
     * array leaves the cached pages on screen. Example: if fetched ad 7 and cached ad 7 has new
     * set to false, the fetched entry gets false as well.
     */
    private void fetchNetAdvertisements() {
        final UrlRequest urlRequest = new UrlRequest("/client/activities/");
        LogUtils.d("#### fetchNetAdvertisements url=%s", urlRequest.getUrl());
        urlRequest.setDelegate(new UrlRequest.RequestDelegate() {

            @Override
            public void requestFailed(UrlRequest request, int statusCode) {
            }

            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject jsonData = request.getJsonData();
                JSONArray apiData;
                try {
                    // A reply without a "data" array throws JSONException, which is caught below
                    // so that nothing is changed.
                    apiData = jsonData.getJSONArray("data");

                    if (apiData != null && apiData.length() > 0) {

                        adLists.clear();
                        adLists.addAll(AdvertisementsHelper.fetchNetAdvertisements(apiData));

                        mSDAdvertisements.clear();
                        ArrayList<AdvertisementMessage> sdAdvertisements = fetchFromSD();
                        if (sdAdvertisements != null) {
                            mSDAdvertisements.addAll(sdAdvertisements);
                        }

                        for (int kk = 0; kk < adLists.size(); kk++) {
                            for (AdvertisementMessage tmpNew : mSDAdvertisements) {
                                if (adLists.get(kk).getAdID() == tmpNew.getAdID()) {
                                    adLists.get(kk).setNew(tmpNew.getNew());
                                }
                            }
                        }
                        // Sorts by the natural ordering of AdvertisementMessage, then saves before
                        // the pages are rebuilt.
                        Collections.sort(adLists);
                        CardDataManager.save(adLists);

                        initViewData();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        urlRequest.start();
    }

    /**
     * Prefixing a space puts every stored id between spaces, so only whole ids match. For example,
     * stored "5 7 " is checked as " 5 7 ": id 7 is found and skipped, while id 17 is appended,
     * giving "5 7 17 ".
     */
    public void saveGlancePos(int adId) {

        if (!(" " + IOUtils.getPreferenceValue("ad_glance_position")).contains(" " + String.valueOf(adId) + " ")) {
            IOUtils.savePreferenceValue("ad_glance_position",
                    IOUtils.getPreferenceValue("ad_glance_position") + String.valueOf(adId) + " ");
        }
    }

    /**
     * Returns the ads parsed from the stored string, or null when nothing is stored.
     */
    private ArrayList<AdvertisementMessage> fetchFromSD() {
        String strADdata = IOUtils.getPreferenceValue("ad_save_data");

        if (!LangUtils.isEmpty(strADdata)) {
            JSONObject jSonADdata = WebUtils.parseJsonObject(strADdata);
            if (jSonADdata != null && jSonADdata.length() >= 0) {
                return AdvertisementsHelper.fetchSDAdvertisements(jSonADdata);
            }
        }
        return null;

    }
}
