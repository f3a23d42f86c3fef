/*
 * Declares what a screen host offers: its Context, activity launches with an optional
 * BasePageParam and request code, and UrlRequest's delegate callbacks.
 */
package com.dorbeza.base;

import android.app.Activity;
import android.content.Context;

import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.web.UrlRequest;

public interface IBaseContext extends UrlRequest.RequestDelegate {

    public Context getContext();

    public void startActivity(Class<? extends Activity> cls);

    public void startActivity( Class<? extends Activity> cls, BasePageParam param);

    public void startActivity( Class<? extends Activity> cls, BasePageParam param, int requestCode);
}
