package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

/**
 * 常用地址：名称、详细地址、类型（address_type_home / address_type_company / address_type_normal）
 * 和坐标。toJsonForUpload/fromJsonForUpload 用于 "client/get_freq_addr" 与 "client/update_freq_addr"，
 * toJson/fromJson 还带类型和 ID。两条地址名称和详细地址都相同即视为相同。
 */
public class AddressMessage {

    private static final String KEY_NAME = "name";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_LAT = "latitude";
    private static final String KEY_LON = "longitude";
    private static final String KEY_TYPE = "type";
    private static final String KEY_ID = "id";

    private String name;
    private String address;
    private String type;
    private double lat;
    private double lon;
    private long id;

    public AddressMessage(String name, String address, String type, double lat, double lon, long id) {
        this.name = name;
        this.address = address;
        this.type = type;
        this.lat = lat;
        this.lon = lon;
        this.id = id;
    }

    /**
     * Reads a server address {name, address, latitude, longitude}; the type is left null for
     * the caller to set. Null gives null.
     */
    public static AddressMessage fromJsonForUpload(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new AddressMessage(WebUtils.getJsonString(json, KEY_NAME, ""),
                WebUtils.getJsonString(json, KEY_ADDRESS, ""), null,
                WebUtils.getJsonDouble(json, KEY_LAT, 0), WebUtils.getJsonDouble(json, KEY_LON, 0), -1L);
    }

    /**
     * Reads what toJson wrote. Null gives null.
     */
    public static AddressMessage fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new AddressMessage(WebUtils.getJsonString(json, KEY_NAME, ""),
                WebUtils.getJsonString(json, KEY_ADDRESS, ""), WebUtils.getJsonString(json, KEY_TYPE, null),
                WebUtils.getJsonDouble(json, KEY_LAT, 0), WebUtils.getJsonDouble(json, KEY_LON, 0),
                WebUtils.getJsonLong(json, KEY_ID, -1L));
    }

    public JSONObject toJsonForUpload() {
        JSONObject json = new JSONObject();
        json.put(KEY_NAME, name);
        json.put(KEY_ADDRESS, address);
        json.put(KEY_LAT, lat);
        json.put(KEY_LON, lon);
        return json;
    }

    public JSONObject toJson() {
        JSONObject json = toJsonForUpload();
        json.put(KEY_TYPE, type);
        json.put(KEY_ID, id);
        return json;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AddressMessage)) {
            return false;
        }
        AddressMessage other = (AddressMessage) o;
        return (name == null ? other.name == null : name.equals(other.name))
                && (address == null ? other.address == null : address.equals(other.address));
    }

    @Override
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) * 31 + (address == null ? 0 : address.hashCode());
    }
}
