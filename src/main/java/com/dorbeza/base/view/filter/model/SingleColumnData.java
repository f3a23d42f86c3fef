/*
 * Groups a titled list of single-column filter items for one filter.
 */
package com.dorbeza.base.view.filter.model;

import java.util.List;

public class SingleColumnData {
    public List<SingleColumnItemData> items;
    public String title;

}
