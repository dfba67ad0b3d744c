/*
 * Wraps a single Tile as a unit of loading work.
 */
package com.att.ui.adapters;

public class TileLoadJob<Item> {
    // Members ////////////////////////////////////////////////////////////
    public Tile<Item> tile;
}
