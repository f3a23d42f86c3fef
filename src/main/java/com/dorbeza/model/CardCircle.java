/*
 * Holds one circle post (author, merchant, text, counts, flags, images and per-target share texts)
 * and converts it to and from fastjson objects. fromJson builds an instance from a server object,
 * delegating each entry of the images array to the nested CircleImage; toJson writes most fields
 * back under the same keys. Both directions use getUserAvatarThumbTypeTag, which picks an avatar
 * size key from the screen density, so a thumb written on one device is read back under the same
 * key there. Helper getters turn the image list into parallel lists of IDs, display paths and GIF
 * flags, and the class is Serializable.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.manager.CardManager;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.xx.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Field defaults matter: circleID and merchantID start at -1, and equals treats a non-positive
 * circleID as "no ID".
 */
public class CardCircle implements Serializable {
	/**
	 * msgType values; getTypeTitile maps exactly these three to a label and returns "" for any
	 * other value.
	 */
	public static final int TYPE_INVITE = 0;
	public static final int TYPE_PUNCH = 1;
	public static final int TYPE_TOTALLY_NEW = 2;

	/**
	 * Key names shared by fromJson and toJson; changing one changes both the parsed and the
	 * written JSON.
	 */
	private static final String KEY_CIRCLE_ID = "msg_id";
	private static final String KEY_CIRCLE_MERCHANT_ID = "gid";
	private static final String KEY_CIRCLE_MERCHANT_NAME = "gym_name";
	private static final String KEY_CIRCLE_SUB_HEAD = "subhead";// 副标题
	private static final String KEY_CIRCLE_CONTENT = "content";
	private static final String KEY_CIRCLE_LIKES_NUM = "likes";
	private static final String KEY_CIRCLE_REPLYS_NUM = "replys";
	private static final String KEY_CIRCLE_EDIT_TIME = "create_time";
	private static final String KEY_CIRCLE_IS_LIKE = "is_like";
	private static final String KEY_CIRCLE_IS_AUTHOR = "is_author";
	private static final String KEY_CIRCLE_COURSE_TYPE = "course_type";
	private static final String KEY_CIRCLE_USER_AVATAR_THUMB = "avatar_thumb";
	/**
	 * Size tags looked up inside the avatar_thumb object; getUserAvatarThumbTypeTag returns one of
	 * these.
	 */
	private static final String KEY_CIRCLE_USER_AVATAR_THUMB_TINY = "tiny";
	private static final String KEY_CIRCLE_USER_AVATAR_THUMB_SMALL = "small";
	private static final String KEY_CIRCLE_USER_AVATAR_THUMB_MEDIUM = "medium";
	private static final String KEY_CIRCLE_USER_AVATAR_THUMB_LARGE = "large";
	private static final String KEY_CIRCLE_USER_AVATAR_ORIGINAL = "avatar";

	private static final String KEY_CIRCLE_USER = "user";
	private static final String KEY_CIRCLE_IMGS_NEW = "images";

	private static final String KEY_CIRCLE_USER_NAME = "uname";

	private static final String KEY_CIRCLE_USER_AGE = "age_type";
	private static final String KEY_CIRCLE_SEX = "gender";
	private static final String KEY_CIRCLE_USER_ID = "uid";
	private static final String KEY_CIRCLE_COURSE_ID = "course_id";
	private static final String KEY_CIRCLE_MSG_TYPE = "msg_type";
	private static final String KEY_CIRCLE_ORDER_ID = "order_id";

	private static final String KEY_CICLE_IS_FOLLOWED = "is_followed";
	private static final String KEY_CICLE_HOME_THUMB = "home_thumb";

	private static final long serialVersionUID = -8139186935911408998L;
	/**
	 * Stays -1 until set; equals only trusts IDs greater than zero.
	 */
	private long circleID = -1;
	private String merchantName;
	private long merchantID = -1;
	private String subHead = "";
	private String content;
	private int likeNum;
	private String editTime;
	private boolean isLike;
	private boolean isAuthor;
	private int courseType;
	private String userAvatarThumb;
	private String userName;
	private ArrayList<CircleImage> rmImgs;
	private ArrayList<CircleImage> imgs;
	private String userAvatarOriginal;
	private int replyNum;
	private int userID;
	private String classID;
	private int ageType;
	private int gender;
	/**
	 * The two-argument constructor overwrites this default, and fromJson passes 0 as the fallback
	 * for a missing order_id.
	 */
	private int orderID = -1;
	private int msgType = 0;

