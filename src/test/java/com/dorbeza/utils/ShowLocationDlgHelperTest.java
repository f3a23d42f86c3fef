package com.dorbeza.utils;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.web.RequestQueueManager;

import org.junit.Test;

/** Job 2: the first start's city prompt offers the located city, even when the supported cities come after the fix. */
public class ShowLocationDlgHelperTest extends AppTestCase {

    @Test
    public void theLocatedCityIsOfferedWhenTheSupportedCitiesComeLate() throws Exception {
        // while the request queue's lock is held no request gets its HTTP client: the location stand-in's
        // fix (Beijing) comes first and the supported cities only after it
        synchronized (RequestQueueManager.class) {
            start(MainActivity.class, null);
        }
        waitFor("the located city offered", () -> dialogText().contains("当前定位城市：北京"));
    }
}
