/*
 * Exercises gym card binding against the stub server's bindings table: unbinding in edit mode,
 * raising a card to the top, changing the card skin, and binding from the nearby list. Each
 * waitFor condition here calls LooperClock.tick() before making its check. boundGyms reads a
 * user's rows from the server, and row finds a laid-out list child by its text. managerOpenedFrom
 * drains the binding screen's started intents until the card manager appears, carrying either the
 * success flag or the server's message.
 */
package com.dorbeza.activity.gym;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.LooperClock;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.utils.photopicker.PhotoPickerActivity;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static com.dorbeza.GymCardEntry.GYM_DONGCHENG;
import static com.dorbeza.GymCardEntry.card;
import static com.dorbeza.GymCardEntry.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13: the bound gym cards, as the home card's "场馆管理" opens them: unbind in edit mode, and bind a
 * nearby gym from the add row.
 */
public class GymCardManagerActivityTest extends AppTestCase {

    private static List<Long> boundGyms(long uid) {
        List<Long> out = new ArrayList<>();
        // Iterates the table under the store's monitor, as the other store reads in these tests
        // do.
        synchronized (ApiServer.get().store()) {
            for (Object o : ApiServer.get().store().table("bindings")) {
                JSONObject r = (JSONObject) o;
                // Each binding row is one uid and gid pair, so a duplicate row would be listed
                // twice.
                if (r.getLongValue("uid") == uid) {
                    out.add(r.getLongValue("gid"));
                }
            }
        }
        return out;
    }

