package com.renrimex.model;

/**
 * Simple class representing height and width
 */
public class Size {
    public int height;
    public int width;

    /**
     * This form leaves height at 0 until it is assigned.
     */
    public Size(int width) {
        this.width = width;
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

}
