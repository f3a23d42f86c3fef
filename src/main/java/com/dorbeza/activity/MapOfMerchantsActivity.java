/*
 * Wires the map view into the activity lifecycle and centres it on the last known location, if
 * there is one. It then requests the gym list. The answer fills the list adapter and the map
 * markers from the same list, and shows the empty text only when that list is empty. Taps on a
 * marker or a row both go to gotoGymPage, using the gym stored on the marker or the adapter's
 * item. Row distances come from the server or are computed from coordinates by distanceOf.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.dorbeza.activity.gym.MerchantActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.model.LocationCoordinate2D;
import com.dorbeza.model.beans.XGym;
import com.dorbeza.model.request.GymListRequestParam;
import com.dorbeza.model.response.GymListResponse;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 地图找场馆页面：本城市的场馆（XService.GymList，带位置时按距离排序）标在以当前位置为中心的地图上，
 * 下面列出它们及其距离；点击标记或列表项进入场馆页面 MerchantActivity。
 */
public class MapOfMerchantsActivity extends BaseActivity {

    /**
     * Only the first 50 gyms are requested, from offset 0; this screen does not page.
     */
    private static final int GYM_LIMIT = 50;
    /** Zoom of the map around the user: a few kilometres across. */
    private static final float MAP_ZOOM = 12;

    private MapView mMapView;
    private AMap mMap;

