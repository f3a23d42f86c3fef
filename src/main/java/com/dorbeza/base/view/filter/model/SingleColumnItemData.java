/*
 * Single-column filter item that adds a position and a type to FilterData.
 */
package com.dorbeza.base.view.filter.model;

public class SingleColumnItemData extends FilterData {
    public int position;
    public int type;
}
