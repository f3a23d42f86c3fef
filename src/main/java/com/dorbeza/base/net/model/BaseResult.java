package com.dorbeza.base.net.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 后台响应结果的基类。
 * A typed response of an XService request: code and msg of the envelope, and the payload, which
 * {@link #arrangeResponseData(String)} parses from the JSON text of "data". The base fills the
 * public field named "data" that subclasses declare; subclasses override the method, call super
 * and read what else they need from the same text.
 */
public class BaseResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Envelope code, 0 for success.
     */
    public int code;

    /**
     * Envelope message.
     */
    public String msg;

    /**
     * Parses the payload: dataJson is the JSON text of the envelope's "data" (may be null).
     */
    public void arrangeResponseData(String dataJson) {
        if (dataJson == null || dataJson.length() == 0) {
            return;
        }
        Field field = findDataField(getClass());
        if (field == null) {
            return;
        }
        try {
            Object value = JSON.parseObject(dataJson, field.getGenericType(), Feature.SupportNonPublicField);
            field.setAccessible(true);
            field.set(this, value);
        } catch (Exception e) {
            // a payload that does not fit the declared type leaves data null
        }
    }

    private static Field findDataField(Class<?> cls) {
        while (cls != null && cls != BaseResult.class && cls != Object.class) {
            try {
                Field f = cls.getDeclaredField("data");
                if (!Modifier.isStatic(f.getModifiers())) {
                    return f;
                }
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
            cls = cls.getSuperclass();
        }
        return null;
    }
}
