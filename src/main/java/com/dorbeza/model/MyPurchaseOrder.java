/*
 * Builds a purchase-order record from a server JSON object. Flat fields are read directly, and
 * gym, course and card details come from nested objects when they are present. The constructor
 * turns the item_type string into the Type enum through parseType, and getTypeLogoResId later
 * turns that Type (plus the course type for course orders) into a drawable. jsonDict writes a
 * subset of the fields back to JSON, and toString uses that output. Equality and hashing rest on
 * the order id alone, so two instances with the same out_trade_no count as one order in sets and
 * maps.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.xx.R;

import java.io.Serializable;
import java.util.Date;

public class MyPurchaseOrder implements Serializable {
	private final static long serialVersionUID = -6257530852736478910L;

	/**
	 * Order kinds. jsonDict writes the ordinal, so reordering or inserting constants changes the
	 * numbers it emits.
	 */
	public enum Type {
		XIAO_XIONG_MEMBER,
		CLASS_SINGLE_CARD,
		GYM_YEAR_CARD,
		TEDDY_CARD,
		SPECIAL_CARD,
		TEDDY_SHOWER,
		TEDDY_PERSONAL_COURSE
	}

	private String id;
	private String title;
	private int status;
	private String payTypeDesc;
	private int num;
	private Date time;
	/**
	 * -1 marks a fee that is not yet set. The constructor overwrites all three fees from
	 * total_fee, pay_fee and refund_fee, passing -1 as the fallback.
	 */
	private long totleFee = -1;
	private long payFee = -1;
	private long returnFee = -1;
	private Type type = Type.XIAO_XIONG_MEMBER;
	/**
	 * Stays -1, with gymName left null, when the JSON has no gym object.
	 */
	private long gymId = -1;
	private String gymName;
	private String classId;
	private String className;
	private int classType;
	/**
	 * Keeps Java's default 0 when there is no card object. The -1 fallback applies only to a card
	 * object that lacks an id.
	 */
	private long teddyCardID;
	private String teddyCardName;
	private String desc;
	private String itemID;
	
	/**
	 * The id comes from out_trade_no, and itemID falls back to "0" rather than an empty string.
	 * The gym, course and card objects are each optional and fill their fields only when present.
	 */
	public MyPurchaseOrder(JSONObject jsonObject) {
		this.id = WebUtils.getJsonString(jsonObject, "out_trade_no", "");
		this.status = WebUtils.getJsonInt(jsonObject, "status", -1);
		this.payTypeDesc = WebUtils.getJsonString(jsonObject, "pay_type_desc", "");
		this.num = WebUtils.getJsonInt(jsonObject, "num", -1);
		this.title = WebUtils.getJsonString(jsonObject, "title", "");
		this.type = parseType(WebUtils.getJsonString(jsonObject, "item_type", ""));
		this.itemID = WebUtils.getJsonString(jsonObject, "item_id", "0");
		// create_time is read as a local timestamp with a literal T between date and time and no
		// zone part.
		this.time = LangUtils.formatDate(WebUtils.getJsonString(jsonObject, "create_time", ""), "yyyy-MM-dd'T'HH:mm:ss");
		this.totleFee = WebUtils.getJsonLong(jsonObject, "total_fee", -1L);
		this.payFee = WebUtils.getJsonLong(jsonObject, "pay_fee", -1L);
		this.returnFee = WebUtils.getJsonLong(jsonObject, "refund_fee", -1L);
		JSONObject gymOBJ = WebUtils.getJsonObject(jsonObject, "gym");
		if (gymOBJ != null) {
			this.setGymId(WebUtils.getJsonLong(gymOBJ, "id", -1L));
			this.setGymName(WebUtils.getJsonString(gymOBJ, "name", ""));
		}
		JSONObject classOBJ = WebUtils.getJsonObject(jsonObject, "course");
		if (classOBJ != null) {
			this.setClassId(WebUtils.getJsonString(classOBJ, "id", ""));
			this.setClassName(WebUtils.getJsonString(classOBJ, "name", ""));
			this.setClassType(WebUtils.getJsonInt(classOBJ, "type", -1));
		}
		JSONObject teddyCardOBJ = WebUtils.getJsonObject(jsonObject, "card");
		if (teddyCardOBJ != null) {
			this.teddyCardID = WebUtils.getJsonLong(teddyCardOBJ, "id", -1L);
			this.teddyCardName = WebUtils.getJsonString(teddyCardOBJ, "name", "");
		}
		this.desc = WebUtils.getJsonString(jsonObject, "desc", "");
	}
	
	static public MyPurchaseOrder getOrderByJson(JSONObject jsonObject) {
		// Null or empty objects yield null instead of an order made entirely of fallback values.
		if (jsonObject == null || jsonObject.size() <= 0) {
			return null;
		}
		return new MyPurchaseOrder(jsonObject);
	}

	/**
	 * Writes only the core order fields, leaving out gym, course, card, desc and itemID. The type
	 * goes out as its ordinal, so GYM_YEAR_CARD becomes 2, and the time goes out as the Date
	 * object itself. Returns null if a JSONException is thrown.
	 */
	public JSONObject jsonDict() {
	    JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("id", id);
			json.put("title", title);
			json.put("status", status);
			json.put("payTypeDesc", payTypeDesc);
			json.put("type", type.ordinal());
			json.put("num", num);
			json.put("time", time);
			json.put("totleFee", totleFee);
			json.put("payFee", payFee);
			json.put("returnFee", returnFee);
		} catch (JSONException e) {
			json = null;
		}
	    return json;
	}
	
	/**
	 * Orders are equal when their ids match, whatever the other fields hold.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		
		if (o instanceof MyPurchaseOrder) {
			return this.id.equals(((MyPurchaseOrder)o).getId());
		}
		
		return false;
	}
	
	/**
	 * Kept consistent with equals by hashing only the id; a null id hashes to 0.
	 */
	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}
	
	@Override
	public String toString() {
        // When jsonDict returns null, Object's default text is used instead.
        JSONObject jsonObject = jsonDict();
        if (jsonObject == null) {
        	return super.toString();
        }
        
		return jsonObject.toString();
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getTime() {
		return time;
	}
	
	public String getItemID(){
		return itemID;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPayTypeDesc() {
		return payTypeDesc;
	}

	public void setPayTypeDesc(String payType) {
		this.payTypeDesc = payType;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public long getTotleFee() {
		return totleFee;
	}

	public void setTotleFee(long totleFee) {
		this.totleFee = totleFee;
	}

	public long getPayFee() {
		return payFee;
	}

	public void setPayFee(long payFee) {
		this.payFee = payFee;
	}

	public long getReturnFee() {
		return returnFee;
	}

	public void setReturnFee(long returnFee) {
		this.returnFee = returnFee;
	}

	public Type getType() {
		return type;
	}
	
	/**
	 * For course orders the icon comes from CardClass using classType, which is 0 when there was
	 * no course object and -1 when the course object had no type. GYM_YEAR_CARD and TEDDY_CARD
	 * fall through to the same card icon. The initial value is returned if no case matches.
	 */
	public int getTypeLogoResId() {
		int resId = R.drawable.xxkp_vip_icon;
		switch(type) {
		case XIAO_XIONG_MEMBER:
			resId = R.drawable.xxkp_vip_icon;
			break;
		case CLASS_SINGLE_CARD :
			resId = CardClass.getClassTypeDrawableID(classType);
			break;
		case GYM_YEAR_CARD :
		case TEDDY_CARD :
			resId = R.drawable.cg_vip_card_icon;
			break;
		case SPECIAL_CARD :
			resId = R.drawable.o2_space_order_icon;
			break;
		case TEDDY_SHOWER :
			resId = R.drawable.func_shower;
			break;
		case TEDDY_PERSONAL_COURSE :
			resId = R.drawable.ic_my_order_single_hickey;
			break;
		}
		return resId;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Matches item_type exactly and case-sensitively. COURSE and PERSONAL_COURSE both become
	 * CLASS_SINGLE_CARD, while TEDDY_PERSONAL_COURSE keeps its own constant. Any other string,
	 * including the empty fallback, gives XIAO_XIONG_MEMBER; for example "gym_card" yields
	 * XIAO_XIONG_MEMBER, not GYM_YEAR_CARD.
	 */
	private Type parseType(String type) {
		Type result = Type.XIAO_XIONG_MEMBER;
		if (type.equals("MEMBERSHIP_CARD")) {
			result = Type.XIAO_XIONG_MEMBER;
		} 
		else if (type.equals("COURSE") || type.equals("PERSONAL_COURSE")) {
			result = Type.CLASS_SINGLE_CARD;
		}
		else if (type.equals("GYM_CARD")) {
			result = Type.GYM_YEAR_CARD;
		}
		else if (type.equals("TEDDY_CARD")) {
			result = Type.TEDDY_CARD;
		}
		else if (type.equals("SPECIAL_CARD")) {
			result = Type.SPECIAL_CARD;
		}
		else if (type.equals("TEDDY_SHOWER")) {
			result = Type.TEDDY_SHOWER;
		}
		else if (type.equals("XIAO_XIONG_MEMBER")) {
			result = Type.XIAO_XIONG_MEMBER;
		}
		else if (type.equals("TEDDY_PERSONAL_COURSE")) {
			result = Type.TEDDY_PERSONAL_COURSE;
		}
		return result;
	}

	public long getGymId() {
		return gymId;
	}

	public void setGymId(long gymId) {
		this.gymId = gymId;
	}

	public String getGymName() {
		return gymName;
	}

	public void setGymName(String gymName) {
		this.gymName = gymName;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getClassType() {
		return classType;
	}

	public void setClassType(int classType) {
		this.classType = classType;
	}

	public long getTeddyCardID() {
		return teddyCardID;
	}

	public void setTeddyCardID(long teddyCardID) {
		this.teddyCardID = teddyCardID;
	}

	public String getTeddyCardName() {
		return teddyCardName;
	}

	public void setTeddyCardName(String teddyCardName) {
		this.teddyCardName = teddyCardName;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

}
