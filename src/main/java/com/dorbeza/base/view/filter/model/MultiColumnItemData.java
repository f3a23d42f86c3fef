/*
 * Multi-column filter item that forms a tree, with child items and a link back to its parent.
 */
package com.dorbeza.base.view.filter.model;

import java.util.List;

public class MultiColumnItemData extends FilterData{
    public List<MultiColumnItemData> items;
    public MultiColumnItemData parentData;
    public int x;
    public int y;
    public String alias;
    public int type;

}
