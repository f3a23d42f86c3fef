package com.dorbeza.base.net.model;

import java.io.Serializable;

/**
 * 响应数据的基类：the payload under "data" of a typed response ({@link BaseResult} subclasses
 * declare a public field "data" of a BaseResponseData subclass).
 */
public class BaseResponseData implements Serializable {

    private static final long serialVersionUID = 1L;
}
