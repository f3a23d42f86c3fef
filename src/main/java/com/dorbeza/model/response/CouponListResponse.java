/*
 * Result model for a coupon page: Data carries paging state, a new-user flag, a phone string and a
 * list of Coupon entries, and Coupon extends XCoupon with fields whose Java names differ from
 * their JSON keys.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResponseData;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.XCoupon;

import java.util.List;

public class CouponListResponse extends BaseResult {

	private static long serialVersionUID = 42L;

	public static class Data extends BaseResponseData {
		/**
		 * has_more and current_page are mapped to camelCase fields; coupons and phone use their
		 * own names as keys.
		 */
		@JSONField(name = "has_more")
		public boolean hasMore;
		@JSONField(name = "current_page")
		public int currentPage;
		@JSONField(name = "is_new_user")
		public boolean isNewUser;
		public List<Coupon> coupons;
		public String phone;
	}

	public static class Coupon extends XCoupon {
		@JSONField(name = "discount_value")
		public int discountValue;

		@JSONField(name = "only_new_user")
		public boolean onlyNewUserCanUse;

		public boolean usable;

		@JSONField(name = "value_type")
		public int valueType;
		/**
		 * Several keys land in fields with other names: face_value fills price, min_charge fills
		 * minConsume, restrict fills type and restrict_card fills cardIDs.
		 */
		@JSONField(name = "face_value")
		public int price;
		
		@JSONField(name = "min_charge")
		public int minConsume;
		@JSONField(name = "gym_img")
		public String imageUrl;
		
		@JSONField(name = "restrict")
		public int type;
		
		@JSONField(name = "restrict_card")
		public List<Integer> cardIDs;
		
		@JSONField(name = "expired_date")
		public String endTime;
	}

	public Data data;
}
