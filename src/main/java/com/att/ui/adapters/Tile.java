/*
 * Holds one block of items starting at firstItemIndex, with flags for whether it is active and
 * loaded and whether to refresh the list.
 */
package com.att.ui.adapters;

public class Tile<Item> {
     // Constants //////////////////////////////////////////////////////////
    public static final int JUST_GET_COUNT = -1;

    // Members ////////////////////////////////////////////////////////////
    public int firstItemIndex;
    public Item[] items;
    public boolean isActive;
    public boolean isLoaded;
    public boolean shouldRefreshList;
}