	private Boolean isFollowed = false;
	// ---------------分享
	private String strQQUrl;
	private String strQQDesc;
	private String strQQTitle;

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
	 * Read from home_thumb with "" as fallback and written back by toJson.
	 */
	private String homeThumb;

	public CardCircle() {
		super();
	}

	public void setFollow(boolean isfollow) {
		isFollowed = isfollow;
	}

	public boolean isFollowed() {
		return isFollowed;
	}

	/**
	 * Used by fromJson, so the merchant and order values are set before any setter runs.
	 */
	public CardCircle(long merchantID, int orderId) {
		super();
		this.merchantID = merchantID;
		orderID = orderId;
	}

	/**
	 * Returns null for a null or empty object; otherwise every post returned has its top-level
	 * fields set, while images, user and share values stay at field defaults when their
	 * sub-objects are absent.
	 */
	public static CardCircle fromJson(JSONObject j) {
		CardCircle cc = null;
		if (j == null || j.size() == 0) {
			return cc;
		}

		// Numeric fields are read with explicit fallbacks (-1 for IDs, 0 for counts), so a missing
		// key yields the fallback rather than failing.
		int circleID = WebUtils.getJsonInt(j, KEY_CIRCLE_ID, -1);
		int merchantID = WebUtils.getJsonInt(j, KEY_CIRCLE_MERCHANT_ID, -1);
		String merchantName = WebUtils
				.getJsonString(j, KEY_CIRCLE_MERCHANT_NAME);
		String subHead = WebUtils.getJsonString(j, KEY_CIRCLE_SUB_HEAD, "");
		String content = WebUtils.getJsonString(j, KEY_CIRCLE_CONTENT);
		int likeNum = WebUtils.getJsonInt(j, KEY_CIRCLE_LIKES_NUM, 0);
		String editTime = WebUtils.getJsonString(j, KEY_CIRCLE_EDIT_TIME);
		boolean isLike = false;
		// The server sends flags as integers; only the value 1 counts as true, so 2 or -1 both
		// give false. toJson writes them back as 1/0.
		int tempInt = WebUtils.getJsonInt(j, KEY_CIRCLE_IS_LIKE, 0);
		if (1 == tempInt) {
			isLike = true;
		}
		tempInt = WebUtils.getJsonInt(j, KEY_CIRCLE_IS_AUTHOR, 0);
		boolean isAuthor = false;
		if (1 == tempInt) {
			isAuthor = true;
		}

		int courseType = WebUtils.getJsonInt(j, KEY_CIRCLE_COURSE_TYPE, 0);

		int orderID = WebUtils.getJsonInt(j, KEY_CIRCLE_ORDER_ID, 0);
		int replyNum = WebUtils.getJsonInt(j, KEY_CIRCLE_REPLYS_NUM, 0);

		int msgType = WebUtils.getJsonInt(j, KEY_CIRCLE_MSG_TYPE, 0);
		String classID = WebUtils.getJsonString(j, KEY_CIRCLE_COURSE_ID);
		Boolean isFollowed = WebUtils.getJsonBoolean(j, KEY_CICLE_IS_FOLLOWED,
				false);
		String homeThumb = WebUtils.getJsonString(j, KEY_CICLE_HOME_THUMB, "");
		// setSubHead, setOrderID and setReplyNum are each reached twice below with the same
		// values, so the second call changes nothing.
		cc = new CardCircle(merchantID, orderID);
		cc.setCircleID(circleID);
		cc.setContent(content);
		cc.setLikeNum(likeNum);
		cc.setEditTime(editTime);
		cc.setLike(isLike);
		cc.setReplyNum(replyNum);
		cc.setSubHead(subHead);
		cc.setAuthor(isAuthor);
		cc.setCourseType(courseType);

		cc.setMerchantName(merchantName);
		cc.setSubHead(subHead);
		cc.setOrderID(orderID);

		cc.setFollow(isFollowed);
		cc.setReplyNum(replyNum);
		cc.setMsgType(msgType);
		cc.setClassID(classID);
		cc.setHomeThumb(homeThumb);

		// An absent images key leaves imgs null, which the image helper getters report as a null
		// list; a present but empty array gives an empty list.
		JSONArray imgsArray = WebUtils.getJsonArray(j, KEY_CIRCLE_IMGS_NEW);
		if (imgsArray != null) {
			ArrayList<CircleImage> imgs = new ArrayList<CircleImage>(
					imgsArray.size());
			for (int i = 0; i < imgsArray.size(); i++) {
				JSONObject imgObject = WebUtils.getJsonObject(imgsArray, i);
				if (imgObject != null) {
					// Entries that are not objects are skipped. An object with fewer than two keys
					// makes CircleImage.fromJson return null, and that null is added to the list.
					imgs.add(CircleImage.fromJson(imgObject));
				}
			}
			cc.setImgs(imgs);
		}

		// All user fields, including userID, are only set when the user object exists.
		JSONObject userJson = WebUtils.getJsonObject(j, KEY_CIRCLE_USER);
		if (userJson != null) {
			String userName = WebUtils.getJsonString(userJson, KEY_CIRCLE_USER_NAME);

			String userAvatarOriginal = WebUtils.getJsonString(userJson,
					KEY_CIRCLE_USER_AVATAR_ORIGINAL);
			String userAvatarThumb = null;
			JSONObject userAvatarThumbJson = WebUtils.getJsonObject(userJson,
					KEY_CIRCLE_USER_AVATAR_THUMB);
			
			if (userAvatarThumbJson != null) {
				userAvatarThumb = parseUserAvatarThumb(userAvatarThumbJson);
			}
			
			// When no size-specific thumb is present, the original avatar URL is stored as the
			// thumb, so the thumb field holds a usable URL whenever an original exists.
			if (LangUtils.isEmpty(userAvatarThumb)) {
				userAvatarThumb = userAvatarOriginal;
			}
			int userID = WebUtils.getJsonInt(userJson, KEY_CIRCLE_USER_ID);

			int gender = WebUtils.getJsonInt(userJson, KEY_CIRCLE_SEX, 0);

			int ageType = WebUtils.getJsonInt(userJson, KEY_CIRCLE_USER_AGE, -1);
			cc.setUserName(userName);
			cc.setUserAvatarOriginal(userAvatarOriginal);
			cc.setUserAvatarThumb(userAvatarThumb);
			cc.setUserID(userID);
			cc.setAgeType(ageType);
			cc.setGender(gender);
		}

		// Each share target (qq, weibo, wechat_friend, wechat_circle) is optional; within a
		// present target, missing url/desc/title become "" while absent targets leave their fields
		// null.
		JSONObject share = WebUtils.getJsonObject(j, "share");
		if (share != null) {
			JSONObject qq = WebUtils.getJsonObject(share, "qq");
			if (qq != null) {
				String strQQUrl = WebUtils.getJsonString(qq, "url", "");
				String strQQDesc = WebUtils.getJsonString(qq, "desc", "");
				String strQQTitle = WebUtils.getJsonString(qq, "title", "");
				cc.setStrQQDesc(strQQDesc);
				cc.setStrQQTitle(strQQTitle);
				cc.setStrQQUrl(strQQUrl);
			}

			JSONObject weibo = WebUtils.getJsonObject(share, "weibo");
			if (weibo != null) {
				String strWeiboUrl = WebUtils.getJsonString(weibo, "url", "");
				String strWeiboDesc = WebUtils.getJsonString(weibo, "desc", "");
				String strWeiboTitle = WebUtils.getJsonString(weibo, "title", "");
				cc.setStrWeiboDesc(strWeiboDesc);
				cc.setStrWeiboTitle(strWeiboTitle);
				cc.setStrWeiboUrl(strWeiboUrl);
			}

			JSONObject weixin = WebUtils.getJsonObject(share, "wechat_friend");
			if (weixin != null) {
				String strWeiXinUrl = WebUtils.getJsonString(weixin, "url", "");
				String strWeiXinDesc = WebUtils.getJsonString(weixin, "desc", "");
				String strWeiXinTitle = WebUtils
						.getJsonString(weixin, "title", "");
				cc.setStrWeiXinDesc(strWeiXinDesc);
				cc.setStrWeiXinTitle(strWeiXinTitle);
				cc.setStrWeiXinUrl(strWeiXinUrl);
			}

			JSONObject pyq = WebUtils.getJsonObject(share, "wechat_circle");
			if (pyq != null) {
				String strPYQUrl = WebUtils.getJsonString(pyq, "url", "");
				String strPYQDesc = WebUtils.getJsonString(pyq, "desc", "");
				String strPYQTitle = WebUtils.getJsonString(pyq, "title", "");
				cc.setStrPYQDesc(strPYQDesc);
				cc.setStrPYQTitle(strPYQTitle);
				cc.setStrPYQUrl(strPYQUrl);
			}
		}

		return cc;
	}

