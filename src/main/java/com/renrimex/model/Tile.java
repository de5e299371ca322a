/*
 * Represents one tile of a sliding puzzle: its bitmap, its pixel position, the cell it occupies
 * and its home cell, and flags for the directions it may slide and for being the blank. draw
 * paints the bitmap shifted by the view's inset and records its width. contains then uses that
 * width for hit testing.
 */
package com.renrimex.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Tile implements Cloneable{
    public Bitmap image;
    public Offset restPosition;
    public int currentCell;
    public int posX;
    public int posY;
    public boolean slidesLeft;
    /**
     * Starts at -1, meaning no home cell has been given yet.
     */
    public int homeCell = -1;
    public boolean slidesDown;
    public boolean slidesUp;
    public boolean slidesRight;
    public boolean blank;
    int size = 0;

    enum Direction {LEFT, RIGHT, DOWN, UP};

    public Tile() {}

    public Tile(boolean blank){
        super();
        this.blank = blank;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public int getPosX() {
        return posX;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public void draw(Canvas canvas) {

        canvas.drawBitmap(image, SlidePuzzleView.inset+posX, SlidePuzzleView.inset+posY, null);
        size = image.getWidth();
    }

    /**
     * Tests against posX and posY without the inset that draw adds. Before the first draw, size is
     * 0, so no point matches.
     */
    public boolean contains(float x, float y) {
        return (x >= posX && x < posX + size &&
                y >= posY && y < posY + size);
    }

    public void move(int dX, int dY){
        int mX = getPosX() + dX;
        int mY = getPosY() + dY;

        setPosX(mX);
        setPosY(mY);
    }

}
