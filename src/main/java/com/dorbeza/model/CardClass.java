/*
 * Models one bookable class on a card: it converts between the server's JSON and a Java object,
 * and maps the numeric course type to Android colour and drawable resources. fromJson reads each
 * key through WebUtils with a fallback default and fills a new instance through its setters.
 * toJson writes a subset of the fields back, and toString prints that JSON. The same key constants
 * also name the fields for fastjson's @JSONField mapping, so annotation-based binding and the
 * hand-written parser use the same names. The pictures, share text and gym city fields are neither
 * read by fromJson nor written by toJson. An attached ClassOrder, parsed from its own JSON,
 * decides whether the class can be cancelled.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.xx.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 卡的课程：
 * 课程ID，课程名称，课程描述，开课时间，课程类型，剩余名额
 * 
 */
public class CardClass implements Serializable {

	private static final long serialVersionUID = -798674141174636289L;

	/**
	 * The resource lookups below switch on type codes no higher than this value.
	 */
	public static final int CLASS_TYPE_COUNT_MAX = 6;// 课程类型总个数

	private static final String KEY_CLASS_ID = "id";

	private static final String KEY_MERCHANT_ID = "gym_id";

	private static final String KEY_NAME = "name";

	private static final String KEY_TIME = "time";

	private static final String KEY_COURSE_TYPE = "course_type";

	private static final String KEY_REMAINING = "remaining";

	private static final String KEY_DESC = "desc";

	private static final String KEY_DATE = "date";

	private static final String KEY_STATUS = "status";

	/**
	 * Server key for the class-level bookable flag; the user-level isUserBookable has no key at
	 * all.
	 */
	private static final String KEY_IS_CLASS_BOOKABLE = "bookable";

	private static final String KEY_IS_ORDERED = "is_ordered";

	private static final String KEY_REMARK = "remark";

	private static final String KEY_REQUIRED_GOODS = "required_goods";

	private static final String KEY_OTHER_NOTES = "other_notes";

	private static final String KEY_PROVIDED_GOODS = "provided_goods";

	private static final String KEY_SUIT_PERSON = "suit_person";

	private static final String KEY_RESTRICT_TYPE = "restrict_type";

	private static final String KEY_SINGLE_PRICE = "single_price";

	private static final String KEY_SPECIAL_VIP = "is_special_vip";

	private static final String KEY_COACH_TYPE = "coach_type";

	/**
	 * Key for the label list, whose field is rebuilt by generateTypeTips whenever setTypeTips
	 * runs.
	 */
	private static final String KEY_TYPE_TIPS = "labels";

	private static final String KEY_MAX_CAPACITY = "max_capacity";

	private static final String KEY_ARRANGEMENT = "arrangement";

	private static final String KEY_COACH_ID = "coach_id";

	private static final String KEY_COACH_NAME = "coach_name";

	private static final String KEY_COACH_IMG = "coach_img";

	private static final String KEY_COACH_GENDER = "coach_gender";

	private static final String KEY_COACH_AGE = "coach_age";

	private static final String KEY_IS_EXPIRED = "is_expired";

	/**
	 * Order linked to this class, built by fastjson in setClassOrder from the key names on its
	 * fields; fields whose keys are missing keep their Java defaults.
	 */
	public static class ClassOrder {

		@JSONField(name = "id")
		private long id;// 关联订单的订单ID

		/**
		 * When the order JSON has no status key this stays unused, which canCancel treats as
		 * cancellable.
		 */
		@JSONField(name = "status")
		private CardOrder.OrderStatus status = CardOrder.OrderStatus.OrderStatusUnused;// 关联私教课订单的状态

		@JSONField(name = "is_expired")
		private boolean isExpired;//关联的私教课订单是否过期

		@JSONField(name = "order_code")
		private String orderCode;// 关联私教课的订单号

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public CardOrder.OrderStatus getStatus() {
			return status;
		}

		public void setStatus(CardOrder.OrderStatus status) {
			this.status = status;
		}

		public boolean isExpired() {
			return isExpired;
		}

		public void setIsExpired(boolean isExpired) {
			this.isExpired = isExpired;
		}

		public String getOrderCode() {
			return orderCode;
		}

		public void setOrderCode(String orderCode) {
			this.orderCode = orderCode;
		}
	}

	/**
	 * Together with merchantID this forms the whole identity used by equals and hashCode.
	 */
	@JSONField(name = KEY_CLASS_ID)
	private String classID;// 课程ID

