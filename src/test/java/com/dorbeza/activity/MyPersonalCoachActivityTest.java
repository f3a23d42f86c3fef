package com.dorbeza.activity;

import com.dorbeza.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** My personal coach (no route reaches it): the class sets no layout, so it opens as an empty screen. */
public class MyPersonalCoachActivityTest extends AppTestCase {

    @Test
    public void opensAsAnEmptyScreen() {
        MyPersonalCoachActivity a = start(MyPersonalCoachActivity.class, null);
        assertFalse(a.isFinishing());
        assertEquals("", screenText(a));
    }
}
