package com.dorbeza.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.dorbeza.model.beans.XEmoji;

import java.util.ArrayList;
import java.util.List;

/**
 * The two emoji sets of the emoji panel and their rendering in text. Beer emojis are text codes
 * such as "[干杯]" drawn with the drawable "emoji_beer_&lt;n&gt;" when the app has it; iOS emojis
 * are Unicode characters, drawn with "emoji_ios_&lt;n&gt;" when present and otherwise left to
 * the system font. The delete key of each panel page is an emoji with an empty code.
 */
public class XEmojiManager {

    private static final String[] BEER_CODES = {
            "[干杯]", "[啤酒]", "[微笑]", "[大笑]", "[偷笑]", "[害羞]", "[得意]",
            "[酷]", "[流汗]", "[疑问]", "[晕]", "[再见]", "[鼓掌]", "[赞]",
            "[握手]", "[胜利]", "[加油]", "[肌肉]", "[跑步]", "[游泳]", "[哑铃]",
            "[爱心]", "[心碎]", "[玫瑰]", "[太阳]", "[月亮]", "[礼物]", "[蛋糕]"
    };

    private static final String[] IOS_CODES = {
            "\uD83D\uDE00", "\uD83D\uDE01", "\uD83D\uDE02", "\uD83D\uDE03", "\uD83D\uDE04",
            "\uD83D\uDE05", "\uD83D\uDE06", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE0B",
            "\uD83D\uDE0D", "\uD83D\uDE0E", "\uD83D\uDE0F", "\uD83D\uDE12", "\uD83D\uDE13",
            "\uD83D\uDE14", "\uD83D\uDE18", "\uD83D\uDE1C", "\uD83D\uDE1D", "\uD83D\uDE21",
            "\uD83D\uDE22", "\uD83D\uDE2D", "\uD83D\uDE31", "\uD83D\uDE33", "\uD83D\uDE37",
            "\uD83D\uDC4D", "\uD83D\uDC4F", "\uD83D\uDCAA", "\uD83C\uDFC3", "\u2764\uFE0F"
    };

    private static XEmojiManager sInstance;

    private final List<XEmoji> mBeerEmojis = new ArrayList<XEmoji>();
    private final List<XEmoji> mIosEmojis = new ArrayList<XEmoji>();
    private final int[] mBeerResIds;
    private final int[] mIosResIds;

    private XEmojiManager() {
        mBeerResIds = resolve("emoji_beer_", BEER_CODES.length);
        mIosResIds = resolve("emoji_ios_", IOS_CODES.length);
        for (int i = 0; i < BEER_CODES.length; i++) {
            mBeerEmojis.add(new XEmoji(BEER_CODES[i], mBeerResIds[i]));
        }
        for (int i = 0; i < IOS_CODES.length; i++) {
            mIosEmojis.add(new XEmoji(IOS_CODES[i], mIosResIds[i]));
        }
    }

    public static synchronized XEmojiManager getInstance() {
        if (sInstance == null) {
            sInstance = new XEmojiManager();
        }
        return sInstance;
    }

    public List<XEmoji> getBeerEmojis() {
        return mBeerEmojis;
    }

    public List<XEmoji> getIosEmojis() {
        return mIosEmojis;
    }

    /** The delete key put at the end of each panel page: empty code, "emoji_delete" drawable. */
    public static XEmoji createDeleteEmoji() {
        return new XEmoji("", drawableId("emoji_delete"));
    }

    /** Draws the beer codes found from start on as their pictures. */
    public static void parseBeerEmojis(SpannableStringBuilder text, int start) {
        XEmojiManager manager = getInstance();
        parse(text, start, BEER_CODES, manager.mBeerResIds);
    }

    /** Draws the iOS emojis found from start on as their pictures, when the app has them. */
    public static void parseIOSEmojis(SpannableStringBuilder text, int start) {
        XEmojiManager manager = getInstance();
        parse(text, start, IOS_CODES, manager.mIosResIds);
    }

    private static void parse(SpannableStringBuilder text, int start, String[] codes, int[] resIds) {
        if (text == null || start < 0 || start >= text.length()) {
            return;
        }
        Context context = ViewUtils.getContext();
        if (context == null) {
            return;
        }
        String s = text.toString();
        int size = ViewUtils.rp(18);
        for (int i = 0; i < codes.length; i++) {
            if (resIds[i] == 0) {
                continue;
            }
            int index = s.indexOf(codes[i], start);
            while (index >= 0) {
                Drawable drawable = context.getResources().getDrawable(resIds[i]);
                drawable.setBounds(0, 0, size, size);
                text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), index,
                        index + codes[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = s.indexOf(codes[i], index + codes[i].length());
            }
        }
    }

    /** Drawable ids prefix1..prefixN; 0 for those the app does not have. */
    private static int[] resolve(String prefix, int count) {
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = drawableId(prefix + (i + 1));
        }
        return ids;
    }

    private static int drawableId(String name) {
        Context context = ViewUtils.getContext();
        if (context == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
