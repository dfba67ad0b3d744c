/*
 * Public holder for tiles, a first item index, staleness flag and total count.
 */
package com.att.ui.adapters;

public class ItemsWindow<Item> {
	public Tile<Item>[] tiles;
	public int firstItemIndex;
	public boolean stale;
	public int totalCount;
}
