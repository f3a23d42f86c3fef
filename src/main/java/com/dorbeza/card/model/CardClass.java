/*
 * Models one bookable class of a merchant and converts it to and from org.json objects through one
 * set of key constants, so fromJson reads the keys toJson writes. fromJson fills a new instance
 * through its setters, and toString reuses toJson. equals and hashCode use only the merchant ID
 * and class ID. Two static helpers map a course type number to a small and a large drawable
 * resource. The share texts, picture list, city fields, _ID and two booking flags are set only
 * through setters and are not part of the JSON form.
 */
package com.dorbeza.card.model;

import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.xx.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class CardClass implements Serializable {

	/**
	 * Fixed serialization version; changing it stops previously serialized instances from being
	 * read back.
	 */
	private static final long serialVersionUID = -798674141174636289L;
	private String classID;// 课程ID
	private String name;
	private String desc;
	/**
	 * Numeric identifier separate from classID; it starts at -1, and neither fromJson nor toJson
	 * touches it.
	 */
	private long _ID = -1;
	private String time;
	private int courseType;
	private int remaining;
	private long merchantID;// 课程所属的商户ID
	private String date;// 上课日期时间
	private String status;// 上下课状态
	private boolean isOrdered;// 是否已预订
	private boolean isClassBookable;// 课程是否可预订
	private boolean isUserBookable;// 用户是否可预订
	private boolean isGymBeyonds3Times;// 同一商户按时查询预定的课程不能超过三次
	private String remark; // 课程的备注说明
	private String requiredGoods;// 必备器材/装备
	private String otherNotes;// 其它说明
	private String provideGoods;// 提供
	private String suitPerson;// 适合人群
	/**
	 * Stays null until setPicsArray is first called.
	 */
	private ArrayList<String> picsArray = null;// Pics array
	private String strQQUrl; // 分享QQ 的 图片
	private String strQQDesc; // 分享QQ 的 描述信息
	private String strQQTitle; // 分享QQ 的 标题

	private String strWeiboUrl;// 分享 Weibo
	private String strWeiboDesc;
	private String strWeiboTitle;

	private String strPYQUrl;
	private String strPYQDesc;
	private String strPYQTitle;// 分享微信朋友圈的标题

	private String strWeiXinUrl;// 微信
	private String strWeiXinDesc;
	private String strWeiXinTitle;// 分享微信的标题
	private boolean isNeedUpdateCity = false;// 是否需要更新商户城市信息
	private String gymCity;
	private int restrictType;
	// 课程单次价格
	private double singlePrice = 0.00;

	/**
	 * Only classID is set here; every other field keeps its initial value until a setter runs.
	 */
	public CardClass(String id) {
		super();
		_ID = -1;
		classID = id;
	}

	@Override
	public String toString() {
		// If toJson returns null, falls back to Object's default string.
		JSONObject jo = toJson();
		if (jo != null)
			return jo.toString();
		return super.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Only merchantID and classID are compared, so a refreshed copy of the same class with
		// different remaining or booking flags still equals the old one.
		if (o instanceof CardClass) {
			return (this.merchantID == ((CardClass) o).getMerchantID() && this.classID
					.equals(((CardClass) o).getClassID()));
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit merchantID into an int, then mixes in classID with the 31 multiplier,
		// using 0 for a null ID. Example: merchantID 10118 gives result 10118; classID "306"
		// hashes to 50553; 31 * 10118 + 50553 = 364211.
		int result = (int) (merchantID ^ (merchantID >>> 32));
		return 31 * result + (classID == null ? 0 : classID.hashCode());
	}

	/**
	 * Returns null for a null JSON object or one with no keys. Otherwise each read passes a
	 * default (empty string, 0, 0.0, false, or "online" for status) that is used when the key is
	 * missing.
	 */
	public static CardClass fromJson(JSONObject j) {
		CardClass cc = null;
		if (j != null && j.length() != 0) {
			// {"id":"306","gym_id":10118,"name":"高级BODY PUMP","time":"11:01-12:01",
			// "course_type":1,"remaining":213,"desc":"哦饿","status":"online",
			// "is_ordered":false}
			String classID = WebUtils.getJsonString(j, KEY_CLASS_ID, "");// 课程ID
			long merchantID = WebUtils.getJsonLong(j, KEY_MERCHANT_ID, (long) 0);// 课程所属的商户ID
			String name = WebUtils.getJsonString(j, KEY_NAME, "");
			String time = WebUtils.getJsonString(j, KEY_TIME, "");
			int courseType = WebUtils.getJsonInt(j, KEY_COURSE_TYPE, 0);
			int remaining = WebUtils.getJsonInt(j, KEY_REMAINING, 0);
			String desc = WebUtils.getJsonString(j, KEY_DESC, "");
			String date = WebUtils.getJsonString(j, KEY_DATE, "");
			String status = WebUtils.getJsonString(j, KEY_STATUS, "online");// 上下课状态
			boolean isClassBookable = WebUtils.getJsonBoolean(j, KEY_IS_CLASS_BOOKABLE, false);// 课程是否可预订
			boolean isOrdered = WebUtils.getJsonBoolean(j, KEY_IS_ORDERED, false);// 是否已预订
			String remark = WebUtils.getJsonString(j, KEY_REMARK, "");// 课程预约说明
			String requiredGoods = WebUtils.getJsonString(j, KEY_REQUIRED_GOODS, "");// 课程所需器材
			String otherNotes = WebUtils.getJsonString(j, KEY_OTHER_NOTES, "");// 其他说明
			String provideGoods = WebUtils.getJsonString(j, KEY_PROVIDED_GOODS, "");// 提供情况说明
			String suitPerson = WebUtils.getJsonString(j, KEY_SUIT_PERSON, "");// 适合人群说明
			int restrictType = WebUtils.getJsonInt(j, KEY_RESTRICT_TYPE, 0);// 能否按次预定
			double singlePrice = WebUtils.getJsonDouble(j, KEY_SINGLE_PRICE, 0.0);// 单次价格
			// Built through the setters, so every field without a JSON key keeps its constructor
			// value.
			cc = new CardClass(classID);
			cc.setMerchantID(merchantID);
			cc.setName(name);
			cc.setTime(time);
			cc.setCourseType(courseType);
			cc.setRemaining(remaining);
			cc.setDesc(desc);
			cc.setDate(date);
			cc.setStatus(status);
			cc.setOrdered(isOrdered);
			cc.setClassBookable(isClassBookable);
			cc.setRemark(remark);
			cc.setRequiredGoods(requiredGoods);
			cc.setOtherNotes(otherNotes);
			cc.setProvideGoods(provideGoods);
			cc.setSuitPerson(suitPerson);
			cc.setRestrictType(restrictType);
			cc.setSinglePrice(singlePrice);
		}
		return cc;
	}

	/**
	 * Shared by fromJson and toJson, so renaming one changes the key both read and written.
	 * merchantID travels under gym_id and the class-bookable flag under bookable.
	 */
	private static final String KEY_CLASS_ID = "id";
	private static final String KEY_MERCHANT_ID = "gym_id";
	private static final String KEY_NAME = "name";
	private static final String KEY_TIME = "time";
	private static final String KEY_COURSE_TYPE = "course_type";
	private static final String KEY_REMAINING = "remaining";
	private static final String KEY_DESC = "desc";
	private static final String KEY_DATE = "date";
	private static final String KEY_STATUS = "status";
	private static final String KEY_IS_ORDERED = "is_ordered";
	private static final String KEY_IS_CLASS_BOOKABLE = "bookable";
	private static final String KEY_REMARK = "remark";// 课程预约说明
	private static final String KEY_REQUIRED_GOODS = "required_goods";// 课程所需器材
	private static final String KEY_OTHER_NOTES = "other_notes";// 其他说明
	private static final String KEY_PROVIDED_GOODS = "provided_goods";// 提供情况说明
	private static final String KEY_SUIT_PERSON = "suit_person";// 适合人群说明
	private static final String KEY_RESTRICT_TYPE = "restrict_type";// 是否按次预定
	private static final String KEY_SINGLE_PRICE = "single_price";// 单次价格

	/**
	 * Writes the same eighteen keys fromJson reads, so a toJson then fromJson round trip keeps
	 * those fields and drops the rest. Any exception, such as org.json rejecting a NaN or infinite
	 * singlePrice, is logged and turns into a null result.
	 */
	public JSONObject toJson() {
		JSONObject j = null;
		try {
			j = new JSONObject();
			j.put(KEY_CLASS_ID, classID);
			j.put(KEY_MERCHANT_ID, merchantID);
			j.put(KEY_NAME, name);
			j.put(KEY_TIME, time);
			j.put(KEY_COURSE_TYPE, courseType);
			j.put(KEY_REMAINING, remaining);
			j.put(KEY_DESC, desc);
			j.put(KEY_DATE, date);
			j.put(KEY_STATUS, status);
			j.put(KEY_IS_CLASS_BOOKABLE, isClassBookable);
			j.put(KEY_IS_ORDERED, isOrdered);
			j.put(KEY_REMARK, remark);
			j.put(KEY_REQUIRED_GOODS, requiredGoods);
			j.put(KEY_OTHER_NOTES, otherNotes);
			j.put(KEY_PROVIDED_GOODS, provideGoods);
			j.put(KEY_SUIT_PERSON, suitPerson);
			j.put(KEY_RESTRICT_TYPE, restrictType);
			j.put(KEY_SINGLE_PRICE, singlePrice);
			return j;
		} catch (Exception e) {
			LogUtils.w(e, " parse CardClass serial error");
			return null;
		}
	}

	/**
	 * 获得课程类型绘制的图片 （快泡的课程都对应一个图片背景）--小图标
	 */
	public static int getClassTypeDrawableID(int class_type) {

		// Type 2 and any unlisted type, including 0 from a missing course_type, keep
		// ic_my_order_swimming.
		int resID = R.drawable.ic_my_order_swimming;

		switch (class_type) {
		case 1: // 豪迪
			resID = R.drawable.ic_my_order_hickey;
			break;
		case 2: // 泳池
			break;
		case 3: // 瑜珈
			resID = R.drawable.ic_my_order_yoga;
			break;
		case 4: // 舞蹈
			resID = R.drawable.ic_my_order_dance;
			break;
		case 5: // 单车
			resID = R.drawable.ic_my_order_bike;
			break;
		case 6: // 武术
			resID = R.drawable.ic_my_order_wushu;
			break;
		default:
			break;
		}
		return resID;
	}

	/**
	 * 获得课程类型绘制的图片 （快泡的课程都对应一个图片背景）--light 大图
	 */
	public static int getClassTypeBgDrawableID(int class_type) {
		// default is gangtie
		int resID = R.drawable.ic_class_bg_qixie;

		// Unlike the small-icon mapping, type 1 keeps this default background, as do unlisted
		// types, while type 2 gets its own.
		switch (class_type) {
		case 1: // 豪迪
			break;
		case 2: // 泳池
			resID = R.drawable.ic_class_bg_youyong;
			break;
		case 3: // 瑜珈
			resID = R.drawable.ic_class_bg_yujia;
			break;
		case 4: // 舞蹈
			resID = R.drawable.ic_class_bg_wudao;
			break;
		case 5: // 单车
			resID = R.drawable.ic_class_bg_danche;
			break;
		case 6: // 武术
			resID = R.drawable.ic_class_bg_wushu;
			break;
		default:
			break;
		}
		return resID;
	}

	public String getClassID() {
		return classID;
	}

	public void setClassID(String classID) {
		this.classID = classID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public long get_ID() {
		return _ID;
	}

	public void set_ID(long _ID) {
		this._ID = _ID;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getCourseType() {
		return courseType;
	}

	public void setCourseType(int courseType) {
		this.courseType = courseType;
	}

	public int getRemaining() {
		return remaining;
	}

	public void setRemaining(int remaining) {
		this.remaining = remaining;
	}

	public long getMerchantID() {
		return merchantID;
	}

	public void setMerchantID(long merchantID) {
		this.merchantID = merchantID;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * fromJson sets "online" when the key is absent; any other value is stored as given.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isOrdered() {
		return isOrdered;
	}

	public void setOrdered(boolean isOrdered) {
		this.isOrdered = isOrdered;
	}

	public boolean isClassBookable() {
		return isClassBookable;
	}

	public void setClassBookable(boolean isClassBookable) {
		this.isClassBookable = isClassBookable;
	}

	/**
	 * isUserBookable and isGymBeyonds3Times are never read from or written to JSON; they stay
	 * false unless a caller sets them.
	 */
	public boolean isUserBookable() {
		return isUserBookable;
	}

	public void setUserBookable(boolean isUserBookable) {
		this.isUserBookable = isUserBookable;
	}

	public boolean isGymBeyonds3Times() {
		return isGymBeyonds3Times;
	}

	public void setGymBeyonds3Times(boolean isGymBeyonds3Times) {
		this.isGymBeyonds3Times = isGymBeyonds3Times;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setRequiredGoods(String requiredGoods) {
		this.requiredGoods = requiredGoods;
	}

	public String getRequiredGoods() {
		return requiredGoods;
	}

	public void setOtherNotes(String otherNotes) {
		this.otherNotes = otherNotes;
	}

	public String getOtherNotes() {
		return otherNotes;
	}

	public void setProvideGoods(String provideGoods) {
		this.provideGoods = provideGoods;
	}

	public String getProvideGoods() {
		return provideGoods;
	}

	public void setSuitPerson(String suitPerson) {
		this.suitPerson = suitPerson;
	}

	public String getSuitPerson() {
		return suitPerson;
	}

	public void setPicsArray(ArrayList<String> array) {
		// The list is created once and then reused, so a list returned earlier by getPicsArray
		// shows the new contents. Clearing it first means an argument that LangUtils.isNotEmpty
		// rejects leaves the list empty instead of keeping the old pictures. The elements are
		// copied in, so later changes to the argument list do not reach this object.
		if (picsArray == null) {
			picsArray = new ArrayList<String>();
		}
		picsArray.clear();
		if (LangUtils.isNotEmpty(array)) {
			picsArray.addAll(array);
		}
	}

	/**
	 * Returns null until setPicsArray has run, and after that the internal list itself, so changes
	 * made by the caller alter this object.
	 */
	public ArrayList<String> getPicsArray() {
		return picsArray;
	}

	/**
	 * The share fields form url, desc and title triples, one triple per share target, and are
	 * filled only through these setters.
	 */
	public String getStrQQUrl() {
		return strQQUrl;
	}

	public void setStrQQUrl(String strQQUrl) {
		this.strQQUrl = strQQUrl;
	}

	public String getStrQQDesc() {
		return strQQDesc;
	}

	public void setStrQQDesc(String strQQDesc) {
		this.strQQDesc = strQQDesc;
	}

	public String getStrQQTitle() {
		return strQQTitle;
	}

	public void setStrQQTitle(String strQQTitle) {
		this.strQQTitle = strQQTitle;
	}

	public String getStrWeiboUrl() {
		return strWeiboUrl;
	}

	public void setStrWeiboUrl(String strWeiboUrl) {
		this.strWeiboUrl = strWeiboUrl;
	}

	public String getStrWeiboDesc() {
		return strWeiboDesc;
	}

	public void setStrWeiboDesc(String strWeiboDesc) {
		this.strWeiboDesc = strWeiboDesc;
	}

	public String getStrWeiboTitle() {
		return strWeiboTitle;
	}

	public void setStrWeiboTitle(String strWeiboTitle) {
		this.strWeiboTitle = strWeiboTitle;
	}

	public String getStrPYQUrl() {
		return strPYQUrl;
	}

	public void setStrPYQUrl(String strPYQUrl) {
		this.strPYQUrl = strPYQUrl;
	}

	public String getStrPYQDesc() {
		return strPYQDesc;
	}

	public void setStrPYQDesc(String strPYQDesc) {
		this.strPYQDesc = strPYQDesc;
	}

	public String getStrPYQTitle() {
		return strPYQTitle;
	}

	public void setStrPYQTitle(String strPYQTitle) {
		this.strPYQTitle = strPYQTitle;
	}

	public String getStrWeiXinUrl() {
		return strWeiXinUrl;
	}

	public void setStrWeiXinUrl(String strWeiXinUrl) {
		this.strWeiXinUrl = strWeiXinUrl;
	}

	public String getStrWeiXinDesc() {
		return strWeiXinDesc;
	}

	public void setStrWeiXinDesc(String strWeiXinDesc) {
		this.strWeiXinDesc = strWeiXinDesc;
	}

	public String getStrWeiXinTitle() {
		return strWeiXinTitle;
	}

	public void setStrWeiXinTitle(String strWeiXinTitle) {
		this.strWeiXinTitle = strWeiXinTitle;
	}

	public boolean isNeedUpdateCity() {
		return isNeedUpdateCity;
	}

	public void setNeedUpdateCity(boolean isNeedUpdateCity) {
		this.isNeedUpdateCity = isNeedUpdateCity;
	}

	/**
	 * Set only through setGymCity; setNeedUpdateCity and setGymCity do not change each other's
	 * field.
	 */
	public String getGymCity() {
		return gymCity;
	}

	public void setGymCity(String gymCity) {
		this.gymCity = gymCity;
	}

	public int getRestrictType() {
		return restrictType;
	}

	public void setRestrictType(int restrictType) {
		this.restrictType = restrictType;
	}

	/**
	 * A missing single_price key gives 0.0, the same value as the field's initial value.
	 */
	public double getSinglePrice() {
		return singlePrice;
	}

	public void setSinglePrice(double singlePrice) {
		this.singlePrice = singlePrice;
	}

}
