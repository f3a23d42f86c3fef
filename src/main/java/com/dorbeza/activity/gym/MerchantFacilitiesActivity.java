package com.dorbeza.activity.gym;

import com.dorbeza.xx.R;

/**
 * 场馆设施图标：场馆页面和场馆详情页面按设施名称取图标（getLogoResID）。
 * 当前代码不打开这个名字的页面，只用到图标查找。
 */
public class MerchantFacilitiesActivity {

    private MerchantFacilitiesActivity() {
    }

    /**
     * The icon of a facility, matched by a word in its name; facilities without their own icon
     * get a check mark.
     */
    public static int getLogoResID(String facilityName) {
        String name = facilityName != null ? facilityName : "";
        if (name.contains("浴")) {
            return R.drawable.func_shower;
        } else if (name.contains("泳")) {
            return R.drawable.ic_my_order_swimming;
        } else if (name.contains("瑜伽")) {
            return R.drawable.ic_my_order_yoga;
        } else if (name.contains("跑步")) {
            return R.mipmap.running_icon;
        } else if (name.contains("体测")) {
            return R.mipmap.tc_report_icon;
        }
        return R.drawable.gym_card_manager_choose;
    }
}
