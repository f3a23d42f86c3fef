/*
 * Parses one page of circle messages from JSON into a result event holding the messages, a
 * has-more flag and the offset for the next page. fromJson builds each message with
 * CardCircle.fromJson, and setTopicList copies them into the list the object owns.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.model.event.WebBaseEvent;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

public class CircleTopic extends WebBaseEvent {

    private boolean hasMore = false;
    private int nextOffset = 0;
    private ArrayList<CardCircle> mCardCircleList = new ArrayList<CardCircle>();

    /**
     * Returns null for a null or empty JSON object; otherwise returns an instance built with
     * bResult false.
     */
    public static CircleTopic fromJson(JSONObject json){
        CircleTopic circleTopic = null;
        if(json != null && json.size() != 0){
            boolean hasMore = WebUtils.getJsonBoolean(json, "has_more", false);
            int nextOffset = WebUtils.getJsonInt(json, "next_offset", 0);

            JSONArray array = WebUtils.getJsonArray(json, "msgs");
            List<CardCircle> mCardCircleList = new ArrayList<CardCircle>();
            // A missing "msgs" array is treated as zero messages, giving an empty list.
            int l = array == null ? 0 : array.size();
            for(int i=0;i<l;i++){
                JSONObject obj = WebUtils.getJsonObject(array, i);
                CardCircle cardCircle = CardCircle.fromJson(obj);

                mCardCircleList.add(cardCircle);
            }

            circleTopic = new CircleTopic(false);
            circleTopic.setNextOffset(nextOffset).setHasMore(hasMore).setTopicList(mCardCircleList);
        }
        return circleTopic;
    }

    public CircleTopic(boolean bResult) {
        super(bResult);
    }

    public boolean hasMore() {
        return hasMore;
    }

    private CircleTopic setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        return this;
    }

    public int getNextOffset() {
        return nextOffset;
    }

    private CircleTopic setNextOffset(int nextOffset) {
        this.nextOffset = nextOffset;
        return this;
    }

    /**
     * Clears first and copies the elements, so the stored list never keeps the caller's list, and
     * an empty or null input leaves it empty.
     */
    private CircleTopic setTopicList(List<CardCircle> mCardCircleList) {
        this.mCardCircleList.clear();
        if(LangUtils.isNotEmpty(mCardCircleList))
        {
            this.mCardCircleList.addAll(mCardCircleList);
        }
        return this;
    }

    /**
     * Returns the owned list itself, so a caller's changes show up in this object.
     */
    public ArrayList<CardCircle> getTopicList()
    {
        return mCardCircleList;
    }
}
