/*
 * Loads the cached user into a profile form, validates edits when the title bar's right button is
 * pressed, and uploads them. showUser fills only the fields the user already has values for. save
 * checks the nickname, height, weight and bio, maps the checked radio buttons to numeric codes (-1
 * when none is checked), and calls uploadUserInfo. On success, the nickname and a non-empty bio
 * are written into the cached CardUser and saved, then the session manager reloads the user
 * locally and from the server. On failure, the form stays open with a toast.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

/**
 * Edits the user's profile: nickname, gender, age group, height, weight and bio. Saving sends
 * what was filled in (client/update_user_info through CardDataManager.uploadUserInfo), keeps
 * the new nickname and bio in the cached user and fetches the user again, which tells the
 * other screens (UserInfoUpdatedEvent).
 */
public class UserInfoActivity extends BaseActivity {

    /**
     * A longer nickname is not refused: it is cut to this many characters, shown back in the field
     * and saved with a tip toast.
     */
    private static final int MAX_NICKNAME_LENGTH = 15;
    /**
     * Height and weight bounds are inclusive and in whole units; for example, 50 and 250 are both
     * accepted heights.
     */
    private static final int MIN_HEIGHT = 50;
    private static final int MAX_HEIGHT = 250;
    private static final int MIN_WEIGHT = 20;
    private static final int MAX_WEIGHT = 300;

    /**
     * Age group buttons, for age types 1 ("00后") to 5 ("60后").
     */
    private static final int[] AGE_BUTTON_IDS = {R.id.rb_user_info_age_1, R.id.rb_user_info_age_2,
            R.id.rb_user_info_age_3, R.id.rb_user_info_age_4, R.id.rb_user_info_age_5};

    private EditText etNickname;
    private RadioGroup rgGender;
    private RadioGroup rgAge;
    private EditText etHeight;
    private EditText etWeight;
    private EditText etBio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        setTitle(getString(R.string.user_info_title), true);
        setRight(getString(R.string.signature_right_text));

        etNickname = ViewUtils.find(this, R.id.et_user_info_nickname);
        rgGender = ViewUtils.find(this, R.id.rg_user_info_gender);
        rgAge = ViewUtils.find(this, R.id.rg_user_info_age);
        etHeight = ViewUtils.find(this, R.id.et_user_info_height);
        etWeight = ViewUtils.find(this, R.id.et_user_info_weight);
        etBio = ViewUtils.find(this, R.id.et_user_info_bio);

        // Each age button's label comes from CardUser.getAgeTypeDesc with the type its index
        // stands for, index 0 being type 1.
        for (int i = 0; i < AGE_BUTTON_IDS.length; i++) {
            RadioButton rb = ViewUtils.find(this, AGE_BUTTON_IDS[i]);
            rb.setText(CardUser.getAgeTypeDesc(i + 1));
        }

