/*
 * Base class for network-fetch events. bResult holds success, and nFailedType can hold one of the
 * FAILED_TYPE codes 1 to 4; the constructor leaves nFailedType at 0.
 */
package com.dorbeza.eventbus;

/**
 * 类 名 称：WebBaseEvent <br>
 * 类 描 述：基于拉取网络数据的一个Event基础类
 */

public class WebBaseEvent {
    public boolean bResult;
    public int nFailedType;
    public final static int FAILED_TYPE_NO_NETWORK = 0x01;
    public final static int FAILED_TYPE_UNKOWN = 0x02;
    public final static int FAILED_TYPE_RESPONSE_CODE_WRONG = 0x03;
    //服务器返回的数据格式不对
    public final static int FAILED_TYPE_RESPONSE_DATA_FORMAT_WRONG = 0x04;

    public WebBaseEvent(boolean bResult) {
        this.bResult = bResult;
    }
}