	/**
	 * Returns String value such as tiny, small, large etc
	 */
	public static String getUserAvatarThumbTypeTag() {
		// Maps Android display density to a size tag. Examples: 4.0 or 3.0 gives large, 2.625
		// gives medium, 1.5 gives small, 1.0 or 0.75 gives tiny. The 4+ and 3–4 branches give the
		// same result.
		float density = CardManager.getApplicationContext().getResources()
				.getDisplayMetrics().density;
		String thumb = "";
		if (density >= 4) {
			thumb = KEY_CIRCLE_USER_AVATAR_THUMB_LARGE;
		} else if (density >= 3 && density < 4) {
			thumb = KEY_CIRCLE_USER_AVATAR_THUMB_LARGE;
		} else if (density >= 2 && density < 3) {
			thumb = KEY_CIRCLE_USER_AVATAR_THUMB_MEDIUM;
		} else if (density >= 1.5 && density < 2) {
			thumb = KEY_CIRCLE_USER_AVATAR_THUMB_SMALL;
		} else if (density >= 1 && density < 1.5) {
			thumb = KEY_CIRCLE_USER_AVATAR_THUMB_TINY;
		} else {
			thumb = KEY_CIRCLE_USER_AVATAR_THUMB_TINY;
		}
		return thumb;
	}

