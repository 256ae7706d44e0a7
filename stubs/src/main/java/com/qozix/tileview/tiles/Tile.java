// Stand-in for the TileView library (com.qozix.tileview): only what this app calls.
package com.qozix.tileview.tiles;

public class Tile {
    private final int column;
    private final int row;
    private final Object data;

    public Tile(int column, int row, Object data) {
        this.column = column;
        this.row = row;
        this.data = data;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    /** The object given to TileView.addDetailLevel for this tile's level. */
    public Object getData() {
        return data;
    }
}
