/*
 * Holds the two image URLs of one album photo, set only by fromJson and read through the getters.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

/**
 * 用户主页相册中的一张图：缩略图和原图地址。
 */
public class UserHomePhotoImg {

    private String thumb;
    private String original;

    /**
     * Reads one image of "xxquan/user_images/{uid}"; null gives null. Keys: thumb, original.
     */
    public static UserHomePhotoImg fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        UserHomePhotoImg img = new UserHomePhotoImg();
        // Unlike the other models, the default here is null, so a missing thumb or original reads
        // as null rather than an empty string.
        img.thumb = WebUtils.getJsonString(json, "thumb", null);
        img.original = WebUtils.getJsonString(json, "original", null);
        return img;
    }

    public String getThumb() {
        return thumb;
    }

    public String getOriginal() {
        return original;
    }
}
