/*
 * Gathers positional request parameters from a subclass and adds them as one array under
 * "ARRAY_PARAM"; addRequestParams calls addUrlParams first, then copies the collected list into
 * that array.
 */
package com.dorbeza.base.net.model;

import com.dorbeza.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 这是一个支持多参请求的 RequestParam 类型。
 * 多参列表以 "ARRAY_PARAM" 为键加入请求参数，列表内容由子类覆写 {@link #addUrlParams()} 方法提供。
 */
public abstract class BaseMultiParamUrlRequestParam extends BaseRequestParam {
	
	private volatile List<Object> urlParamList;
	
	/**
	 * 由子类实现，需要添加到路径中的多参列表
	 */
	protected abstract void addUrlParams();
	
	/**
	 * 向多参列表中添加一个参数
	 */
	protected final void addUrlParam(Object p) {
		// The list is created on first use, so it stays null until a parameter is added.
		if (urlParamList == null) {
			urlParamList = new ArrayList<Object>();
		}
		urlParamList.add(p);
	}

	@Override
	protected void addRequestParams() {
		addUrlParams();

		// 添加多参列表
		if (!LangUtils.isEmpty(urlParamList)) {
			// The array keeps the order in which the parameters were added.
			Object[] params = new Object[urlParamList.size()];
			for (int i = 0; i < urlParamList.size(); i++) {
				params[i] = urlParamList.get(i);
			}
			addParam("ARRAY_PARAM", params);
		}
	}
}
