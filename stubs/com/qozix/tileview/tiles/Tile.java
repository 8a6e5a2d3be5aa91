package com.qozix.tileview.tiles;

/**
 * Replacement for TileView's Tile (the library is not served): a column and row of 256 px at one
 * detail level, with the data that level was added with.
 */
public class Tile {

    public static final int SIZE = 256;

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

    public Object getData() {
        return data;
    }
}
