/*
 * Builds a purchase-order record from a server JSON object and can turn it back into a flatter
 * JSON string for display or logging. Each field is read through WebUtils with a fallback of -1 or
 * an empty string. The item_type string is mapped to one of three Type values. getOrderByJson
 * rejects null or empty input before the constructor runs. Nested gym and course objects fill
 * their fields only when present. Equality and hashing depend on the order id alone.
 */
package com.dorbeza.card.model;

import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.xx.R;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户购买的订单实体模型
 */
public class MyPurchaseOrder implements Serializable {
	
	/**
	 * 序列化id
	 */
	private static final long serialVersionUID = -6257530852736478910L;
	/**
	 * 订单标题
	 */
	private String title;
	/**
	 * 订单id
	 */
	private String id;
	/**
	 * 订单状态
	 */
	private int status;
	/**
	 * 支付描述 
	 */
	private String payTypeDesc;
	/**
	 * 购买数量
	 */
	private int num;
	/**
	 * 订单时间
	 */
	private Date time;
	/**
	 * 交易总金额
	 */
	private long totleFee = -1;
	/**
	 * 支付金额
	 */
	private long payFee = -1;
	/**
	 * 退款金额
	 */
	private long returnFee = -1;
	/**
	 * 健身房id
	 */
	private long gymId = -1;
	/**
	 * 健身房名称
	 */
	private String gymName ;
	/**
	 * 课程名：仅在计次课可用
	 */
	private String className;
	/**
	 * 课程Id，仅在订单类型为计次课有用
	 */
	private String classId;
	/**
	 * 课程类别，仅在订单类型为计次课有用
	 */
	private int classType;
	/**
	 * 订单类型
	 */
	private Type type = Type.XIAO_XIONG_MEMBER;
	
	/**
	 * jsonDict writes the ordinal of these constants, so reordering or inserting constants changes
	 * the serialized "type" number.
	 */
	public static enum Type {
		XIAO_XIONG_MEMBER,			// 小熊会员
		CLASS_SINGLE_CARD,			// 单次课卡
		GYM_YEAR_CARD				// 包年制卡
	}
	
	/**
	 * 由Json数据初始化用户购买订单实体
	 * @param json
	 */
	public MyPurchaseOrder(JSONObject json){
		this.id = WebUtils.getJsonString(json, "out_trade_no", "");
		this.status = WebUtils.getJsonInt(json, "status", -1);
		this.payTypeDesc = WebUtils.getJsonString(json, "pay_type_desc", "");
		this.num = WebUtils.getJsonInt(json, "num", -1);
		this.title = WebUtils.getJsonString(json, "title", "");
		// parseType maps any unrecognized or empty item_type to XIAO_XIONG_MEMBER, so a missing
		// key silently yields a member order.
		this.type = parseType(WebUtils.getJsonString(json, "item_type", ""));
		// The timestamp string must match this pattern, with a literal T between date and time, to
		// produce a Date.
		this.time = LangUtils.formatDate(WebUtils.getJsonString(json, "create_time", ""), "yyyy-MM-dd'T'HH:mm:ss");
		
        // Fees are read as long values, and -1 is the fallback passed here, the same as the field
        // initializers.
        this.totleFee = WebUtils.getJsonLong(json, "total_fee", (long)-1);
        this.payFee = WebUtils.getJsonLong(json, "pay_fee", (long)-1);
        this.returnFee = WebUtils.getJsonLong(json, "refund_fee", (long)-1);
		
		// When the gym object is absent, gymId keeps its -1 initializer and gymName stays null
		// rather than the empty string used when the object exists.
		JSONObject gym = WebUtils.getJsonObject(json, "gym");
		if(gym != null){
			setGymId(WebUtils.getJsonLong(gym, "id", (long)-1));
			setGymName(WebUtils.getJsonString(gym, "name", ""));
		}
		
		// Without a course object, classId and className stay null and classType stays 0, which
		// getTypeLogoResId then uses for course orders.
		JSONObject classJson = WebUtils.getJsonObject(json, "course");
		if(classJson != null){
			setClassId(WebUtils.getJsonString(classJson, "id", ""));
			setClassName(WebUtils.getJsonString(classJson, "name", ""));
			setClassType(WebUtils.getJsonInt(classJson, "type", -1));			
		}		
	}
	
	/**
	 * 由json数据得到订单数据
	 * @param json	json数据
	 * @return	订单对象
	 */
	public static MyPurchaseOrder getOrderByJson(JSONObject json){
		// An empty JSON object is treated like null, so callers receive null instead of an order
		// built entirely from fallback values.
		if(json != null && json.length() > 0){
			return new MyPurchaseOrder(json);
		}
		return null;
	}
	
	
	