        showUser(CardManager.getCardUser());
    }

    private void showUser(CardUser user) {
        if (user == null) {
            return;
        }
        etNickname.setText(user.getNickname());
        // Gender 1 checks male and 2 checks female; any other value leaves neither checked.
        if (user.getGender() == 1) {
            rgGender.check(R.id.rb_user_info_male);
        } else if (user.getGender() == 2) {
            rgGender.check(R.id.rb_user_info_female);
        }
        // An age type outside 1..5 leaves no age button checked; type 3, for example, checks
        // AGE_BUTTON_IDS[2].
        if (user.getAgeType() >= 1 && user.getAgeType() <= AGE_BUTTON_IDS.length) {
            rgAge.check(AGE_BUTTON_IDS[user.getAgeType() - 1]);
        }
        if (user.getHeight() > 0) {
            // Shown rounded to a whole number, for example 172.6 becomes "173"; zero or negative
            // values leave the field empty.
            etHeight.setText(String.valueOf(Math.round(user.getHeight())));
        }
        if (user.getWeight() > 0) {
            etWeight.setText(String.valueOf(Math.round(user.getWeight())));
        }
        etBio.setText(user.getBio());
    }

    @Override
    protected boolean onRightClick(View v) {
        save();
        return true;
    }

    private void save() {
        final CardUser user = CardManager.getCardUser();
        // Without a cached user there is nothing to update, so saving stops with a wait message.
        if (user == null) {
            ViewUtils.showToast(getString(R.string.continue_purchase_wait), Toast.LENGTH_SHORT);
            return;
        }

        String nickname = etNickname.getText().toString().trim();
        if (LangUtils.isEmpty(nickname)) {
            ViewUtils.showToast(getString(R.string.usr_info_change_name_empty_tip), Toast.LENGTH_SHORT);
            return;
        }
        if (nickname.length() > MAX_NICKNAME_LENGTH) {
            // For example, a 20-character nickname becomes its first 15 characters, and the field
            // is updated to show exactly what will be sent.
            nickname = nickname.substring(0, MAX_NICKNAME_LENGTH);
            etNickname.setText(nickname);
            ViewUtils.showToast(getString(R.string.usr_info_change_name_tip), Toast.LENGTH_SHORT);
        }

        // An empty field leaves that value as it is (-1).
        int height = LangUtils.parseInt(etHeight.getText().toString().trim(), -1);
        // Non-empty text is refused when its parsed value is outside the range, so text yielding
        // -1 is refused as well as, say, 30 or 260.
        if (etHeight.getText().toString().trim().length() > 0 && (height < MIN_HEIGHT || height > MAX_HEIGHT)) {
            ViewUtils.showToast(getString(R.string.user_info_height_invalid, MIN_HEIGHT, MAX_HEIGHT), Toast.LENGTH_SHORT);
            return;
        }
        int weight = LangUtils.parseInt(etWeight.getText().toString().trim(), -1);
        if (etWeight.getText().toString().trim().length() > 0 && (weight < MIN_WEIGHT || weight > MAX_WEIGHT)) {
            ViewUtils.showToast(getString(R.string.user_info_weight_invalid, MIN_WEIGHT, MAX_WEIGHT), Toast.LENGTH_SHORT);
            return;
        }

        // -1 is sent when neither gender is checked, and likewise for age below.
        int sex = -1;
        if (rgGender.getCheckedRadioButtonId() == R.id.rb_user_info_male) {
            sex = 1;
        } else if (rgGender.getCheckedRadioButtonId() == R.id.rb_user_info_female) {
            sex = 2;
        }
        int age = -1;
        // The loop has no break, but the button ids are distinct, so at most one index matches.
        for (int i = 0; i < AGE_BUTTON_IDS.length; i++) {
            if (rgAge.getCheckedRadioButtonId() == AGE_BUTTON_IDS[i]) {
                age = i + 1;
            }
        }
        final String newNickname = nickname;
        final String newBio = etBio.getText().toString().trim();
        // A cleared signature is refused, as on the signature page (an empty one is not sent).
        if (LangUtils.isEmpty(newBio) && LangUtils.isNotEmpty(user.getBio())) {
            ViewUtils.showToast("签名不能为空~", Toast.LENGTH_SHORT);
            return;
        }

        showLoadingDialog();
        // The form values go as they stand, with -1 for any that were left empty or unchecked.
        CardDataManager.uploadUserInfo(age, sex, newNickname, newBio, height, weight, new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        // Only the nickname and bio are written into the cached user; an empty bio
                        // leaves the old one, which by the check above can only be empty too.
                        user.setNickname(newNickname);
                        if (LangUtils.isNotEmpty(newBio)) {
                            user.setBio(newBio);
                        }
                        user.saveJsonData();
                        // Runs after saveJsonData, so the saved nickname and bio are in place when
                        // the session reloads the local user.
                        CardSessionManager.getSessionManager().getLocalUserInfo();
                        // Gender, age, height and weight come back with the user from the server.
                        CardSessionManager.getSessionManager().updateUserInfo();
                        ViewUtils.showToast(getString(R.string.user_info_save_success), Toast.LENGTH_SHORT);
                        finish();
                    }
                });
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, final String errorString) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        // The server's error text wins over the generic failure message.
                        ViewUtils.showToast(LangUtils.isNotEmpty(errorString) ? errorString
                                : getString(R.string.user_info_save_failed), Toast.LENGTH_SHORT);
                    }
                });
            }
        });
    }
}
