/*
 * Builds paged treadmill record requests with optional gym, treadmill and status filters.
 */
package com.dorbeza.data;

import com.dorbeza.web.UrlRequest;

import java.util.HashMap;

public class ThreadmillRecordDataSource extends BaseDataSource {

    private int status = 0;
    private long gymId;
    private long treadmillId;

    public ThreadmillRecordDataSource(int limit, long gymId, long treadmillId) {
        super(limit);
        this.gymId = gymId;
        this.treadmillId = treadmillId;
    }
    /**
     * The shorter constructors pass 0 for the missing ids, and a 0 id leaves that filter out of
     * the request.
     */
    public ThreadmillRecordDataSource(int limit) {
        this(limit,0);
    }
    public ThreadmillRecordDataSource(int limit,long gymId) {
        this(limit,gymId,0);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public UrlRequest getUrlRequest() {
        UrlRequest urlRequest;
        HashMap<String, Object> map = new HashMap<>();
        map.put("page_size", limit);
        int tempPage = 0;
        if (dataList != null) {
            tempPage = dataList.getPage();
        }
        // Requests the page after the last one loaded, starting at 1.
        map.put("page", ++tempPage);
        // Each filter is sent only when it is positive, so 0 or a negative value means no filter;
        // status starts at 0.
        if (gymId > 0){
            map.put("gym_id", gymId);

        }
        if (treadmillId>0)
            map.put("treadmill_id", treadmillId);
        if (status > 0)
            map.put("status", status);
        urlRequest = new UrlRequest("/client/treadmill/record/", map);
        urlRequest.setModelClass(TreadmillRecordDataList.class);
        return urlRequest;
    }
}
