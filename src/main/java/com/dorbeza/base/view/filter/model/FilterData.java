/*
 * Serializable base for filter entries, holding a display name and an item type.
 */
package com.dorbeza.base.view.filter.model;

import java.io.Serializable;

public class FilterData implements Serializable {
    public String name;
    public int itemType;
}
