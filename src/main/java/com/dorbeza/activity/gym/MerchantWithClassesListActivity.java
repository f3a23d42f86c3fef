/*
 * Hosts the merchant-with-classes list fragment and supplies device location from the AMap SDK.
 * startLocation registers for network fixes. On the first good fix, onLocationChanged caches
 * coordinates, address and district in CardLocationManager, offers a city choice, stops updates
 * and posts a LocationChangedEvent. updateSelectedCity stores a newly chosen city and posts a
 * CityChangedEvent, and both events reach subscribers through EventBus. Updates are also stopped
 * in onDestroy.
 */
package com.dorbeza.activity.gym;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.fragment.FragmentMerchantWithClassesList;
import com.dorbeza.interfaces.UpdateLocation;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.model.LocationCoordinate2D;
import com.dorbeza.model.event.CityChangedEvent;
import com.dorbeza.model.event.LocationChangedEvent;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShowLocationDlgHelper;
import com.dorbeza.xx.R;

import org.greenrobot.eventbus.EventBus;

public class MerchantWithClassesListActivity extends BaseActivity implements AMapLocationListener, UpdateLocation {

    private Fragment fragmentMerchantWithClassesList;
    /**
     * Null whenever updates are stopped; startLocation creates it on demand.
     */
    private LocationManagerProxy mLocationManagerProxy;
    private ShowLocationDlgHelper mShowLocationDlgHelper = null;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_merchant_with_classes_list);

        initUI();

        if (mShowLocationDlgHelper == null) {
            mShowLocationDlgHelper = new ShowLocationDlgHelper(this);
        }

    }

    /**
     * title back 键添加事件
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    private void initUI() {

        fragmentMerchantWithClassesList = new FragmentMerchantWithClassesList();
        // The fragment receives the launching intent's extras as its arguments.
        fragmentMerchantWithClassesList.setArguments(getIntent().getExtras());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(R.id.fragment_merchant_with_classes_list, fragmentMerchantWithClassesList).commit();

    }

    /**
     * Removing this listener first leaves a repeated call with one registration rather than two.
     */
    public void startLocation() {
        if (mLocationManagerProxy == null) {
            mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        }

        mLocationManagerProxy.removeUpdates(this);

        // network-based location, every 10 s or 500 m
        mLocationManagerProxy.requestLocationData("lbs",
                10000L, 500.0F, this);

    }

    /**
     * Nulling the proxy after destroy makes the next startLocation get a new instance instead of
     * reusing a destroyed one.
     */
    private void stopLocation() {
        if (mLocationManagerProxy != null) {
            mLocationManagerProxy.removeUpdates(this);
            mLocationManagerProxy.destroy();
        }
        mLocationManagerProxy = null;
    }

    @Override
    protected void onDestroy() {
        // Stops updates before the activity is torn down, so the SDK no longer calls back into it.
        stopLocation();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (mShowLocationDlgHelper == null) {
            mShowLocationDlgHelper = new ShowLocationDlgHelper(this);
        }
        // A fix counts as good only when it is non-null and the SDK error code is 0.
        if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
            // 定位成功
            Double geoLat = amapLocation.getLatitude();
            Double geoLng = amapLocation.getLongitude();

            //save in cache
            CardLocationManager.getInstance().setLocation(geoLat, geoLng);

            // The dialog is offered the city name returned by parseCityName, not the raw SDK
            // value.
            String city = mShowLocationDlgHelper.parseCityName(amapLocation.getCity());

            LogUtils.d("2424 onLocated amapLocation.getCity() = %s; city=%s ",
                    amapLocation.getCity(),
                    city);

            mShowLocationDlgHelper.showCityChooseDlg(city);

            LogUtils.d("location succ city = %s lat %s lng %s", city, geoLat, geoLng);

            CardLocationManager.getInstance().setAddress(amapLocation.getAddress());
            CardLocationManager.getInstance().setDistrict(amapLocation.getDistrict());

            // One good fix is enough: updates stop before the event is posted, so later callbacks
            // do not repeat the dialog or the event.
            stopLocation();

            EventBus.getDefault().post(new LocationChangedEvent(new LocationCoordinate2D
                    (geoLat.doubleValue(), geoLng.doubleValue())));
        } else {
            // With no fix and no city stored yet, the chooser opens with no city preset.
            if (LangUtils.isEmpty(CardLocationManager.getInstance().getCityName())) {
                mShowLocationDlgHelper.showCityChooseDlg("");
            }

            CardLocationManager.getInstance().setAddress("");
            CardLocationManager.getInstance().setDistrict("");

            if (amapLocation != null) {
                LogUtils.d(">>>> onLocationChanged() = %s; errorCode=%s", amapLocation
                        .getAMapException().getErrorMessage(), amapLocation.getAMapException()
                        .getErrorCode());
            }


            // Only error codes 32 and 30 end the attempt and post a LocationChangedEvent with null
            // coordinates. Updates continue after other errors, so a later callback may still
            // succeed.
            if (amapLocation != null && (amapLocation.getAMapException().getErrorCode() ==
                    32 || amapLocation.getAMapException().getErrorCode()
                    == 30)) {

                stopLocation();

                EventBus.getDefault().post(new LocationChangedEvent(null));
            }

        }
    }


    /**
     * Plain Android location callbacks required by the listener interface; all work happens in the
     * AMapLocation overload.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    /**
     * Choosing the city already stored changes nothing and posts no event; only a different name
     * is stored and broadcast.
     */
    @Override
    public void updateSelectedCity(String selectedCity) {
        String currentSelectedCity = CardLocationManager.getInstance().getCityName();

        LogUtils.d(">>>>>> selectedCity=%s; currentSelectedCity=%s", selectedCity, currentSelectedCity);
        if (!currentSelectedCity.equals(selectedCity)) {
            CardLocationManager.getInstance().setCityName(selectedCity);
            EventBus.getDefault().post(new CityChangedEvent(selectedCity));
        }
    }


}
