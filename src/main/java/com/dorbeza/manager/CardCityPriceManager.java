/*
 * Keeps two cached lists of city price groups, a regular one and a special one, each parsed from a
 * JSON array stored in preferences. The singleton loads the regular list from preferences when
 * first created. Each sync method requests client/items from the server, saves a non-empty array
 * under its own preference key, and then reparses that key into its list. The lookup methods scan
 * one list for a city name or a level. They return the matching group's level or packages, or -1
 * or null when the list is empty, the input is empty or nothing matches.
 */
package com.dorbeza.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.model.BuyCardPackage;
import com.dorbeza.model.CityPriceItem;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 管理购卡城市列表、套餐价格相关情况
 */
public class CardCityPriceManager {
	/**
	 * Preference key under which the raw regular price array is cached between launches;
	 * SPECIAL_JSON_DATA does the same for the special array.
	 */
	public static final String JSON_DATA = "client_items_data";
	public static final String SPECIAL_JSON_DATA = "client_items_special_data";
	/**
	 * Each parse builds a fresh list and assigns it in one step, and volatile makes the new
	 * reference visible to other threads reading through the getters.
	 */
	private volatile ArrayList<CityPriceItem> cityPriceItems;
	private volatile ArrayList<CityPriceItem> cityPriceSpecialItems;

	private static CardCityPriceManager _instance = null;

