/*
 * Decides, from the located city and the user's stored choices, whether to prompt about the city,
 * and shows the matching dialog. showCityChooseDlg is the entry point. It reads any earlier manual
 * choice from preferences and the current city from CardLocationManager. It then either hands a
 * city straight to the UpdateLocation callback or calls one of four private dialog methods. Those
 * methods share the builder field, which is set when a dialog is built and reset in every button
 * handler. While builder is non-null, further showCityChooseDlg calls return early, so this helper
 * shows at most one prompt at a time. parseCityName stands apart and maps a raw city name to a
 * canonical one.
 */
package com.dorbeza.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.dorbeza.activity.ChooseCityActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.interfaces.UpdateLocation;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.xx.R;

import java.util.List;

public class ShowLocationDlgHelper {
	/**
	 * Callback that receives the chosen city. Every dialog also casts it to Activity, so the
	 * object passed in must be an Activity as well as an UpdateLocation, or building a dialog
	 * throws ClassCastException.
	 */
	private UpdateLocation mMainActivity;
	/**
	 * Builder of the dialog currently waiting for a button press, or null when none is pending.
	 * showCityChooseDlg treats a non-null value as a prompt already being open.
	 */
	private CustomDialog.Builder builder;
	
	public ShowLocationDlgHelper(UpdateLocation mainActivity) {
	    this.mMainActivity = mainActivity;
	}
	
	/**
	 * Maps a raw city name to a canonical one. A trailing city_tip suffix is dropped first. The
	 * name is then matched against eight district arrays in turn, and the first array that holds
	 * it decides the result. For example, a trimmed name found only in city_name_wuhan_array
	 * returns city_wuhan. With no match the trimmed name comes back as it is, and a null input
	 * returns null.
	 */
	public String parseCityName(String city) {
        String temp = city;
        if( city != null && city.endsWith(ViewUtils.getString(R.string.city_tip))) {
            // Only the last character is cut, whatever the length of city_tip; temp keeps this
            // trimmed form as the fallback result.
            city = city.substring(0, city.length() - 1);
            temp = city;
        }
        
        if( city != null ) {
            // Each match uses exact equals and the arrays are checked in fixed order, so a name
            // listed in two arrays resolves to the earlier one. A match in this first array
            // returns default_city.
            String[] area = ViewUtils.getStringArray(R.array.city_name_beijing_array);
            for(String s : area) {
                if( city.equals(s) ) {
                    return ViewUtils.getString(R.string.default_city);
                }
            }
            
            area = ViewUtils.getStringArray(R.array.city_name_shanghai_array);
            for(String s : area) {
                if( city.equals(s) ) {
                    return ViewUtils.getString(R.string.city_shanghai);
                }
            }
            
            area = ViewUtils.getStringArray(R.array.city_name_shenzhen_array);
            for(String s : area) {
                if( city.equals(s) ) {
                    return ViewUtils.getString(R.string.city_shenzhen);
                }
            }
            
            area = ViewUtils.getStringArray(R.array.city_name_guangzhou_array);
            for(String s : area) {
                if( city.equals(s) ) {
                    return ViewUtils.getString(R.string.city_guangzhou);
                }
            }
            
            area = ViewUtils.getStringArray(R.array.city_name_nanjing_array);
            for(String s : area) {
                if( city.equals(s) ) {
                    return ViewUtils.getString(R.string.city_nanjing);
                }
            }
            
            area = ViewUtils.getStringArray(R.array.city_name_chengdu_array);
            for(String s : area) {
                if( city.equals(s) ) {
                    return ViewUtils.getString(R.string.city_chengdu);
                }
            }
            
            area = ViewUtils.getStringArray(R.array.city_name_xian_array);
            for(String s : area) {
                if( city.equals(s) ) {
                    return ViewUtils.getString(R.string.city_xian);
                }
            }
            
            area = ViewUtils.getStringArray(R.array.city_name_wuhan_array);
            for(String s : area) {
                if( city.equals(s) ) {
                    return ViewUtils.getString(R.string.city_wuhan);
                }
            }
        }
        return temp;
    }
	
