/*
 * Moves a BasePageParam between pages. createIntent and createBundle store it under
 * BasePageParam.PARAM_KEY, storing nothing for null. inject reads it back on the receiving side
 * and assigns it to each @XAnnotation field of the target's own class whose type accepts it. Other
 * fields get a fresh instance from their no-arg constructor, unless they are required, in which
 * case they are left untouched and inject returns false.
 */
package com.dorbeza.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorbeza.base.inject.XAnnotation;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.utils.LogUtils;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * 页面参数：把 BasePageParam 以 BasePageParam.PARAM_KEY 放进 Intent / arguments，
 * 并在目标页面（BaseActivity / BaseFragment）创建时填入它带 @XAnnotation 的字段。
 * 没有传参数时字段得到一个新的参数对象（字段的默认值），@XAnnotation(required = true) 的字段除外。
 */
final class PageParamHelper {

    private PageParamHelper() {
    }

    static Intent createIntent(Context context, Class<?> cls, BasePageParam param) {
        Intent intent = new Intent(context, cls);
        if (param != null) {
            intent.putExtra(BasePageParam.PARAM_KEY, param);
        }
        return intent;
    }

    static Bundle createBundle(BasePageParam param) {
        Bundle bundle = new Bundle();
        if (param != null) {
            bundle.putSerializable(BasePageParam.PARAM_KEY, param);
        }
        return bundle;
    }

    /**
     * 填入 target 中带 @XAnnotation 的字段（只看 target 自己的类声明的字段）。
     *
     * @return 有 required 的字段没有得到参数时返回 false
     */
    static boolean inject(Object target, Bundle bundle) {
        if (target == null) {
            return true;
        }
        Serializable param = null;
        if (bundle != null) {
            try {
                param = bundle.getSerializable(BasePageParam.PARAM_KEY);
            } catch (RuntimeException e) {
                LogUtils.w(e, "page param of %s can not be read", target.getClass().getSimpleName());
            }
        }
        boolean ok = true;
        // getDeclaredFields skips inherited fields, so annotated fields of a superclass are not
        // filled.
        for (Field field : target.getClass().getDeclaredFields()) {
            XAnnotation annotation = field.getAnnotation(XAnnotation.class);
            if (annotation == null) {
                continue;
            }
            Class<?> type = field.getType();
            Object value = null;
            // isInstance also accepts a subclass of the field type, and the same param object can
            // fill several fields.
            if (param != null && type.isInstance(param)) {
                value = param;
            } else if (annotation.required()) {
                LogUtils.e("required page param %s of %s is missing", field.getName(),
                        target.getClass().getSimpleName());
                ok = false;
                // The field keeps its value and the loop goes on, so every missing required field
                // is logged before false is returned.
                continue;
            } else {
                value = newInstance(type);
            }
            // newInstance gives null for a type without a usable no-arg constructor, such as an
            // interface or an abstract class; the field is then left as is.
            if (value != null) {
                try {
                    field.setAccessible(true);
                    field.set(target, value);
                } catch (IllegalAccessException e) {
                    LogUtils.w(e, "page param %s can not be set", field.getName());
                }
            }
        }
        return ok;
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            LogUtils.w(e, "page param %s can not be created", type.getName());
            return null;
        }
    }
}