    private static GymCardManagerActivity manager() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GymCardManagerActivity.class);
        // Opened as not coming from the binding screen.
        i.putExtra("is_from_binding", false);
        GymCardManagerActivity a = start(GymCardManagerActivity.class, i);
        waitFor("the cards", () -> LooperClock.tick() && screenText(a).contains("东城健身中心"));
        return a;
    }

    /** The card manager that the binding screen opens with the outcome (other started screens skipped). */
    private static Intent managerOpenedFrom(BindingMerchantActivity bind) throws Exception {
        // A one-element array lets the lambda keep the intent it finds, since a lambda cannot
        // assign a local variable.
        final Intent[] back = new Intent[1];
        waitFor("back to the manager", () -> {
            LooperClock.tick();
            Intent i;
            // Loops while nothing has been found and another started intent is queued; intents for
            // other screens are consumed and dropped.
            while (back[0] == null && (i = nextStarted(bind)) != null) {
                // An intent with no component is skipped.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(GymCardManagerActivity.class.getName())) {
                    back[0] = i;
                }
            }
            return back[0] != null;
        });
        return back[0];
    }

    /** The row of the list whose text contains this. */
    private static View row(ListView list, String text) {
        // Only children currently laid out are searched, so the row has to be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (screenText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void unbindsTheTickedCard() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        card(main, GYM_DONGCHENG);
        View title = main.findViewById(R.id.layout_home_title);
        // Climbs up from the home title until an ancestor holds right_text, the title bar's 场馆管理
        // button.
        while (title.findViewById(R.id.right_text) == null) {
            title = (View) title.getParent();
        }
        assertEquals("场馆管理", ((TextView) title.findViewById(R.id.right_text)).getText().toString());
        title.findViewById(R.id.right_text).performClick();
        GymCardManagerActivity a = follow(main, GymCardManagerActivity.class);
        waitFor("the cards", () -> LooperClock.tick() && screenText(a).contains("东城健身中心"));
        // The manager's right_text switches to edit mode, where the tick boxes are shown.
        a.findViewById(R.id.right_text).performClick();
        ListView list = (ListView) a.findViewById(R.id.lv_gym_card_manager);
        // Lets the list redraw its rows in edit mode before a tick box is clicked.
        settle(100);
        row(list, "国贸力量工厂").findViewById(R.id.iv_gym_card_manager_selected).performClick();
        a.findViewById(R.id.tv_gym_card_bottom_unbind).performClick();
        // The ticked 国贸力量工厂 card is gid 2 on the server; its binding is dropped first, and the
        // list is then checked for refreshing.
        waitFor("unbound", () -> LooperClock.tick() && !boundGyms(1).contains(2L));
        waitFor("the list again", () -> LooperClock.tick() && !screenText(a).contains("国贸力量工厂"));
        assertEquals(1, boundGyms(1).size());
        // One card is left and four more are allowed, so the limit is 1 + 4 = 5 cards.
        assertTrue(screenText(a).contains("已绑定1张场馆卡，还可以绑定4张"));
    }

    @Test
    public void raisesACardToTheTop() throws Exception {
        login(USER_ZHANG);
        GymCardManagerActivity a = manager();
        ListView list = (ListView) a.findViewById(R.id.lv_gym_card_manager);
        settle(100);
        // The raise control on the 东城 row must be visible before it is clicked.
        View raise = row(list, "东城健身中心").findViewById(R.id.tv_gym_card_manager_raise_up);
        assertEquals(View.VISIBLE, raise.getVisibility());
        raise.performClick();
        // Done when the first laid-out row is 东城健身中心, which must also read 已置顶.
        waitFor("raised", () -> LooperClock.tick() && screenText(list.getChildAt(0)).contains("东城健身中心"));
        assertTrue(screenText(list.getChildAt(0)).contains("已置顶"));
    }

    @Test
    public void reskinsTheCardsWithAPictureAndBackToTheDefault() throws Exception {
        login(USER_ZHANG);
        GymCardManagerActivity a = manager();
        a.findViewById(R.id.left_img).performClick();
        // In the skin dialog, ui_share starts the photo picker and ui_delete, further down, brings
        // back the default skin.
        ShadowDialog.getLatestDialog().findViewById(R.id.ui_share).performClick();
        Intent pick = nextStarted(a);
        assertEquals(PhotoPickerActivity.class.getName(), pick.getComponent().getClassName());

        File picture = File.createTempFile("card-skin", ".png");
        picture.deleteOnExit();
        // ImageIO writes a real 40x20 PNG on the JVM; deleteOnExit removes the file when the test
        // JVM stops.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", picture);
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(picture.getPath());
        // The picker is never started; its result is supplied directly, with the chosen path under
        // SELECTED_PHOTOS.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", chosen));
        // Any non-empty cardimg on user 1 means the upload reached the server.
        waitFor("the picture on the server", () -> LooperClock.tick() && !ApiServer.get().store().user(1).getString("cardimg").isEmpty());

        a.findViewById(R.id.left_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ui_delete).performClick();
        // An empty cardimg again means the default skin.
        waitFor("the default again", () -> LooperClock.tick() && ApiServer.get().store().user(1).getString("cardimg").isEmpty());
    }

    @Test
    public void bindsANearbyGymFromTheAddRow() throws Exception {
        login(USER_ZHANG);
        GymCardManagerActivity a = manager();
        a.findViewById(R.id.layout_gym_card_manager_add_logo).performClick();
        Intent next = nextStarted(a);
        assertEquals(BindingMerchantActivity.class.getName(), next.getComponent().getClassName());

        BindingMerchantActivity bind = start(BindingMerchantActivity.class, next);
        ListView list = (ListView) bind.findViewById(R.id.lv_binding_merchants);
        waitFor("nearby gyms", () -> LooperClock.tick() && screenText(list).contains("西单瑜伽馆"));
        // Ticks 西单瑜伽馆, after which layout_binding_merchant submits the choice.
        row(list, "西单瑜伽馆").findViewById(R.id.iv_binding_merchant_selected).performClick();
        bind.findViewById(R.id.layout_binding_merchant).performClick();
        // gid 3 is the gym that was just ticked.
        waitFor("bound", () -> LooperClock.tick() && boundGyms(1).contains(3L));
        Intent back = managerOpenedFrom(bind);
        assertTrue(back.getBooleanExtra("try_binding_merchant_success", false));
    }

    @Test
    public void aGymBoundAlreadyIsRefusedWithTheServersMessage() throws Exception {
        login(USER_ZHANG);
        // Started with no intent, as the only screen in the test.
        BindingMerchantActivity bind = start(BindingMerchantActivity.class, null);
        ListView list = (ListView) bind.findViewById(R.id.lv_binding_merchants);
        waitFor("nearby gyms", () -> LooperClock.tick() && screenText(list).contains("东城健身中心"));
        // 东城健身中心 is already bound to user 1, so the server refuses it.
        row(list, "东城健身中心").findViewById(R.id.iv_binding_merchant_selected).performClick();
        bind.findViewById(R.id.layout_binding_merchant).performClick();
        Intent back = managerOpenedFrom(bind);
        assertEquals("已绑定该场馆", back.getStringExtra("try_binding_merchant_msg"));
        // The refused bind leaves user 1 with its two existing bindings.
        assertEquals(2, boundGyms(1).size());
    }
}