	/**
	 * 当切换城市的时候，是否弹窗提示
	 * @param city
	 */
	public void showCityChooseDlg(String city) {
        LogUtils.d( ">>>>> showCityChooseDlg city=%s", city );
        
        // A prompt is still open, so this call is dropped rather than stacking a second dialog.
        if( builder != null )
        {
            LogUtils.w( "dilaog is exist" );
            return;
        }

        //后续定位，如果已经手动选择过城市，那么就不弹窗
        String selectedCityByUser = IOUtils.getPreferenceValue( "selected_city_name_by_user" );
        // With no located city, a first run without a manual choice asks the user to pick one;
        // otherwise the stored manual choice is reported and no dialog is shown.
        if( LangUtils.isEmpty( city ) )
        {
            if( LangUtils.isEmpty( selectedCityByUser ) )
            {
                showCityNotLocated();
            }
            else
            {
                // second time, located failed, show last-user-selected-city
                mMainActivity.updateSelectedCity(selectedCityByUser);
            }
        }
        else
        {
            // An empty current city means none has been set yet, which this method treats as the
            // first successful location.
            String currentSelectedCity = CardLocationManager.getInstance().getCityName();

            if( LangUtils.isEmpty( currentSelectedCity ) )
            { // first time, located succeed, compare with support-city-list
                LogUtils.d( ">>>>>> first located!" );
                // The support list may still be on its way: the prompt is decided when it comes.
                if( CardLocationManager.getInstance().waitForSupportCityList( new Runnable() {
                    // When waitForSupportCityList returns true, the Runnable reruns this method
                    // with the same city, so this call stops here. That rerun checks builder and
                    // the current city afresh. On false, the list is already available and the
                    // decision continues below.
                    public void run() { showCityChooseDlg( city ); } } ) )
                {
                    return;
                }
                List<String> supportCityList = CardLocationManager.getInstance().getSupportCityList();
                // A missing or empty support list leads to the default-city prompt; otherwise the
                // located city is checked against the list.
                if( LangUtils.isEmpty( supportCityList ) )
                {
                    showCityFirstLocatedAndSupportEmpty(city);
                }
                else
                {
                    showCityFirstLocatedAndSupportNotEmpty(city);
                }
            }
            else
            { // second time, compare with current-selected-city
                if( LangUtils.isNotEmpty( selectedCityByUser ) )
                {
                    // if user selected city by hand, not show dialog
                    mMainActivity.updateSelectedCity(selectedCityByUser);
                }
                else if( !currentSelectedCity.contains( city ) )
                {
                    // Reached when the located city is not a substring of the current one. With a
                    // current city of "Wuhan City", a located "Nanjing" shows the change prompt,
                    // while a located "Wuhan" is contained and only logs.
                    showCityNotFirstLocatedAndChangeCity(city);
                }
                else
                {
                    LogUtils.d( ">>>>>> not first located! same city=%s" , currentSelectedCity );
                }
            }

        }
    }

