package com.dorbeza.model.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 分页信息 pagination{total_count, current_page, total_page, page_size}，由 fastjson 绑定。
 */
public class Pagination implements Serializable {

    private static final long serialVersionUID = 42L;

    @JSONField(name = "total_count")
    public int totalCount;
    @JSONField(name = "current_page")
    public int currentPage;
    @JSONField(name = "total_page")
    public int totalPage;
    @JSONField(name = "page_size")
    public int pageSize;

    /**
     * True while the current page is before the last one.
     */
    public boolean hasMore() {
        return currentPage < totalPage;
    }
}