    private ListView mListView;
    private TextView mEmptyView;
    private GymAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_of_merchants);
        setTitle(getString(R.string.activity_map_of_merchants_title), true);

        mMapView = ViewUtils.find(this, R.id.map_merchants_map);
        // MapView needs its lifecycle calls forwarded: onCreate here, then onResume, onPause,
        // onDestroy and onSaveInstanceState below. getMap() is called only after onCreate.
        mMapView.onCreate(savedInstanceState);
        mMap = mMapView.getMap();
        mMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes the tap. A marker with no gym returns false, so the map
                // handles it the default way.
                if (marker.getObject() instanceof XGym) {
                    gotoGymPage((XGym) marker.getObject());
                    return true;
                }
                return false;
            }
        });
        LocationCoordinate2D here = CardLocationManager.getInstance().getLocation();
        // With no location the camera keeps the map's default position.
        if (here != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(here.getLatitude(), here.getLongitude()),
                    MAP_ZOOM));
        }

        mListView = ViewUtils.find(this, R.id.map_merchants_listview);
        mEmptyView = ViewUtils.find(this, R.id.map_merchants_empty_tv);
        mAdapter = new GymAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gotoGymPage(mAdapter.getItem(position));
            }
        });
        // Hidden until an answer arrives, so the empty text does not show while loading.
        mEmptyView.setVisibility(View.GONE);

        fetchGyms();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    private void gotoGymPage(XGym gym) {
        Bundle bundle = new Bundle();
        // The merchant page gets the current time as its selected date, along with the gym id.
        bundle.putSerializable("card_merchant_select_date", new Date());
        bundle.putSerializable("single_card_merchant_id", gym.id);
        JumpCenter.Jump2Activity(MapOfMerchantsActivity.this, MerchantActivity.class, -1, bundle);
    }

    /** One marker a gym with known coordinates; the marker carries its gym. */
    private void showMarkers(List<XGym> gyms) {
        // Old markers are removed first, so a repeated answer does not add duplicates.
        mMap.clear();
        for (XGym gym : gyms) {
            // Coordinates that cannot be parsed become 0.0; a gym at (0, 0) counts as having no
            // position and gets no marker.
            double lat = LangUtils.parseDouble(gym.lat, 0.0);
            double lon = LangUtils.parseDouble(gym.lon, 0.0);
            if (lat == 0.0 && lon == 0.0) {
                continue;
            }
            Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon)));
            marker.setObject(gym);
        }
    }

    private void fetchGyms() {
        CardLocationManager locationManager = CardLocationManager.getInstance();
        GymListRequestParam param = new GymListRequestParam();
        // 6: all gyms of the city card, as the gym tab asks by default
        param.supportCardType = 6;
        param.city = locationManager.getCityName();
        // The location may be null; the request is still sent with the city name.
        param.location = locationManager.getLocation();
        param.offset = 0;
        param.limit = GYM_LIMIT;
        showLoadingDialog();
        startRequest(XService.GymList, param);
    }

    @Override
    protected void onResponseSuccess(UrlRequest request, BaseResult result) {
        super.onResponseSuccess(request, result);
        // Only gym-list answers are handled here; any other request's success reaches only the
        // base class.
        if (isSameUrl(XService.GymList, request)) {
            dismissLoadingDialog();
            GymListResponse response = (GymListResponse) result;
            // A null response, data or gyms all become an empty list, which shows the empty text.
            List<XGym> gyms = response != null && response.data != null && response.data.gyms != null
                    ? response.data.gyms : new ArrayList<XGym>();
            mAdapter.setList(gyms);
            showMarkers(gyms);
            mEmptyView.setVisibility(gyms.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResponseError(UrlRequest request, int code, String message) {
        super.onResponseError(request, code, message);
        // Not limited to the gym-list URL: any failed request closes the dialog and shows a toast
        // with the server message or the network warning.
        dismissLoadingDialog();
        ViewUtils.showToast(LangUtils.isNotEmpty(message) ? message : getString(R.string.no_network_warn),
                Toast.LENGTH_SHORT);
    }

    @Override
    protected void onNetError(UrlRequest request, int statusCode) {
        super.onNetError(request, statusCode);
        dismissLoadingDialog();
        ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
    }

    /**
     * Metres from the user to the gym: the server's value, or computed from the gym's coordinates
     * when the server sent none; -1 when neither is known.
     */
    private static double distanceOf(XGym gym, LocationCoordinate2D here) {
        // A negative server value means unknown; 0 is taken as a real distance of 0 metres.
        if (gym.distance >= 0) {
            return gym.distance;
        }
        if (here == null || LangUtils.isEmpty(gym.lat) || LangUtils.isEmpty(gym.lon)) {
            return -1;
        }
        double lat = LangUtils.parseDouble(gym.lat, 0.0);
        double lon = LangUtils.parseDouble(gym.lon, 0.0);
        // Same rule as the markers: (0, 0), or coordinates that cannot be parsed, count as no
        // position.
        if (lat == 0.0 && lon == 0.0) {
            return -1;
        }
        // AMapUtils gives the straight-line distance in metres between the two points.
        return AMapUtils.calculateLineDistance(new LatLng(here.getLatitude(), here.getLongitude()),
                new LatLng(lat, lon));
    }

    /**
     * One row a gym: name, then address and distance.
     */
    private class GymAdapter extends BaseAdapter {
        private List<XGym> mList = new ArrayList<XGym>();

        void setList(List<XGym> list) {
            // The given list is kept as it is, so the response's list becomes the adapter's data.
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public XGym getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The gym id serves as the row id.
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a new view is inflated only when none is offered for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(MapOfMerchantsActivity.this)
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            XGym gym = getItem(position);
            TextView tvName = ViewUtils.find(convertView, android.R.id.text1);
            TextView tvAddress = ViewUtils.find(convertView, android.R.id.text2);
            tvName.setText(gym.name);
            // The location is read again for each row, so rows drawn later use whatever location
            // the manager holds at that time.
            double distance = distanceOf(gym, CardLocationManager.getInstance().getLocation());
            String address = gym.address != null ? gym.address : "";
            String distanceText = distance >= 0 ? LangUtils.formatDistance(distance) : "";
            // Without a distance only the address is shown; otherwise two spaces separate the
            // address from the distance.
            tvAddress.setText(LangUtils.isEmpty(distanceText) ? address : address + "  " + distanceText);
            return convertView;
        }
    }
}