	/**
	 * 把MyPurchaseOrder对象的信息以Json数据组的形式返回出来
	 * @return JSONObject
	 */
	public JSONObject jsonDict() {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("id", this.id);
			jsonObject.put("title", title);
			jsonObject.put("status", status);
			jsonObject.put("payTypeDesc", payTypeDesc);
			// The serialized form uses different key names from the server input and omits the gym
			// and course fields, so it cannot be fed back into the constructor.
			jsonObject.put("type", type.ordinal());
			jsonObject.put("num", num);
			jsonObject.put("time", time);
			jsonObject.put("totleFee", totleFee);
			jsonObject.put("payFee", payFee);
			jsonObject.put("returnFee", returnFee);
			
		} catch (JSONException e) {
			// If any put fails, the partly built object is dropped and null is returned, which
			// makes toString fall back to the default Object form.
			jsonObject = null;
		}
		return jsonObject;
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o instanceof MyPurchaseOrder) {
			MyPurchaseOrder c = (MyPurchaseOrder)o;
			// Two orders with the same id are equal whatever their other fields hold, matching
			// hashCode below.
			return this.id.equals(c.getId());
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// A null id hashes to 0, and otherwise the hash is the id string's own hash, consistent
		// with equals.
		return id == null ? 0 : id.hashCode();
	}
	
	/**
	 * 把MyPurchaseOrder类的对象转成JSONObject类的字符串对象
	 * @return String自动转化的字符串对象
	 */
	@Override
	public String toString() {
		JSONObject j = jsonDict();
		if (j == null) {
			return super.toString();
		}
		return j.toString();
	}

	/**
	 *  get and set
	 */
	
	/**
	 * 获取订单标题
	 * @return 订单标题
	 */
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * 获取订单生成时间
	 * @return 订单生成时间
	 */
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	
	/**
	 * 获取订单Id
	 * @return 订单Id
	 */
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * 获取订单状态
	 * @return 订单状态
	 */
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * 获取订单支付类型描述
	 * @return 订单支付类型描述
	 */
	public String getPayTypeDesc() {
		return payTypeDesc;
	}
	public void setPayTypeDesc(String payTypeDesc) {
		this.payTypeDesc = payTypeDesc;
	}
	
	/**
	 * 获取订单数目
	 * @return 订单数目
	 */
	public int getNum() {
		return num;
	}
	
	public void setNum(int num) {
		this.num = num;
	}
	
	/**
	 * 获取订单总金额
	 * @return
	 */
	public long getTotleFee() {
		return totleFee;
	}
	
	public void setTotleFee(long totleFee) {
		this.totleFee = totleFee;
	}
	
	/**
	 * 获取订单支付金额
	 * @return
	 */
	public long getPayFee() {
		return payFee;
	}
	
	public void setPayFee(long payFee) {
		this.payFee = payFee;
	}
	
	/**
	 * 获取订单退款金额
	 * @return
	 */
	public long getReturnFee() {
		return returnFee;
	}
	
	public void setReturnFee(long returnFee) {
		this.returnFee = returnFee;
	}
	
	/**
	 * 获取订单类型枚举变量
	 * @return 订单类型枚举变量
	 */
	public Type getType() {
		return type;
	}
	
	/**
	 * 获取订单类型对应的标签icon id
	 * @return icon id
	 */
	public int getTypeLogoResId(){
		// The member icon is preset so that a type not handled by the switch still yields a valid
		// resource id.
		int resId = R.drawable.xxkp_vip_icon;
		
		switch (type) {
		case XIAO_XIONG_MEMBER:
			resId = R.drawable.xxkp_vip_icon;
			break;
		case CLASS_SINGLE_CARD:
			// Course orders take their icon from classType. An order built without a course object
			// passes 0 here.
			resId = CardClass.getClassTypeDrawableID(classType);
			break;
		case GYM_YEAR_CARD:
			resId = R.drawable.cg_vip_card_icon;
			break;

		default:
			break;
		}
		
		return resId;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
	
	private Type parseType(String strType){
		// Matching is exact and case-sensitive, so "course" falls through to the XIAO_XIONG_MEMBER
		// default. The constructor passes "" when the key is absent, so strType is never null on
		// that path.
		Type type = Type.XIAO_XIONG_MEMBER;
		
		if(strType.equals("MEMBERSHIP_CARD")){		// 小熊会员
			type = Type.XIAO_XIONG_MEMBER;
		}else if(strType.equals("COURSE")){			// 计次课程
			type = Type.CLASS_SINGLE_CARD;
		}else if(strType.equals("GYM_CARD")){		// 包年，计月等
			type = Type.GYM_YEAR_CARD;
		}
		
		return type;
	}

	/**
	 * 获取订单的健身房Id
	 * @return 订单的健身房Id
	 */
	public long getGymId() {
		return gymId;
	}

	public void setGymId(long gymId) {
		this.gymId = gymId;
	}
	
	/**
	 * 获取订单的健身房名称
	 * @return 订单的健身房名称
	 */
	public String getGymName() {
		return gymName;
	}

	public void setGymName(String gymName) {
		this.gymName = gymName;
	}

	/**
	 * 获取课程Id
	 * @return 课程Id
	 */
	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}
	
	/**
	 * 获取课程名称
	 * @return 课程名称
	 */
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
	
	/**
	 * 获取课程类别
	 * @return 课程类别
	 */
	public int getClassType() {
		return classType;
	}

	public void setClassType(int classType) {
		this.classType = classType;
	}

}