	/**
	 * Returns only the entry for the current density's tag; no other size is tried as a fallback
	 * here, fromJson does that by falling back to the original avatar.
	 */
	public static String parseUserAvatarThumb(JSONObject thumbJson) {
		String type = getUserAvatarThumbTypeTag();
		return WebUtils.getJsonString(thumbJson, type);
	}

	/**
	 * Share strings, the follow flag and rmImgs are not written, so parsing this output with
	 * fromJson leaves the share fields null and the follow flag at the fallback false.
	 */
	public JSONObject toJson() {
		JSONObject j = new JSONObject();
		try {
			j.put(KEY_CIRCLE_ID, circleID);
			j.put(KEY_CIRCLE_MERCHANT_ID, merchantID);
			j.put(KEY_CIRCLE_MERCHANT_NAME, merchantName);
			j.put(KEY_CIRCLE_SUB_HEAD, subHead);
			j.put(KEY_CIRCLE_CONTENT, content);
			j.put(KEY_CIRCLE_COURSE_TYPE, courseType);
			j.put(KEY_CIRCLE_EDIT_TIME, editTime);
			j.put(KEY_CIRCLE_LIKES_NUM, likeNum);
			// Booleans go out as 1/0 so fromJson's "equals 1" checks read them back unchanged.
			j.put(KEY_CIRCLE_IS_AUTHOR, isAuthor ? 1 : 0);
			j.put(KEY_CIRCLE_IS_LIKE, isLike ? 1 : 0);
			j.put(KEY_CIRCLE_SEX, gender);
			j.put(KEY_CIRCLE_USER_AGE, ageType);
			j.put(KEY_CIRCLE_ORDER_ID, orderID);
			j.put(KEY_CIRCLE_COURSE_ID, classID);
			j.put(KEY_CIRCLE_REPLYS_NUM, replyNum);
			j.put(KEY_CIRCLE_MSG_TYPE, msgType);
			j.put(KEY_CICLE_HOME_THUMB, homeThumb);

			// The images key is written only when the list is non-empty, so an empty list comes
			// back from fromJson as a null imgs.
			if (LangUtils.isNotEmpty(imgs)) {
				JSONArray imgsArray = new JSONArray();
				for (CircleImage ci : imgs) {
					imgsArray.add(ci.toJson());
				}
				j.put(KEY_CIRCLE_IMGS_NEW, imgsArray);
			}

			JSONObject userJson = new JSONObject();
			userJson.put(KEY_CIRCLE_USER_NAME, userName);
			userJson.put(KEY_CIRCLE_USER_AVATAR_ORIGINAL, userAvatarOriginal);

			// The thumb is stored under the current device's size tag only, for example {"medium":
			// url} at density 2.0, which parseUserAvatarThumb finds again on the same device.
			JSONObject userAvatarThumbJson = new JSONObject();
			String type = getUserAvatarThumbTypeTag();
			userAvatarThumbJson.put(type, userAvatarThumb);

			userJson.put(KEY_CIRCLE_USER_AVATAR_THUMB, userAvatarThumbJson);
			userJson.put(KEY_CIRCLE_SEX, gender);
			userJson.put(KEY_CIRCLE_USER_AGE, ageType);
			userJson.put(KEY_CIRCLE_USER_ID, userID);
			j.put(KEY_CIRCLE_USER, userJson);
		} catch (JSONException e) {
			e.printStackTrace();
			// Returning null makes toString fall back to Object.toString.
			j = null;
		}
		return j;
	}

