/*
 * Event result of a user search, with the success flag handled by WebBaseEvent. The one-argument
 * constructor leaves an empty list, offset 0 and no more pages. The full constructor keeps that
 * empty list when given null, so getUsrList never returns null.
 */
package com.dorbeza.model;

import com.dorbeza.model.event.WebBaseEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索用户的结果事件（CardDataManager.searchUser 发出）：找到的用户、下一页偏移和是否还有更多。
 */
public class BefriendUsrInfo extends WebBaseEvent {

    private List<Fans> usrList = new ArrayList<Fans>();
    private int nextOffset;
    private boolean hasMore;

    public BefriendUsrInfo(boolean bResult) {
        super(bResult);
    }

    public BefriendUsrInfo(boolean bResult, List<Fans> usrList, int nextOffset, boolean hasMore) {
        super(bResult);
        if (usrList != null) {
            this.usrList = usrList;
        }
        this.nextOffset = nextOffset;
        this.hasMore = hasMore;
    }

    public List<Fans> getUsrList() {
        return usrList;
    }

    public int getNextOffset() {
        return nextOffset;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
