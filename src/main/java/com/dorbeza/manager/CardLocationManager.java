package com.dorbeza.manager;

import com.alibaba.fastjson.JSONArray;
import com.dorbeza.model.LocationCoordinate2D;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 位置管理。
 * Holds the user's last located position (set by the screens from the location SDK's answers,
 * kept in the preferences so the next start has it too), the address and district of that fix,
 * the chosen city (preference "selected_city_name"), and the list of cities the service supports,
 * fetched from the server (client/support-cities) and cached under "support_city_list".
 */
public class CardLocationManager {

    private static final String PREF_CITY = "selected_city_name";
    private static final String PREF_LAT = "last_location_lat";
    private static final String PREF_LNG = "last_location_lng";
    private static final String PREF_SUPPORT_CITIES = "support_city_list";

    private static CardLocationManager sInstance;

    private LocationCoordinate2D location;
    private String cityName;
    private String address = "";
    private String district = "";
    private List<String> supportCityList;
    /** True once client/support-cities answered (or failed); tasks wait for that while the list is empty. */
    private boolean supportCityListAnswered;
    private final List<Runnable> waitingForSupportCityList = new ArrayList<>();

    public static synchronized CardLocationManager getInstance() {
        if (sInstance == null) {
            sInstance = new CardLocationManager();
            sInstance.refreshSupportCityList();
        }
        return sInstance;
    }

    private CardLocationManager() {
        String lat = IOUtils.getPreferenceValue(PREF_LAT);
        String lng = IOUtils.getPreferenceValue(PREF_LNG);
        if (LangUtils.isNotEmpty(lat) && LangUtils.isNotEmpty(lng)) {
            location = new LocationCoordinate2D(LangUtils.parseDouble(lat, 0), LangUtils.parseDouble(lng, 0));
        }
        cityName = IOUtils.getPreferenceValue(PREF_CITY);
        supportCityList = readSupportCityList();
    }

    /**
     * The last located position, or null when the user was never located.
     */
    public LocationCoordinate2D getLocation() {
        return location;
    }

    public void setLocation(Double latitude, Double longitude) {
        if (latitude == null || longitude == null) {
            return;
        }
        location = new LocationCoordinate2D(latitude, longitude);
        IOUtils.savePreferenceValue(PREF_LAT, String.valueOf(latitude));
        IOUtils.savePreferenceValue(PREF_LNG, String.valueOf(longitude));
    }

    /**
     * The chosen city, or "" when none was chosen yet.
     */
    public String getCityName() {
        return cityName == null ? "" : cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName == null ? "" : cityName;
        IOUtils.savePreferenceValue(PREF_CITY, this.cityName);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address == null ? "" : address;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district == null ? "" : district;
    }

    /**
     * The cities the service supports, as last fetched (empty before the first answer).
     */
    public List<String> getSupportCityList() {
        if (LangUtils.isEmpty(supportCityList)) {
            refreshSupportCityList();
        }
        return supportCityList == null ? new ArrayList<String>() : supportCityList;
    }

    /**
     * True when the city (with or without the trailing "市") is in the supported list.
     */
    public boolean isCitySupported(String city) {
        if (LangUtils.isEmpty(city)) {
            return false;
        }
        String c = trimCity(city);
        List<String> list = supportCityList;
        if (list == null) {
            return false;
        }
        for (String s : list) {
            if (s != null && trimCity(s).equals(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * On the main thread: while the list is empty and its fetch has not answered yet, keeps the
     * task to run when the answer comes and returns true; otherwise returns false at once.
     */
    public boolean waitForSupportCityList(Runnable task) {
        if (supportCityListAnswered || LangUtils.isNotEmpty(supportCityList)) {
            return false;
        }
        waitingForSupportCityList.add(task);
        return true;
    }

    void setSupportCityList(List<String> cities) {
        supportCityList = cities == null ? new ArrayList<String>() : new ArrayList<>(cities);
        JSONArray array = new JSONArray();
        array.addAll(supportCityList);
        IOUtils.savePreferenceValue(PREF_SUPPORT_CITIES, array.toJSONString());
    }

    private void refreshSupportCityList() {
        CardDataManager.fetchSupportCityList(new CardDataManager.DataResultListener() {
            @Override
            public void onFinish(boolean ret, Object... params) {
                ViewUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        supportCityListAnswered = true;
                        for (Runnable task : waitingForSupportCityList) {
                            task.run();
                        }
                        waitingForSupportCityList.clear();
                    }
                });
            }
        });
    }

    private static List<String> readSupportCityList() {
        String saved = IOUtils.getPreferenceValue(PREF_SUPPORT_CITIES);
        if (LangUtils.isEmpty(saved)) {
            return new ArrayList<>();
        }
        ArrayList<String> list = WebUtils.jsonToArrayString(WebUtils.parseJsonArray(saved));
        return list == null ? new ArrayList<String>() : list;
    }

    private static String trimCity(String city) {
        String c = city.trim();
        return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
    }
}
