/*
 * Holds a mutable pair of public integer x and y coordinates.
 */
package com.renrimex.model;

public class GridPoint {

    public int x;
    public int y;

    public GridPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