	/**
	 * Only the regular list is loaded here; the special list stays null until syncCitySpecialPrice
	 * gets a non-empty response.
	 */
	private CardCityPriceManager() {
		parseCityPriceItems();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized CardCityPriceManager getInstance() {
		if (_instance == null) {
			_instance = new CardCityPriceManager();
		}
		return _instance;
	}

	public ArrayList<CityPriceItem> getCityPriceItems() {
		return cityPriceItems;
	}

	public ArrayList<CityPriceItem> getCityPriceSpecialItems() {
		return cityPriceSpecialItems;
	}

	// 通过json数组解析价格信息
	private void parseCityPriceItems() {
		String strData = IOUtils.getPreferenceValue(JSON_DATA);
		// A missing or empty stored value, or an array that fails to parse or is empty, leaves the
		// current list untouched rather than clearing it.
		if (LangUtils.isNotEmpty(strData)) {
			JSONArray data = WebUtils.parseJsonArray(strData);
			if (data != null && data.size() > 0) {
				ArrayList<CityPriceItem> items = new ArrayList<>();
				for (int i = 0; i < data.size(); i++) {
					JSONObject cpiJson = WebUtils.getJsonObject(data, i);
					// Entries that fromJson turns into null are dropped, so the list can be
					// shorter than the stored array.
					CityPriceItem cpi = CityPriceItem.fromJson(cpiJson);
					if (cpi != null) {
						items.add(cpi);
					}
				}
				cityPriceItems = items;
			}
		}
	}

	// 通过json数组解析价格信息
	private void parseCitySpecialPriceItems() {
		String strData = IOUtils.getPreferenceValue(SPECIAL_JSON_DATA);
		if (LangUtils.isNotEmpty(strData)) {
			JSONArray data = WebUtils.parseJsonArray(strData);
			if (data != null && data.size() > 0) {
				ArrayList<CityPriceItem> items = new ArrayList<>();
				for (int i = 0; i < data.size(); i++) {
					JSONObject cpiJson = WebUtils.getJsonObject(data, i);
					CityPriceItem cpi = CityPriceItem.fromJson(cpiJson);
					if (cpi != null) {
						items.add(cpi);
					}
				}
				cityPriceSpecialItems = items;
			}
		}
	}

	/**
	 * Returns the level of the first group whose cities contain an exact, case-sensitive match.
	 * For example, groups level 1 {A, B} and level 2 {C} give 2 for C and -1 for D.
	 */
	public int getLevelByCity(String city) {
		if (LangUtils.isEmpty(cityPriceItems) || LangUtils.isEmpty(city)) {
			return -1;
		}
		for (CityPriceItem cpi : cityPriceItems) {
			if (cpi.getCities() != null) {
				for (String strCity : cpi.getCities()) {
					if (strCity.equals(city)) {
						return cpi.getLevel();
					}
				}
			}
		}
		return -1;
	}

	public int getLevelSpecialByCity(String city) {
		if (LangUtils.isEmpty(cityPriceSpecialItems) || LangUtils.isEmpty(city)) {
			return -1;
		}
		for (CityPriceItem cpi : cityPriceSpecialItems) {
			if (cpi.getCities() != null) {
				for (String strCity : cpi.getCities()) {
					if (strCity.equals(city)) {
						return cpi.getLevel();
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Same first-match scan as getLevelByCity, but returns that group's package list instead of
	 * its level, or null.
	 */
	public ArrayList<BuyCardPackage> getPackagesByCity(String city) {
		if (LangUtils.isEmpty(cityPriceItems) || LangUtils.isEmpty(city)) {
			return null;
		}
		for (CityPriceItem cpi : cityPriceItems) {
			for (String strCity : cpi.getCities()) {
				if (strCity.equals(city)) {
					return cpi.getPriceItems();
				}
			}
		}
		return null;
	}

	public ArrayList<BuyCardPackage> getPackagesSpecialByCity(String city) {
		if (LangUtils.isEmpty(cityPriceSpecialItems) || LangUtils.isEmpty(city)) {
			return null;
		}
		for (CityPriceItem cpi : cityPriceSpecialItems) {
			for (String strCity : cpi.getCities()) {
				if (strCity.equals(city)) {
					return cpi.getPriceItems();
				}
			}
		}
		return null;
	}

	// 获取特定城市等级的套餐
	public ArrayList<BuyCardPackage> getPackagesByLevel(int level) {
		// Negative levels are rejected up front, which also covers the -1 that the level lookups
		// return for an unknown city.
		if (LangUtils.isEmpty(cityPriceItems) || level < 0) {
			return null;
		}
		for (CityPriceItem cpi : cityPriceItems) {
			if (cpi.getLevel() == level) {
				return cpi.getPriceItems();
			}
		}
		return null;
	}

	// 获取特定城市等级的套餐
	public ArrayList<BuyCardPackage> getPackagesSpecialByLevel(int level) {
		if (LangUtils.isEmpty(cityPriceSpecialItems) || level < 0) {
			return null;
		}
		for (CityPriceItem cpi : cityPriceSpecialItems) {
			if (cpi.getLevel() == level) {
				return cpi.getPriceItems();
			}
		}
		return null;
	}

	// 从服务器获取支持卡种的城市
	public void syncCityPrice() {
		UrlRequest r = new UrlRequest("client/items");
		r.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFinished(UrlRequest request) {
				// The list is replaced only from this callback, after the response arrives.
				JSONArray data = request.getJsonArrayData();
				// An empty or missing array is neither saved nor parsed, so the last cached prices
				// remain in use.
				if (data != null && data.size() > 0) {
					// Saving before parsing keeps the preference and the in-memory list in
					// agreement and lets the data survive a restart.
					IOUtils.savePreferenceValue(JSON_DATA, data.toString());
					parseCityPriceItems();
				}
			}

			// Failures are ignored, so the previously cached list stays in use.
			@Override
			public void requestFailed(UrlRequest request, int statusCode, String message) {

			}
		});
		r.startImmediate();
	}

	public void syncCitySpecialPrice() {
		HashMap<String, Object> params = new HashMap<>();
		// Same endpoint as syncCityPrice with special=1 added; the response is cached under
		// SPECIAL_JSON_DATA and parsed into the special list.
		params.put("special", 1);
		UrlRequest r = new UrlRequest("client/items", params);
		r.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFinished(UrlRequest request) {
				JSONArray data = request.getJsonArrayData();
				if (data != null && data.size() > 0) {
					IOUtils.savePreferenceValue(SPECIAL_JSON_DATA, data.toString());
					parseCitySpecialPriceItems();
				}
			}

			@Override
			public void requestFailed(UrlRequest request, int statusCode, String message) {

			}
		});
		r.startImmediate();
	}
}
