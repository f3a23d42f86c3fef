package com.dorbeza.fragment.circle;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.circle.CircleFindListActivity;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.model.event.CircleFindNeedRefreshEvent;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 37: the circle tab opens on Find, with the circle banners and the hot posts; a hot post opens their list. */
public class CircleFragmentFindTest extends AppTestCase {

    @Test
    public void bannersAndHotPostsOpenTheHotList() throws Exception {
        IOUtils.savePreferenceValue("has_show_guide_circle_camera_since_v_2_5", "true");
        final MainActivity a = start(MainActivity.class, null);
        a.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_CIRCLE);
        final AutoScrollViewPager banners = (AutoScrollViewPager) a.findViewById(R.id.circle_find_viewpager);
        final XListView list = (XListView) a.findViewById(R.id.lv_circle_find);
        // both circle banners of the server (not the gym one), and 5 hot posts: the header and 2 rows of 3
        waitFor("banners and hot posts", () -> banners.getAdapter().getCount() == 2 && rows(list) == 3);
        View firstCell = list.findViewById(R.id.layout_left);
        firstCell.performClick();
        Intent next = nextStarted(a);
        assertEquals(CircleFindListActivity.class.getName(), next.getComponent().getClassName());
        CircleFindListActivity hot = start(CircleFindListActivity.class, next);
        String shown = screenText(hot);
        // the hottest post (most likes and replies) first
        assertTrue(shown, shown.contains("今天练了胸和背"));
        assertTrue(shown, shown.indexOf("今天练了胸和背") < shown.indexOf("晨泳一千米打卡"));
    }

    @Test
    public void theFindPageIsBuiltAgainWhileStillAttached() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final CircleFragmentFind f = new CircleFragmentFind();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        waitFor("the banners", () -> !IOUtils.getPreferenceValue("circle_find_banner_last_data").isEmpty());
        // a pager drops the view of a page out of reach and builds it again when the page comes back
        for (int i = 0; i < 2; i++) {
            host.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
            host.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
            settle(300);
        }
        EventBus.getDefault().post(new CircleFindNeedRefreshEvent(false));
        final XListView list = (XListView) f.getView().findViewById(R.id.lv_circle_find);
        // the rebuilt page shows the cached banners again
        waitFor("hot posts and banners", () -> rows(list) == 3
                && ((AutoScrollViewPager) f.getView().findViewById(R.id.circle_find_viewpager)).getAdapter().getCount() == 2);
    }

    @Test
    public void anEmptyAnswerEndsTheLoading() throws Exception {
        Field routes = ApiServer.class.getDeclaredField("routes");
        routes.setAccessible(true);
        ApiServer.Handler hot = ((Map<String, ApiServer.Handler>) routes.get(ApiServer.get())).get("xxquan/hot_posts");
        // the server answers the hot posts with no data
        ApiServer.get().route("xxquan/hot_posts", req -> null);
        try {
            CircleFindListActivity a = start(CircleFindListActivity.class, null);
            final View loading = a.findViewById(R.id.layout_loading);
            // logging in reloads the list under the loading overlay
            login(USER_ZHANG);
            waitFor("the loading overlay gone", () -> loading.getVisibility() == View.GONE);
        } finally {
            ApiServer.get().route("xxquan/hot_posts", hot);
        }
    }

    @Test
    public void aRefreshDuringLoadMoreKeepsTheEarlierRows() throws Exception {
        JSONArray posts = ApiServer.get().store().table("posts");
        // 15 hot posts: a first page of 12 and 3 more
        for (int i = 0; i < 10; i++) {
            JSONObject p = posts.getJSONObject(0).clone();
            p.put("msg_id", 100 + i);
            posts.add(p);
        }
        CircleFindListActivity a = start(CircleFindListActivity.class, null);
        final XListView list = (XListView) a.findViewById(R.id.lv_circle_find);
        a.onRefresh();
        waitFor("the first page", () -> rows(list) == 12);
        // the next page is still on its way when the user pulls to refresh
        synchronized (ApiServer.get().store()) {
            a.onLoadMore();
            a.onRefresh();
        }
        waitFor("the next page", () -> rows(list) != 12);
        assertEquals(15, rows(list));
    }

    private static int rows(XListView list) {
        ListAdapter ad = list.getAdapter();
        // the list's own refresh header and load-more footer are not rows
        return ad == null ? 0 : ad.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
