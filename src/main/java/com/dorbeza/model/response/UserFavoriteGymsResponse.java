/*
 * Maps a favourite-gyms response: the data object takes has_more and the "collection" list. Its
 * items extend XGym and bind gid, cate_list and logo_url to id, tags and logoUrl, plus a hide
 * value.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResponseData;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.XGym;

import java.util.List;

public class UserFavoriteGymsResponse extends BaseResult {
	private static long serialVersionUID = 42L;

	public UserFavoriteGymsData data;
	
	public static class UserFavoriteGymsData extends BaseResponseData 
	{
		/**
		 * Paging here is a direct boolean rather than a next-page link.
		 */
		@JSONField(name="has_more")
		public boolean hasMore;

		@JSONField(name="collection")
		public List<UserFavoriteGym> gyms;
	}

	public static class UserFavoriteGym extends XGym {
		@JSONField(name="gid")
		public String id;
		@JSONField(name="cate_list")
		public List<String> tags;
		@JSONField(name="logo_url")
		public String logoUrl;
		public int hide;
	}
}
