package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;
import com.dorbeza.utils.LangUtils;

/**
 * 用户收藏的场馆列表（XService.UserFavoriteGymsList）的请求参数：用户 ID（路径参数）、搜索词和分页。
 */
public class UserFavoriteGymsRequestParam extends BaseRequestParam {

    private static final long serialVersionUID = 42L;

    public String uid;
    /**
     * Search text; null or empty means no filter.
     */
    public String keyword;
    public int offset;
    public int limit;

    @Override
    protected void addRequestParams() {
        // The user id is a path segment, not a named key.
        addUrlParams(uid);
        addParam("offset", offset);
        addParam("limit", limit);
        if (LangUtils.isNotEmpty(keyword)) {
            addParam("keyword", keyword);
        }
    }
}
