/*
 * Base result event in which bResult marks success and nFailedType may hold one of four failure
 * codes. The constructor leaves nFailedType at 0, which matches no constant.
 */
package com.dorbeza.model.event;

public class WebBaseEvent {

	public static final int FAILED_TYPE_NO_NETWORK = 1; // 没网
	public static final int FAILED_TYPE_UNKOWN = 2; // 未知
	public static final int FAILED_TYPE_RESPONSE_CODE_WRONG = 3; // 服务器返回错误的错误码
	public static final int FAILED_TYPE_RESPONSE_DATA_FORMAT_WRONG = 4; // 服务器返回错误的数据格式

	public boolean bResult;
	public int nFailedType;

	public WebBaseEvent(boolean bResult) {
		this.bResult = bResult;
	}

}
