/*
 * Parses paged JSON into a BaseDataList subclass with fastjson and drives addOtherList by hand.
 * The first test shows that the parsed pagination, not setPage, decides getPage and isHasMore. The
 * second builds lists with setters and merges them, covering append, replace and a null page.
 */
package com.dorbeza.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Paging rules of the server's list pages, which the order and treadmill lists load through. Pages are
 * parsed as the app's requests parse them, with the package-private pagination fields filled.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseDataListTest {

    /**
     * A concrete subclass fixes the element type to String, which fastjson needs because a generic
     * class literal carries no type argument.
     */
    public static class Names extends BaseDataList<String> {
    }

    @Test
    public void serverPaginationDecidesHasMoreAndPage() {
        // Worked case: current_page 2 of total_page 3 gives isHasMore true and getPage 2.
        Names page = JSON.parseObject("{\"list\":[\"a\",\"b\"],\"pagination\":"
                + "{\"total_count\":5,\"current_page\":2,\"total_page\":3,\"page_size\":2}}", Names.class, Feature.SupportNonPublicField);
        assertTrue(page.isHasMore());
        assertEquals(2, page.getPage());
        // Once pagination is parsed, setPage(7) has no effect on getPage, which stays at the
        // server's current_page 2.
        page.setPage(7);
        assertEquals(2, page.getPage());

        Names last = JSON.parseObject("{\"list\":[\"e\"],\"pagination\":"
                + "{\"total_count\":5,\"current_page\":3,\"total_page\":3,\"page_size\":2}}", Names.class, Feature.SupportNonPublicField);
        // current_page 3 equals total_page 3, so no further page is reported.
        assertFalse(last.isHasMore());
    }

    @Test
    public void addOtherListAppendsOrReplaces() {
        Names all = new Names();
        all.setList(new ArrayList<>(Arrays.asList("a", "b")));
        all.setPage(1);
        all.setHasMore(true);

        Names next = new Names();
        next.setList(Arrays.asList("c"));
        next.setPage(2);
        // The merge appends c and takes next's page 2. next never had setHasMore called, and
        // afterwards all reports false, so the flag follows the incoming page.
        all.addOtherList(next, false);
        assertEquals(Arrays.asList("a", "b", "c"), all.getList());
        assertEquals(2, all.getPage());
        assertFalse(all.isHasMore());

        Names fresh = new Names();
        fresh.setList(Arrays.asList("z"));
        // With replace true the list becomes fresh's items alone; fresh's page was never set, and
        // that page 0 leaves 2 in place.
        all.addOtherList(fresh, true);
        assertEquals(Arrays.asList("z"), all.getList());
        assertEquals("page 0 leaves the page as it was", 2, all.getPage());

        // A null page with replace true changes nothing; the list is not even cleared.
        all.addOtherList(null, true);
        assertEquals(Arrays.asList("z"), all.getList());
    }
}