	/**
	 * Holds -1 until the record is stored locally; it is not part of the JSON forms or of
	 * equality.
	 */
	private long _ID;// 本地数据库记录的唯一标识ID

	@JSONField(name = KEY_NAME)
	private String name;// 课程名字

	@JSONField(name = KEY_TIME)
	private String time;// 课程时间

	/**
	 * Public and read from the literal key end rather than a constant; fromJson assigns it
	 * directly and toJson does not write it.
	 */
	@JSONField(name = "end")
	public String endTime;// 课程结束时间

	@JSONField(name = KEY_COURSE_TYPE)
	private int courseType;// 课程类型

	@JSONField(name = KEY_REMAINING)
	private int remaining;// 课程剩余名额

	@JSONField(name = KEY_MERCHANT_ID)
	private long merchantID;// 商家ID

	@JSONField(name = KEY_DESC)
	private String desc;// 课程描述

	@JSONField(name = KEY_DATE)
	private String date;// 课程日期

	/**
	 * Kept as a plain string; fromJson substitutes online when the key is missing.
	 */
	@JSONField(name = KEY_STATUS)
	private String status;// 课程的状态

	@JSONField(name = KEY_IS_ORDERED)
	private boolean isOrdered;// 课程是否已经预约

	@JSONField(name = KEY_IS_CLASS_BOOKABLE)
	private boolean isClassBookable;// 课程是否可以被预约

	/**
	 * Has no JSON key, so it stays false unless a caller sets it after parsing; the same holds for
	 * isGymBeyonds3Times.
	 */
	private boolean isUserBookable;// 用户是否可以预约课程

	private boolean isGymBeyonds3Times;// 健身房是否已经被进场3次

	@JSONField(name = KEY_IS_EXPIRED)
	private boolean isExpired;//课程是否过期

	// 服务器返回
	@JSONField(name = KEY_REMARK)
	private String remark;

	@JSONField(name = KEY_REQUIRED_GOODS)
	private String requiredGoods;

	@JSONField(name = KEY_OTHER_NOTES)
	private String otherNotes;

	@JSONField(name = KEY_PROVIDED_GOODS)
	private String provideGoods;

	@JSONField(name = KEY_SUIT_PERSON)
	private String suitPerson;

	@JSONField(name = KEY_SPECIAL_VIP)
	private boolean isSpecialVip = false;

	// 扩展属性/////////////////////////////
	private ArrayList<String> picsArray = null;

	/**
	 * Share text per channel, filled by callers; the JSON methods never touch these fields.
	 */
	private String strQQUrl; // QQ分享url
	private String strQQDesc; // QQ分享内容描述
	private String strQQTitle; // QQ标题

	private String strWeiboUrl;
	private String strWeiboDesc;
	private String strWeiboTitle;

	private String strPYQUrl;
	private String strPYQDesc;
	private String strPYQTitle;

	private String strWeiXinUrl;
	private String strWeiXinDesc;
	private String strWeiXinTitle;

	/**
	 * Local city fields, set only through their setters and absent from both JSON methods.
	 */
	private boolean isNeedUpdateCity = false;
	private String gymCity;

	@JSONField(name = KEY_RESTRICT_TYPE)
	private int restrictType;

	@JSONField(name = KEY_SINGLE_PRICE)
	private double singlePrice = 0D;

	@JSONField(name = KEY_COACH_TYPE)
	private int coachType;

	@JSONField(name = KEY_MAX_CAPACITY)
	private int maxCapacity;//课程最大人数

	@JSONField(name = KEY_ARRANGEMENT)
	private String arrangement;//安排

	@JSONField(name = KEY_COACH_ID)
	private int coachID;//服务的教练的ID

	@JSONField(name = KEY_COACH_NAME)
	private String coachName;//服务的教练的名字

	@JSONField(name = KEY_COACH_IMG)
	private String coachImg;//服务的教练的头像

	@JSONField(name = KEY_COACH_GENDER)
	private int coachGender;//教练的性别

	@JSONField(name = KEY_COACH_AGE)
	private int coachAgeType;//教练的年龄

	@JSONField(name = KEY_TYPE_TIPS)
	private List<String> typeTips;

	/**
	 * Null until setClassOrder receives non-empty JSON; canCancel depends on it.
	 */
	private ClassOrder classOrder;

	/**
	 * Leaves classID null and every other field at its default, with _ID marked as not yet stored.
	 */
	public CardClass() {
		_ID = -1;
	}

