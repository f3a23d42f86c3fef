/*
 * Holds one paged list result and merges later pages into it. Paging state comes from a nested
 * Pagination object when one has been set, and that object then overrides the plain hasMore and
 * page fields in the getters. addOtherList appends or replaces items and carries over the other
 * page's paging state.
 */
package com.dorbeza.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络请求返回的列表格式
 */
public abstract class BaseDataList<T> {

    protected List<T> list;
    private Pagination pagination;
    protected boolean hasMore;
    private int page = 0;

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    @JSONField(name = "pagination")
    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    public boolean isHasMore() {
        // With pagination, more pages exist while currentPage is below totalPage: page 2 of 5
        // gives true, and 5 of 5 gives false.
        return pagination != null ? pagination.currentPage < pagination.totalPage : hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public int getPage() {
        return pagination != null ? pagination.currentPage : page;
    }

    public void setPage(int page) {
        this.page = page;
    }


    public void addOtherList(BaseDataList otherList, boolean refresh) {
        if (otherList != null) {
            // A missing list is created empty; on refresh an existing list is cleared so the
            // incoming items replace it rather than extend it.
            if(list == null){
                list = new ArrayList<>();
            }else if(refresh && list != null){
                list.clear();
            }
            if (otherList.getList() != null) {
                list.addAll(otherList.getList());
            }

            if (otherList.pagination == null) {
                setHasMore(otherList.isHasMore());
                // A page of 0 is not copied, so the previously known page is kept.
                if (otherList.getPage() != 0)
                    setPage(otherList.getPage());
            } else {
                setPagination(otherList.pagination);
            }
        }

    }

    private static class Pagination {

        @JSONField(name = "total_count")
        int totalCount = 0;

        @JSONField(name = "current_page")
        int currentPage = 0;

        @JSONField(name = "total_page")
        int totalPage = 0;

        @JSONField(name = "page_size")
        int pageSize = 0;
    }


}