	/**
	 * Two posts are equal when both have positive, identical circle IDs; otherwise, even if both
	 * IDs are positive but different, they are compared by merchant ID, content, course type,
	 * message type and user ID. Example: two unsaved posts with circleID -1 and the same five
	 * fields are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o instanceof CardCircle) {

			// circle id compare
			if (circleID > 0
					&& ((CardCircle) o).getCircleID() > 0
					&& circleID == ((CardCircle) o).getCircleID())
				return true;
			else if (merchantID == ((CardCircle) o).getMerchantID()
					&& content.equals(((CardCircle) o).getContent())
					&& courseType == ((CardCircle) o).getCourseType()
					&& msgType == ((CardCircle) o).getMsgType()
					&& userID == ((CardCircle) o).getUserID()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public String toString() {
		// Shows the toJson form, so the same fields are omitted here as in toJson.
		JSONObject j = toJson();
		if (j == null) {
			return super.toString();
		}
		return j.toString();
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getLikeNum() {
		return likeNum;
	}

	public void setLikeNum(int likeNum) {
		this.likeNum = likeNum;
	}

	public String getEditTime() {
		return editTime;
	}

	public void setEditTime(String editTime) {
		this.editTime = editTime;
	}

	public boolean isLike() {
		return isLike;
	}

	public void setLike(boolean isLike) {
		this.isLike = isLike;
	}

	/**
	 * Returns null when imgs is null; otherwise only images with a non-empty ID are included, so
	 * the list can be shorter than imgs.
	 */
	public ArrayList<String> getImgIDs() {
		ArrayList<String> imgIDs = null;
		if (imgs == null) {
			imgIDs = null;
		} else {
			imgIDs = new ArrayList<String>();
			for (CircleImage ci : imgs) {
				if (LangUtils.isNotEmpty(ci.getImgId())) {
					imgIDs.add(ci.getImgId());
				}
			}
		}

		return imgIDs;
	}

	public ArrayList<CircleImage> getImgs() {
		return imgs;
	}

	public void setImgs(ArrayList<CircleImage> imgs) {
		this.imgs = imgs;
	}

	/**
	 * Per image, prefers a local file that still exists, then the thumb URL, then the original
	 * URL. An image with none of these is skipped, so indexes may not line up with getImgIsGifs.
	 */
	public ArrayList<String> getImgPathOrThumbUrls() {
		ArrayList<String> imgPathOrThumbs = null;
		if (imgs == null) {
			imgPathOrThumbs = null;
		} else {
			imgPathOrThumbs = new ArrayList<String>();
			for (CircleImage ci : imgs) {
				// Reads the field directly, not getImgThumbUrl, so the original URL is reached
				// through the last branch instead.
				if (LangUtils.isNotEmpty(ci.imgLocalPath) && new File(ci.imgLocalPath).exists()) {
					imgPathOrThumbs.add(ci.imgLocalPath);
				}else if (LangUtils.isNotEmpty(ci.imgThumbUrl)) {
					imgPathOrThumbs.add(ci.imgThumbUrl);
				}else if (LangUtils.isNotEmpty(ci.imgUrl)) {
					imgPathOrThumbs.add(ci.imgUrl);
				}
			}
		}

		return imgPathOrThumbs;
	}
	