	public CardClass(String classID) {
		this._ID = -1;// 本地主键默认无效值，表示此条记录还未写入到数据库
		this.classID = classID;
	}

	@Override
	public String toString() {
		// toJson returns null only when building the object throws; in that case fall back to
		// Object's identity string.
		JSONObject jsonData = toJson();
		if (jsonData == null) {
			return super.toString();
		}

		return jsonData.toString();
	}

	@Override
	public boolean equals(Object rObject) {
		if (this == rObject) {
			return true;
		}

		if (!(rObject instanceof CardClass)) {
			return false;
		}

		// Equality depends on merchant ID and class ID alone; name, time and every other field are
		// ignored, so a refreshed copy of the same class from the server compares equal to an
		// older one.
		CardClass rEntity = (CardClass) rObject;
		if (this.merchantID != rEntity.getMerchantID()) {
			return false;
		}

		if (!this.classID.equals(rEntity.getClassID())) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit merchantID into an int by XOR of its high and low halves, then mixes in
		// classID with the 31 multiplier, using exactly the fields equals compares. Example:
		// merchantID 5 gives 5, and a null classID adds 0, so the hash is 31 × 5 = 155.
		int result = (int) (merchantID ^ (merchantID >>> 32));
		result = 31 * result + (classID == null ? 0 : classID.hashCode());
		return result;
	}

	/**
	 * Returns null for a null or empty object. Otherwise every key is optional and falls back to a
	 * default: empty string for text, 0 for numbers, false for flags and online for status. Coach
	 * id, name, image, gender and age are not read here, so they stay at zero or null.
	 */
	public static CardClass fromJson(JSONObject jClass) {
		CardClass cClass = null;
		if (jClass != null && jClass.size() != 0) {
			String classID = WebUtils.getJsonString(jClass, KEY_CLASS_ID, "");
			long merchantID = WebUtils.getJsonLong(jClass, KEY_MERCHANT_ID, 0L);
			String name = WebUtils.getJsonString(jClass, KEY_NAME, "");
			String time = WebUtils.getJsonString(jClass, KEY_TIME, "");
			int courseType = WebUtils.getJsonInt(jClass, KEY_COURSE_TYPE, 0);
			int remaining = WebUtils.getJsonInt(jClass, KEY_REMAINING, 0);
			String desc = WebUtils.getJsonString(jClass, KEY_DESC, "");
			String date = WebUtils.getJsonString(jClass, KEY_DATE, "");
			String status = WebUtils.getJsonString(jClass, KEY_STATUS, "online");
			boolean isClassBookable = WebUtils.getJsonBoolean(jClass, KEY_IS_CLASS_BOOKABLE, false);
			boolean isOrdered = WebUtils.getJsonBoolean(jClass, KEY_IS_ORDERED, false);
			boolean isExpired = WebUtils.getJsonBoolean(jClass, KEY_IS_EXPIRED, false);

			String remark = WebUtils.getJsonString(jClass, KEY_REMARK, "");
			String requiredGoods = WebUtils.getJsonString(jClass, KEY_REQUIRED_GOODS, "");
			String otherNotes = WebUtils.getJsonString(jClass, KEY_OTHER_NOTES, "");
			String provideGoods = WebUtils.getJsonString(jClass, KEY_PROVIDED_GOODS, "");
			String suitPerson = WebUtils.getJsonString(jClass, KEY_SUIT_PERSON, "");
			boolean isSpecialVip = WebUtils.getJsonBoolean(jClass, KEY_SPECIAL_VIP, false);

			int restrictType = WebUtils.getJsonInt(jClass, KEY_RESTRICT_TYPE, 0);
			double singlePrice = WebUtils.getJsonDouble(jClass, KEY_SINGLE_PRICE, 0D);
			int coachType = WebUtils.getJsonInt(jClass, KEY_COACH_TYPE, 0);
			int maxCapacity = WebUtils.getJsonInt(jClass, KEY_MAX_CAPACITY, 0);
			String arrangement = WebUtils.getJsonString(jClass, KEY_ARRANGEMENT, "");
			// setTypeTips clears whatever list it receives and refills it from maxCapacity, so
			// this parsed list ends up holding at most the capacity tag.
			JSONArray tipsArray = WebUtils.getJsonArray(jClass, KEY_TYPE_TIPS);
			ArrayList<String> typeTips = WebUtils.jsonToArrayString(tipsArray);
			cClass = new CardClass(classID);
			cClass.setMerchantID(merchantID);
			cClass.setName(name);
			cClass.setTime(time);
			cClass.setCourseType(courseType);
			cClass.setRemaining(remaining);
			cClass.setDesc(desc);
			cClass.setDate(date);
			cClass.setStatus(status);
			cClass.setOrdered(isOrdered);
			cClass.setClassBookable(isClassBookable);
			cClass.setRemark(remark);
			cClass.setRequiredGoods(requiredGoods);
			cClass.setOtherNotes(otherNotes);
			cClass.setProvideGoods(provideGoods);
			cClass.setSuitPerson(suitPerson);
			cClass.setRestrictType(restrictType);
			cClass.setSinglePrice(singlePrice);
			cClass.setSpecialVip(isSpecialVip);
			cClass.setCoachType(coachType);
			// maxCapacity must be set before setTypeTips because generateTypeTips reads it: a
			// capacity of 4 leaves the single label 1V4, and 0 leaves the labels empty.
			cClass.setMaxCapacity(maxCapacity);
			cClass.setArrangement(arrangement);
			cClass.setTypeTips(typeTips);
			cClass.setExpired(isExpired);	
			// end has no key constant and is assigned straight to the public field.
			String end = WebUtils.getJsonString(jClass, "end", "");
			cClass.endTime=end;
		}

		return cClass;
	}

