/*
 * Flat result model that keeps a coach's profile fields directly on the result, with no nested
 * data object and no JSONField renames.
 */
package com.dorbeza.model.response;

import com.dorbeza.base.net.model.BaseResult;

import java.util.List;

public class CoachInfoResponse extends BaseResult {
	public String id;
	public int age;
	public String credential; 
	public String gymId;
	public String sex;
	public List<String> tags;
	public String name;
	public String phone;
	public String intro;
	public String imgUrl;
}