	/**
	 * 首次启动，现在未定位出来，弹窗，让用户手动选择目前城市
	 */
    private void showCityNotLocated() {
        builder = new CustomDialog.Builder((Activity) mMainActivity);
        builder.setTitle("");
        String msgPre = ViewUtils.getString(R.string.no_city_located_pre);
        String msgkey = ViewUtils.getString(R.string.no_city_located_key);
        String msgSuffix = ViewUtils.getString(R.string.no_city_located_suffix);
        String msg = msgPre + msgkey + msgSuffix;

        SpannableString ss = new SpannableString(msg);
        // The key part follows msgPre, so its span starts at msgPre.length() and runs for
        // msgkey.length() characters. With a 6-character prefix and a 4-character key, characters
        // 6 to 9 turn orange. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
        // uncoloured.
        int index = msgPre.length();
        ss.setSpan(new ForegroundColorSpan(CardManager.getApplicationContext().getResources()
                        .getColor(R.color.orange)), index, index
                        + msgkey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setMessage(ss);
        builder.setTitleImg(R.drawable.ic_not_find_address_icon);
        // builder is reset only inside button handlers, so the dialog is made non-cancelable. A
        // dialog closed any other way would leave builder set and block later prompts.
        builder.setCancelable(false);
        builder.setPositiveButton(ViewUtils.getString(R.string.select_city),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before leaving so a later showCityChooseDlg call can prompt
                        // again.
                        builder = null;
                        Bundle b = new Bundle();
                        // An empty select_city is sent because no city was located. Request code
                        // 777 is the same one every dialog here uses to open ChooseCityActivity.
                        b.putString("select_city", "");
                        JumpCenter.Jump2Activity((Activity) mMainActivity,
                                ChooseCityActivity.class, 777, b);
                    }
                });
        builder.show();
    }
    
    /**
	 * 首次启动，定位成功，但是支持城市列表为空
	 * 
	 * @param city 当前定位城市
	 */
    private void showCityFirstLocatedAndSupportEmpty(final String city) {
        LogUtils.d( ">>>>>> first located! support-city-list is empty" );
        builder = new CustomDialog.Builder( (Activity)mMainActivity );

        builder.setTitle( "" );
        String msgPre = ViewUtils.getString( R.string.default_city_tip_pre );
        String msgkey = ViewUtils.getString( R.string.default_city_tip_key );
        String msgSuffix = ViewUtils.getString( R.string.default_city_tip_suffix );
        String msg = msgPre + msgkey + msgSuffix;

        SpannableString ss = new SpannableString( msg );
        int index = msgPre.length();
        ss.setSpan(
                new ForegroundColorSpan( CardManager.getApplicationContext().getResources()
                        .getColor( R.color.orange ) ), index, index + msgkey.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        builder.setMessage( ss );
        builder.setCancelable( false );
        builder.setTitleImg( R.drawable.ic_beijing_icon );    

        // The negative button, labelled city_yes, opens the chooser with the located city in
        // select_city.
        builder.setNegativeButton( ViewUtils.getString( R.string.city_yes ),
                new android.content.DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        builder = null;
                        Bundle b = new Bundle();
                        b.putString( "select_city", city );
                        JumpCenter.Jump2Activity( (Activity)mMainActivity, ChooseCityActivity.class,
                                777, b );
                    }
                } );

        // The positive button, labelled city_no, reports default_city directly without opening the
        // chooser.
        builder.setPositiveButton( ViewUtils.getString( R.string.city_no ),
                new android.content.DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        builder = null;
                        String selectedCity = ViewUtils.getString( R.string.default_city );
                        mMainActivity.updateSelectedCity( selectedCity );
                    }
                } );
        builder.show();
    }
    
    /**
	 * 首次启动，定位成功，而且支持城市列表不为空
	 * 
	 * @param city 当前定位城市
	 */
    private void showCityFirstLocatedAndSupportNotEmpty(final String city) {
        // Only a supported city gets the confirm-or-change prompt; an unsupported one gets the
        // not-supported prompt in the else branch.
        if( CardLocationManager.getInstance().isCitySupported( city ) ) {
            LogUtils.d( ">>>>>> first located! support-city-list is not empty: support city=%s" , city );
            
            String msgPre = ViewUtils.getString(R.string.current_gps_city_tip);
            // The city is appended after the prefix, so the orange span covers exactly the city at
            // the end of the message.
            String msg = msgPre + city;
            SpannableString ss = new SpannableString(msg);
            int index = msgPre.length();
            ss.setSpan(new ForegroundColorSpan(CardManager.getApplicationContext().getResources().getColor(R.color.orange)),
                    index, index + city.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            // This dialog has no title text and is built with chained setters. builder is assigned
            // before the title image is chosen below, and show() comes after.
            builder = new CustomDialog.Builder((Activity)mMainActivity)
                    .setMessage( ss )
                    .setCancelable(false)
                    .setPositiveButton(ViewUtils.getString(R.string.yes),
                            new android.content.DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    builder = null;
                                    // Confirming reports the located city as the selection.
                                    mMainActivity.updateSelectedCity( city );
                                }
                            })
                    .setNegativeButton( ViewUtils.getString( R.string.change_city ),
                            new android.content.DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Changing opens the chooser with the located city passed in
                                    // select_city.
                                    builder = null;
                                    Bundle b = new Bundle();
                                    b.putString( "select_city", city );
                                    JumpCenter.Jump2Activity( (Activity)mMainActivity,
                                            ChooseCityActivity.class, 777, b );
                                }
                            } );
            // The title image is picked by substring, checking default_city first, then
            // city_shenzhen, then city_shanghai. Any other supported city shows no title image.
            if( city.contains( ViewUtils.getString( R.string.default_city ) ) )
            {
                builder.setTitleImg( R.drawable.ic_beijing_icon );
            }
            else if( city.contains( ViewUtils.getString( R.string.city_shenzhen ) ) )
            {
                builder.setTitleImg( R.drawable.ic_shenzhen_icon );
            }
            else if( city.contains( ViewUtils.getString( R.string.city_shanghai ) ) )
            {
                builder.setTitleImg( R.drawable.ic_shanghai_icon );
            }
            builder.show();
        }
        else {
            LogUtils.d( ">>>>>> first located! support-city-list is not empty: not support city=%s" , city );
            builder = new CustomDialog.Builder((Activity)mMainActivity);

            builder.setTitle("");
            // The city is formatted into the prefix before the prefix is measured, so the span
            // start includes the city's length. For example, a formatted prefix of 10 characters
            // puts the highlighted key at index 10.
            String msgPre = String.format(ViewUtils.getString(R.string.city_not_supported_pre), city);
            String msgkey = ViewUtils.getString(R.string.city_not_supported_key);
            String msgSuffix = ViewUtils.getString(R.string.city_not_supported_suffix);
            String msg = msgPre + msgkey + msgSuffix;

            SpannableString ss = new SpannableString(msg);
            int index = msgPre.length();
            ss.setSpan(new ForegroundColorSpan(CardManager.getApplicationContext().getResources().getColor(R.color.orange)),
                    index, index + msgkey.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setMessage(ss);

            builder.setTitleImg(R.drawable.ic_city_icon);
            builder.setCancelable(false);
            builder.setPositiveButton(ViewUtils.getString(R.string.select_city), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    builder = null;
                    Bundle b = new Bundle();
                    // select_city is empty because the located city is not in the support list.
                    b.putString("select_city", "");
                    JumpCenter.Jump2Activity((Activity) mMainActivity, ChooseCityActivity.class, 777, b);
                }
            });
            builder.show();
        }
    }
    
    /**
	 * 
	 * 二次定位，城市有变化
	 */
    private void showCityNotFirstLocatedAndChangeCity(final String city) {
        // This method is used on later locations, when the located city differs from the current
        // one, and it again branches on support.
        if( CardLocationManager.getInstance().isCitySupported( city ) ) {
            LogUtils.d( ">>>>>> not first located! support city=%s" , city );
            builder = new CustomDialog.Builder((Activity)mMainActivity);

            builder.setTitle("");
            String msgPre = ViewUtils.getString(R.string.new_city_located_pre);
            String msgSuffix = ViewUtils.getString(R.string.new_city_located_suffix);
            // The city sits between prefix and suffix, and the span covers only the city, starting
            // at msgPre.length().
            String msg = msgPre + city + msgSuffix;

            SpannableString ss = new SpannableString(msg);
            int index = msgPre.length();
            ss.setSpan(new ForegroundColorSpan(CardManager.getApplicationContext().getResources()
                            .getColor(R.color.orange)), index, index + city.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setMessage(ss);
            builder.setCancelable(false);
            builder.setTitleImg(R.drawable.ic_no_address_icon);
            // The negative button, labelled city_yes, switches the selection to the newly located
            // city.
            builder.setNegativeButton(ViewUtils.getString(R.string.city_yes),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            builder = null;
                            mMainActivity.updateSelectedCity(city);
                        }
                    });
            // The positive button, labelled city_no, only clears builder and makes no
            // updateSelectedCity call.
            builder.setPositiveButton(ViewUtils.getString(R.string.city_no),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            builder = null;
                        }
                    });
            builder.show();
        }
        else {
            LogUtils.d( ">>>>>> not first located! not support city=%s" , city );
            builder = new CustomDialog.Builder((Activity)mMainActivity);

            builder.setTitle("");
            // This builds the same not-supported prompt as the unsupported branch of
            // showCityFirstLocatedAndSupportNotEmpty.
            String msgPre = String.format(ViewUtils.getString(R.string.city_not_supported_pre), city);
            String msgkey = ViewUtils.getString(R.string.city_not_supported_key);
            String msgSuffix = ViewUtils.getString(R.string.city_not_supported_suffix);
            String msg = msgPre + msgkey + msgSuffix;

            SpannableString ss = new SpannableString(msg);
            int index = msgPre.length();
            ss.setSpan(new ForegroundColorSpan(CardManager.getApplicationContext().getResources()
                            .getColor(R.color.orange)), index, index + msgkey.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setMessage(ss);

            builder.setTitleImg(R.drawable.ic_city_icon);
            builder.setCancelable(false);
            builder.setPositiveButton(ViewUtils.getString(R.string.select_city),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    builder = null;
                                    Bundle b = new Bundle();
                                    b.putString("select_city", "");
                                    JumpCenter.Jump2Activity((Activity) mMainActivity,
                                            ChooseCityActivity.class, 777, b);
                                }
                            });
            builder.show();
        }
    }
}
