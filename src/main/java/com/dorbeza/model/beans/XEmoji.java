package com.dorbeza.model.beans;

/**
 * 表情面板中的一个表情：插入文本的代码和显示的图片资源；删除键是代码为空的 XEmoji。
 */
public class XEmoji {

    public String code;
    public int resId;

    public XEmoji(String code, int resId) {
        this.code = code;
        this.resId = resId;
    }

    /**
     * True for the delete key, which has no code.
     */
    public boolean isDelete() {
        return code == null || code.length() == 0;
    }
}