	/**
	 * Writes the server-side fields plus the coach fields that fromJson does not read. It leaves
	 * out the labels, end time, special-VIP flag, local _ID, share and city fields, and the order.
	 * Any exception discards the whole result as null after logging, and toString handles that
	 * case.
	 */
	public JSONObject toJson() {
		JSONObject jsonRet = null;
		try {
			jsonRet = new JSONObject();
			jsonRet.put(KEY_CLASS_ID, classID);
			jsonRet.put(KEY_MERCHANT_ID, merchantID);
			jsonRet.put(KEY_NAME, name);
			jsonRet.put(KEY_TIME, time);
			jsonRet.put(KEY_COURSE_TYPE, courseType);
			jsonRet.put(KEY_REMAINING, remaining);
			jsonRet.put(KEY_DESC, desc);
			jsonRet.put(KEY_DATE, date);
			jsonRet.put(KEY_STATUS, status);
			jsonRet.put(KEY_IS_CLASS_BOOKABLE, isClassBookable);
			jsonRet.put(KEY_IS_ORDERED, isOrdered);
			jsonRet.put(KEY_REMARK, remark);
			jsonRet.put(KEY_REQUIRED_GOODS, requiredGoods);
			jsonRet.put(KEY_OTHER_NOTES, otherNotes);
			jsonRet.put(KEY_PROVIDED_GOODS, provideGoods);
			jsonRet.put(KEY_SUIT_PERSON, suitPerson);
			jsonRet.put(KEY_RESTRICT_TYPE, restrictType);
			jsonRet.put(KEY_SINGLE_PRICE, singlePrice);
			jsonRet.put(KEY_MAX_CAPACITY, maxCapacity);
			jsonRet.put(KEY_ARRANGEMENT, arrangement);
			jsonRet.put(KEY_COACH_ID, coachID);
			jsonRet.put(KEY_COACH_NAME, coachName);
			jsonRet.put(KEY_COACH_IMG, coachImg);
			jsonRet.put(KEY_COACH_GENDER, coachGender);
			jsonRet.put(KEY_COACH_AGE, coachAgeType);
			jsonRet.put(KEY_COACH_TYPE, coachType);
			jsonRet.put(KEY_IS_EXPIRED, isExpired);

		} catch (Exception e) {
			jsonRet = null;
			LogUtils.w(e, " parse CardClass serial error");
		}
		return jsonRet;
	}

	/**
	 * 课程类型对应的颜色ID，需要用的时候再解读
	 * 
	 * @param courseType
	 *            编号
	 */
	public static int getClassTypeColorRGB(int courseType) {
		// Type 2, 0 and any code outside 1 to 6 keep this swimming colour; only 1 and 3 to 6
		// choose another.
		int colorValue = R.color.class_type_swimming;
		switch (courseType) {
			case 1: {
				colorValue = R.color.class_type_hickey;
				break;
			}
			case 3: {
				colorValue = R.color.class_type_yoga;// 瑜伽
				break;
			}
			case 4: {
				colorValue = R.color.class_type_dance;// 舞蹈
				break;
			}
			case 5: {
				colorValue = R.color.class_type_bike;// 单车
				break;
			}
			case 6: {
				colorValue = R.color.class_type_wushu;// 武术
				break;
			}
			default:
				break;
		}

		return colorValue;
	}