	/**
	 * One entry per image, including images the path getters skip, so its size always equals
	 * imgs.size() when imgs is non-null.
	 */
	public ArrayList<Boolean> getImgIsGifs() {
		ArrayList<Boolean> isGifs = null;
		if (imgs == null) {
			isGifs = null;
		} else {
			isGifs = new ArrayList<Boolean>();
			for (CircleImage ci : imgs) {
				if (ci.isGif()) {
					isGifs.add(true);
				}else {
					isGifs.add(false);
				}
			}
		}

		return isGifs;
	}
	

	/**
	 * Same local-file preference as getImgPathOrThumbUrls but falls straight to the original URL,
	 * skipping images with neither.
	 */
	public ArrayList<String> getImgPathOrOriginalUrls() {
		ArrayList<String> pics = null;
		if (imgs == null) {
			pics = null;
		} else {
			pics = new ArrayList<String>();
			for (CircleImage ci : imgs) {
				if (LangUtils.isNotEmpty(ci.imgLocalPath) && new File(ci.imgLocalPath).exists()) {
					pics.add(ci.imgLocalPath);
				}else if (LangUtils.isNotEmpty(ci.imgUrl) ) {
					pics.add(ci.imgUrl);
				}
			}
		}

		return pics;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Falls back to the original avatar when the stored thumb is empty, matching what fromJson
	 * already does at parse time.
	 */
	public String getUserAvatarThumb() {
		if (LangUtils.isEmpty(userAvatarThumb)) {
			return userAvatarOriginal;
		}
		return userAvatarThumb;
	}

	public void setUserAvatarThumb(String userAvatarThumb) {
		this.userAvatarThumb = userAvatarThumb;
	}

	public String getUserAvatarOriginal() {
		return userAvatarOriginal;
	}

	public void setUserAvatarOriginal(String userAvatarOriginal) {
		this.userAvatarOriginal = userAvatarOriginal;
	}

	public ArrayList<CircleImage> getRmImgs() {
		return rmImgs;
	}

	public void setRmImgs(ArrayList<CircleImage> rmImgs) {
		this.rmImgs = rmImgs;
	}

	public long getCircleID() {
		return circleID;
	}

	public void setCircleID(long CircleID) {
		this.circleID = CircleID;
	}

	public long getMerchantID() {
		return merchantID;
	}

	public void setMerchantID(long merchantID) {
		this.merchantID = merchantID;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public boolean isAuthor() {
		return isAuthor;
	}

	public void setAuthor(boolean isAuthor) {
		this.isAuthor = isAuthor;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public int getCourseType() {
		return courseType;
	}

	public void setCourseType(int courseType) {
		this.courseType = courseType;
	}

	public String getSubHead() {
		return subHead;
	}

	public void setSubHead(String subHead) {
		this.subHead = subHead;
	}

	public int getAgeType() {
		return ageType;
	}

	public void setAgeType(int ageType) {
		this.ageType = ageType;
	}

	public int getOrderID() {
		return orderID;
	}

	public void setOrderID(int orderID) {
		this.orderID = orderID;
	}

	public int getReplyNum() {
		return replyNum;
	}

	public void setReplyNum(int replyNum) {
		this.replyNum = replyNum;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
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

	public String getClassID() {
		return classID;
	}

	public void setClassID(String classID) {
		this.classID = classID;
	}

	/**
	 * Labels come from Android string resources, so this needs the resources that ViewUtils reads
	 * to be available.
	 */
	public String getTypeTitile() {
		String typeTitle = "";
		switch (msgType) {
		case TYPE_INVITE:
			typeTitle = ViewUtils.getString(R.string.circle_draft_type_title_0);
			break;
		case TYPE_PUNCH:
			typeTitle = ViewUtils.getString(R.string.circle_draft_type_title_1);
			break;
		case TYPE_TOTALLY_NEW:
			typeTitle = ViewUtils.getString(R.string.circle_draft_type_title_2);
			break;
		default:
			break;
		}
		return typeTitle;
	}

	public String getHomeThumb() {
		return homeThumb;
	}

	public void setHomeThumb(String homeThumb) {
		this.homeThumb = homeThumb;
	}

	/**
	 * One image of a post; its JSON keys differ from the post's (img_key, original, thumb,
	 * local_path, content_type).
	 */
	public static class CircleImage implements Serializable {
		private static final long serialVersionUID = -267754181988232211L;
		private String imgId;
		private String imgUrl;
		private String imgThumbUrl;
		private String imgLocalPath;
		private boolean isGif;

		/**
		 * Objects with fewer than two entries are rejected and return null, so a lone img_key, for
		 * example, is not enough.
		 */
		public static CircleImage fromJson(JSONObject j) {
			CircleImage ci = null;
			if (j == null || j.size() < 2) {
				return ci;
			}
			ci = new CircleImage();
			String imgId = WebUtils.getJsonString(j, "img_key");
			String imgUrl = WebUtils.getJsonString(j, "original");
			String imgThumbUrl = WebUtils.getJsonString(j, "thumb");
			String imgLocalPath = WebUtils.getJsonString(j, "local_path");
			String imgType = WebUtils.getJsonString(j, "content_type");
			// Case-insensitive substring test: "image/GIF" and "image/gif" both set the flag,
			// while a missing content_type clears it.
			if (LangUtils.isNotEmpty(imgType) && imgType.toLowerCase().contains("gif") ) {
				ci.setGif(true);
				LogUtils.d("v3232 ci.setGif(true)");
			}else {
				ci.setGif(false);
				LogUtils.d("v3232 ci.setGif(false)");
			}
			ci.setImgId(imgId);
			// relative image paths are served from the API host
			if (LangUtils.isNotEmpty(imgUrl) && !imgUrl.startsWith("http")) {
				// Example: a value of "/a.jpg" becomes the host string followed by "/a.jpg". A
				// value starting with "https" also passes the prefix test and is left unchanged.
				imgUrl = "http://api.example-gym.example:8003" + imgUrl;
			}
			ci.setImgUrl(imgUrl);
			ci.setImgLocalPath(imgLocalPath);
			ci.setImgThumbUrl(imgThumbUrl);
			return ci;
		}

		/**
		 * Null fields are written as "" so every key is always present. That gives at least five
		 * entries, which passes the fewer-than-two check when the result is read back by fromJson.
		 */
		public JSONObject toJson() {
			JSONObject j = null;
			try {
				j = new JSONObject();
				if (imgId == null) {
					j.put("img_key", "");
				} else {
					j.put("img_key", imgId);
				}
				if (imgUrl == null) {
					j.put("original", "");
				} else {
					j.put("original", imgUrl);
				}
				if (imgLocalPath == null) {
					j.put("local_path", "");
				} else {
					j.put("local_path", imgLocalPath);
				}
				if (imgThumbUrl == null) {
					j.put("thumb", "");
				} else {
					j.put("thumb", imgThumbUrl);
				}
				// Writes one of two fixed types; fromJson only checks for "gif", so the flag
				// round-trips while the original content type is not kept.
				if (isGif) {
					j.put("content_type", "image/gif");
				} else {
					j.put("content_type", "image/jpg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			return j;
		}
		
		@Override
		public String toString() {
			JSONObject j = toJson();
			if (j == null) {
				return super.toString();
			}
			return j.toString();
		}

		public String getImgUrl() {
			return imgUrl;
		}

		public void setImgUrl(String imgUrl) {
			this.imgUrl = imgUrl;
		}

		public String getImgLocalPath() {
			return imgLocalPath;
		}

		public void setImgLocalPath(String imgLocalPath) {
			this.imgLocalPath = imgLocalPath;
		}

		public String getImgId() {
			return imgId;
		}

		public void setImgId(String imgId) {
			this.imgId = imgId;
		}

		/**
		 * Falls back to the original URL when no thumb is stored, so callers get a displayable URL
		 * whenever either one is set.
		 */
		public String getImgThumbUrl() {
			if (LangUtils.isEmpty(imgThumbUrl)) {
				return imgUrl;
			}
			return imgThumbUrl;
		}

		public void setImgThumbUrl(String imgThumbUrl) {
			this.imgThumbUrl = imgThumbUrl;
		}

		public boolean isGif() {
			return isGif;
		}

		public void setGif(boolean isGif) {
			this.isGif = isGif;
		}

	}

}
