/*
 * Plain holder for a response's code, message and data payload.
 */
package com.dorbeza.base.net.model;

/**
 * 后台返回的响应结果，通过该对象获取数据、错误码等
 */
public final class XResponseResult {
	
	public int code;
	public String msg;
	public BaseResponseData data;
	
}