	/**
	 * 课程类型对应的颜色ID，需要用的时候再解读
	 * 
	 * @param courseType
	 *            编号
	 */
	public static int getClassTypeColor80ARGB(int courseType) {
		// Same case set as getClassTypeColorRGB but returns the 80-alpha variants; adding a type
		// means updating both switches.
		int colorValue = R.color.class_type_swimming_80_alpha;
		switch (courseType) {
			case 1: {
				colorValue = R.color.class_type_hickey_80_alpha;
				break;
			}
			case 3: {
				colorValue = R.color.class_type_yoga_80_alpha;// 瑜伽
				break;
			}
			case 4: {
				colorValue = R.color.class_type_dance_80_alpha;// 舞蹈
				break;
			}
			case 5: {
				colorValue = R.color.class_type_bike_80_alpha;// 单车
				break;
			}
			case 6: {
				colorValue = R.color.class_type_wushu_80_alpha;// 武术
				break;
			}
			default:
				break;
		}

		return colorValue;
	}

	/**
	 * 课程类型对应的资源ID，需要用的时候再解读
	 * 
	 * @param courseType
	 *            编号
	 */
	public static int getClassTypeDrawableID(int courseType) {
		// The swimming icon is the fallback here too, covering type 2 and unknown codes.
		int drawableID = R.drawable.ic_my_order_swimming;
		switch (courseType) {
			case 1: {
				drawableID = R.drawable.ic_my_order_hickey;
				break;
			}
			case 3: {
				drawableID = R.drawable.ic_my_order_yoga;// 瑜伽
				break;
			}
			case 4: {
				drawableID = R.drawable.ic_my_order_dance;// 舞蹈
				break;
			}
			case 5: {
				drawableID = R.drawable.ic_my_order_bike;// 单车
				break;
			}
			case 6: {
				drawableID = R.drawable.ic_my_order_wushu;// 武术
				break;
			}
			default:
				break;
		}

		return drawableID;
	}

	public static int getSingleClassTypeDrawableID(int courseType) {
		// Single-variant icons with the same fallback and case set as getClassTypeDrawableID.
		int drawableID = R.drawable.ic_my_order_single_swimming;
		switch (courseType) {
			case 1: {
				drawableID = R.drawable.ic_my_order_single_hickey;
				break;
			}
			case 3: {
				drawableID = R.drawable.ic_my_order_single_yoga;// 瑜伽
				break;
			}
			case 4: {
				drawableID = R.drawable.ic_my_order_single_dance;// 舞蹈
				break;
			}
			case 5: {
				drawableID = R.drawable.ic_my_order_single_bike;// 单车
				break;
			}
			case 6: {
				drawableID = R.drawable.ic_my_order_single_wushu;// 武术
				break;
			}
			default:
				break;
		}
		return drawableID;
	}

	/**
	 * 课程类型对应的底图资源ID，需要用的时候再解读
	 * 
	 * @param courseType
	 *            编号
	 */
	public static int getClassTypeImgDrawableID(int courseType) {
		// Unlike the other lookups, the default here is the fitness picture and type 2 maps
		// explicitly to swimming; type 1 and unknown codes keep fitness_pic.
		int imgDrawableID = R.drawable.fitness_pic;
		switch (courseType) {
			case 1: {
				break;
			}
			case 2: {
				imgDrawableID = R.drawable.swim_pic;// 游泳
				break;
			}
			case 3: {
				imgDrawableID = R.drawable.yoga_pic;// 瑜伽
				break;
			}
			case 4: {
				imgDrawableID = R.drawable.dance_pic;// 舞蹈
				break;
			}
			case 5: {
				imgDrawableID = R.drawable.bike_pic;// 单车
				break;
			}
			case 6: {
				imgDrawableID = R.drawable.kongfu_pic;// 武术
				break;
			}
			default:
				break;
		}

		return imgDrawableID;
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
		return this.requiredGoods;
	}

	public void setOtherNotes(String otherNotes) {
		this.otherNotes = otherNotes;
	}

	public String getOtherNotes() {
		return this.otherNotes;
	}

	public void setProvideGoods(String provideGoods) {
		this.provideGoods = provideGoods;
	}

