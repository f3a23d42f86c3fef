/*
 * Opens driving directions to a merchant in an installed map app. It builds a geo query from the
 * merchant's location text and asks the package manager which activities can handle it. If a
 * handler's package name contains one of two known prefixes, it swaps in that app's own route URI
 * and pins the intent to that package; otherwise the plain geo intent is started.
 */
package com.dorbeza.map;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.dorbeza.model.CardMerchant;
import com.dorbeza.model.LocationCoordinate2D;
import com.dorbeza.manager.CardManager;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.List;

public class JumpToMapHelper {

    private Context mContext;

    public JumpToMapHelper(Context context) {
        mContext = context;
    }


    /**
     * Returns silently, with no toast, when the merchant or its coordinate is null.
     */
    public void goToOtherMap(CardMerchant cardMerchant) {
        if (cardMerchant == null || cardMerchant.getLocationCoordinate2D() == null) {
            return;
        }
        LocationCoordinate2D coordiante = cardMerchant.getLocationCoordinate2D();
        String location = cardMerchant.getLocation();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String baiduUri = "bdapp://map/direction?origin=&destination=" + Uri.encode(cardMerchant.getName() + " " + cardMerchant.getLocation()) + "&mode=driving&src=Papaya";
        // Destination latitude and longitude come from the coordinate and the destination name
        // from the location text; the start point is fixed at 0.0, 0.0.
        String amapUri = LangUtils.format("androidamap://route?sourceApplication=papaya&slat=0.0&slon=0.0&sname=&dlat=%s&dlon=%s&dname=%s&dev=0&m=0&t=2", coordiante.getLatitude(), coordiante.getLongitude(), Uri.encode(cardMerchant.getLocation()));
        // The handler lookup below runs against this geo URI, and it stays as the intent data when
        // neither prefix matches.
        intent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(location)));

        //TODO 看可以增加到sdk里面判断，一般是跳转系统里面已设置好的地图打开
        List<ResolveInfo> activities = CardManager.getApplicationContext().getPackageManager().queryIntentActivities(intent,0);
        LogUtils.d("print open map activity %s", activities);
        boolean supportAmap = false;
        boolean supportBaidu = false;
        String amapPkg = null, baiduPkg = null;
        // When several activities match the same prefix, the last one seen sets the package.
        for (ResolveInfo info : activities) {
            if (info.activityInfo.packageName.contains("com.autonavi")) {
                supportAmap = true;
                amapPkg = info.activityInfo.packageName;
            }
            if (info.activityInfo.packageName.contains("com.baidu")) {
                supportBaidu = true;
                baiduPkg = info.activityInfo.packageName;
            }
        }
        // An empty handler list only shows a toast; nothing is started.
        if (LangUtils.isEmpty(activities)) {
            ViewUtils.showToast(mContext.getResources().getString(R.string.no_map_app), Toast.LENGTH_LONG);
        } else {
            // The first prefix wins when both are present; setPackage sends the intent straight to
            // that app instead of letting the system choose.
            if (supportAmap) {
                intent.setData(Uri.parse(amapUri));
                intent.setPackage(amapPkg);
            } else if (supportBaidu) {
                intent.setData(Uri.parse(baiduUri));
                intent.setPackage(baiduPkg);
            }
            mContext.startActivity(intent);
        }
    }
}
