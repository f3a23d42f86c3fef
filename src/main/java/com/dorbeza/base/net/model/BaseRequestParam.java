package com.dorbeza.base.net.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * XService 请求参数的基类。
 * Named parameters are added with {@link #addParam}; positional values for the placeholders of
 * the service path (a gym id, an order id...) with {@link #addUrlParams}. Subclasses add theirs
 * from their fields in {@link #addRequestParams()}, which runs each time the request is built.
 * CharSequence values are sent as text.
 */
public class BaseRequestParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Reserved key under which {@link BaseMultiParamUrlRequestParam} puts its positional values.
     */
    public static final String ARRAY_PARAM = "ARRAY_PARAM";

    private final LinkedHashMap<String, Object> params = new LinkedHashMap<>();
    private final ArrayList<Object> urlParams = new ArrayList<>();

    // filled by addRequestParams() on each build, so a rebuilt request does not repeat them
    private transient LinkedHashMap<String, Object> builtParams;
    private transient ArrayList<Object> builtUrlParams;
    private transient boolean building;

    /**
     * Adds the subclass's parameters; the base adds none.
     */
    protected void addRequestParams() {
    }

    public void addParam(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value instanceof CharSequence) {
            value = value.toString();
        }
        if (building) {
            builtParams.put(key, value);
        } else {
            params.put(key, value);
        }
    }

    public void addUrlParams(Object... values) {
        if (values == null) {
            return;
        }
        List<Object> target = building ? builtUrlParams : urlParams;
        for (Object v : values) {
            target.add(v instanceof CharSequence ? v.toString() : v);
        }
    }

    /**
     * Runs {@link #addRequestParams()} and returns the named parameters (without ARRAY_PARAM).
     */
    public synchronized Map<String, Object> buildParams() {
        build();
        LinkedHashMap<String, Object> all = new LinkedHashMap<>(params);
        all.putAll(builtParams);
        all.remove(ARRAY_PARAM);
        return all;
    }

    /**
     * Runs {@link #addRequestParams()} and returns the positional path values, in order.
     */
    public synchronized List<Object> buildUrlParams() {
        build();
        ArrayList<Object> all = new ArrayList<>(urlParams);
        all.addAll(builtUrlParams);
        Object array = builtParams.containsKey(ARRAY_PARAM) ? builtParams.get(ARRAY_PARAM) : params.get(ARRAY_PARAM);
        if (array instanceof Object[]) {
            all.addAll(Arrays.asList((Object[]) array));
        }
        return all;
    }

    private void build() {
        builtParams = new LinkedHashMap<>();
        builtUrlParams = new ArrayList<>();
        building = true;
        try {
            addRequestParams();
        } finally {
            building = false;
        }
    }
}
