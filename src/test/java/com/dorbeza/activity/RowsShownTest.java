package com.dorbeza.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.promotion.PromotionActivity;
import com.dorbeza.activity.shower.ShowerBalanceActivity;
import com.dorbeza.activity.treadmill.TreadmillDetailActivity;
import com.dorbeza.manager.CardManager;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.dorbeza.GymCardEntry.GYM_DONGCHENG;
import static com.dorbeza.GymCardEntry.card;
import static com.dorbeza.GymCardEntry.follow;
import static com.dorbeza.GymCardEntry.tapFunction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Issue 19: rows, buttons and states that the screens bind take room and can be seen and tapped. */
public class RowsShownTest extends AppTestCase {

    /** On screen: shown, with some of it inside the window. */
    private static boolean seen(View v) {
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    /** The first view with this id that can be seen, or null. */
    private static View shown(View v, int id) {
        if (v.getId() == id && seen(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The share sheet on top: its cancel button and each target picture show. */
    private static Dialog shareSheet() throws Exception {
        waitFor("the share sheet", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.cancel_share) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        settle(100);
        assertTrue("取消 shows", seen(d.findViewById(R.id.cancel_share)));
        assertNotNull(((ImageView) d.findViewById(R.id.wechat_icon)).getDrawable());
        return d;
    }

    /** Jobs 2, 7: the gym tab's city button and map entry. */
    @Test
    public void theGymTabShowsItsCityButtonAndMapEntry() throws Exception {
        MainActivity a = start(MainActivity.class, null);
        a.setViewPagerCurrentIndex(1);
        settle(300);
        View city = a.findViewById(R.id.ll_city);
        assertTrue(seen(city));
        city.performClick();
        assertEquals(ChooseCityActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        ImageView map = a.findViewById(R.id.iv_go_map_guide);
        assertTrue(seen(map) && map.getDrawable() != null);
    }

    /** Job 30: the run's share sheet, with QQ and Weibo put away, keeps 取消 on screen. */
    @Test
    public void theRunShareSheetKeepsItsCancelButton() throws Exception {
        login(USER_ZHANG);
        Intent i = new Intent().putExtra("record_id", 1L);
        TreadmillDetailActivity run = start(TreadmillDetailActivity.class, i);
        waitFor("the run", () -> !text(run, R.id.treadmill_detail_dis_text).isEmpty());
        run.findViewById(R.id.right_btn).performClick();
        shareSheet();
    }

    /** Job 32: the history detail is shared as a picture of it. */
    @Test
    public void theHistoryIsSharedAsAPicture() throws Exception {
        login(USER_ZHANG);
        HistoryDetailActivity h = start(HistoryDetailActivity.class, null);
        waitFor("the history", () -> "张伟".equals(text(h, R.id.tv_history_user_name)));
        h.findViewById(R.id.right_btn).performClick();
        shareSheet();
        assertFalse(lastToast(), lastToast().equals(h.getString(R.string.tab_user_viewpager_dialog_share_failed)));
    }

    /** Job 48: a promotion's share row is there to tap. */
    @Test
    public void aPromotionRowOpensItsShareSheet() throws Exception {
        login(USER_ZHANG);
        PromotionActivity p = start(PromotionActivity.class, null);
        waitFor("promotions", () -> screenText(p).contains("国贸力量年卡"));
        View row = shown(p.getWindow().getDecorView(), R.id.ll_promotion);
        assertNotNull("a promotion's share row shows", row);
        row.performClick();
        shareSheet();
    }

    /** Job 43: a user with no posts is told so on the home page's posts tab, with the way to the circle. */
    @Test
    public void aUserWithNoPostsSeesTheEmptyWord() throws Exception {
        login("13800000009");
        Intent i = new Intent().putExtra("current_user_id", CardManager.getCardUser().getUserID());
        UserHomePageActivity home = start(UserHomePageActivity.class, i);
        waitFor("the empty posts tab", () -> seen(home.findViewById(R.id.tv_empty)));
        assertEquals(home.getString(R.string.circle_mine_empty_click_pre) + home.getString(R.string.circle_mine_empty_click_key)
                + home.getString(R.string.circle_mine_empty_click_suffix), text(home, R.id.tv_empty));
    }

    /** Job 27: the shower balance's title-bar word names the rules it opens. */
    @Test
    public void theShowerBalanceTitleWordNamesTheRules() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        tapFunction(card(main, GYM_DONGCHENG), R.drawable.func_shower);
        ShowerBalanceActivity balance = follow(main, ShowerBalanceActivity.class);
        assertEquals("使用规则", balance.getRightTv().getText().toString());
    }
}
