/*
 * Groups a titled list of multi-column filter items for one filter.
 */
package com.dorbeza.base.view.filter.model;

import java.util.List;

public class MultiColumnData {
    public List<MultiColumnItemData> items;
    public String title;

}
