/*
 * Saves a list as a JSON array string in preferences under the given key, built from each
 * element's toJson; a list that LangUtils.isNotEmpty rejects, such as an empty one, removes the
 * key instead of storing an empty array.
 */
package com.dorbeza.utils;

import com.alibaba.fastjson.JSONArray;
import com.dorbeza.interfaces.IJsonTransfer;

import java.util.List;

public class PreferenceHelper {

	public static <T extends IJsonTransfer> void saveArraysToPreference(String key , List<T> message){
		if (LangUtils.isNotEmpty(message)) {
			JSONArray jsonArray = new JSONArray();
			for (T am : message) {
				jsonArray.add(am.toJson());
			}
			IOUtils.savePreferenceValue(key,jsonArray.toString());
		} else {
			IOUtils.removePreferenceValue(key);
		}
	}

}
