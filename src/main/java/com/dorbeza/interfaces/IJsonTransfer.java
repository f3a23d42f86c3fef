/*
 * Base class whose toJson and fromJson both return null until a subclass overrides them.
 */
package com.dorbeza.interfaces;

import com.alibaba.fastjson.JSONObject;

public class IJsonTransfer {

    public JSONObject toJson(){
        return null;
    }

    public Object fromJson(JSONObject jsonObject){
        return null;
    }
}