	public String getProvideGoods() {
		return this.provideGoods;
	}

	public void setSuitPerson(String suitPerson) {
		this.suitPerson = suitPerson;
	}

	public String getSuitPerson() {
		return this.suitPerson;
	}

	// 扩展属性/////////////////////////////////////////////////

	public void setPicsArray(ArrayList<String> array) {
		// Copies the elements into this object's own list, created on first use, so later changes
		// to the caller's list do not reach it. When LangUtils.isNotEmpty rejects the argument,
		// the list is left empty rather than null.
		if (null == picsArray) {
			picsArray = new ArrayList<String>();
		}

		picsArray.clear();
		if (LangUtils.isNotEmpty(array)) {
			picsArray.addAll(array);
		}
	}

	/**
	 * Returns null until setPicsArray has run once, and the internal list itself afterwards.
	 */
	public ArrayList<String> getPicsArray() {
		return picsArray;
	}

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

	public double getSinglePrice() {
		return singlePrice;
	}

	public void setSinglePrice(double singlePrice) {
		this.singlePrice = singlePrice;
	}

	public int getCoachType() {
		return coachType;
	}

	/**
	 * Private, so among these methods only fromJson sets the flag.
	 */
	private void setSpecialVip(boolean isSpecialVip) {
		this.isSpecialVip = isSpecialVip;
	}

	public boolean isSpecialVip() {
		return this.isSpecialVip;
	}

	public void setCoachType(int coachType) {
		this.coachType = coachType;
	}

	public boolean isPersonalCourse() {
		return coachType > 0;//0:不是私教课 >0:是私教课
	}

	public int getCoachID() {
		return coachID;
	}

	public void setCoachID(int coachID) {
		this.coachID = coachID;
	}

	public String getCoachName() {
		return coachName;
	}

	public void setCoachName(String coachName) {
		this.coachName = coachName;
	}

	public String getCoachImg() {
		return coachImg;
	}

	public void setCoachImg(String coachImg) {
		this.coachImg = coachImg;
	}

	public int getCoachGender() {
		return coachGender;
	}

	public void setCoachGender(int coachGender) {
		this.coachGender = coachGender;
	}

	public int getCoachAgeType() {
		return coachAgeType;
	}

	public void setCoachAgeType(int coachAgeType) {
		this.coachAgeType = coachAgeType;
	}

	public int getMaxCapacity() {
		return maxCapacity;
	}

	public void setMaxCapacity(int maxCapacity) {
		this.maxCapacity = maxCapacity;
	}

	public String getArrangement() {
		return arrangement;
	}

	public void setArrangement(String arrangement) {
		this.arrangement = arrangement;
	}

	/**
	 * Rebuilds the labels from maxCapacity alone. An existing list is cleared in place, which also
	 * clears a list just handed to setTypeTips; otherwise a new list is created. A capacity of 3
	 * yields [1V3], and a capacity below 1 leaves the list empty.
	 */
	public void generateTypeTips() {
		if (null == this.typeTips) {
			this.typeTips = new ArrayList<String>();
		} else {
			typeTips.clear();
		}

		//人数
		if (maxCapacity >= 1) {
			// The list is always empty at this point, so index 0 simply places the capacity tag
			// first.
			int index = 0;
			String format = String.format("1V%d", maxCapacity);
			typeTips.add(index, format);
		}
	}

	public List<String> getTypeTips() {
		return typeTips;
	}

	/**
	 * Keeps the caller's list by reference and regenerates it at once, so its original contents
	 * are discarded and the caller sees that change too.
	 */
	public void setTypeTips(List<String> typeTips) {
		this.typeTips = typeTips;
		generateTypeTips();
	}

	public boolean isExpired() {
		return isExpired;
	}

	public void setExpired(boolean isExpired) {
		this.isExpired = isExpired;
	}

	/**
	 * Requires an attached order whose status is anything but finished, and returns false when no
	 * order is attached. Expiry of the class or the order is not checked here.
	 */
	public boolean canCancel() {
		return (getClassOrder() != null) && getClassOrder().getStatus() != CardOrder.OrderStatus.OrderStatusFinished;
	}

	public ClassOrder getClassOrder() {
		return classOrder;
	}

	public void setClassOrder(JSONObject orderJson) {
		if (orderJson != null && orderJson.size() > 0) {
			classOrder = JSON.parseObject(orderJson.toString(), ClassOrder.class);
		} else {
			classOrder = null;
		}
	}
}
