package com.renrimex.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Tile implements Cloneable{
    public Bitmap image;
    public Offset edges;
    public int correctIndex;
    public int posX;
    public int posY;
    public boolean hidden;
    public int groupIndex = -1;
    public boolean selected;
    public boolean locked;
    public boolean dragging;
    public boolean flipped;
    int size = 0;

    enum Direction {LEFT, RIGHT, DOWN, UP};

    public Tile() {}

    public Tile(boolean flipped){
        super();
        this.flipped = flipped;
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

    /**
     * Drawn shifted by the inset, but contains() tests untranslated coordinates.
     */
    public void draw(Canvas canvas) {

        canvas.drawBitmap(image, SlidePuzzleView.inset+posX, SlidePuzzleView.inset+posY, null);
        size = image.getWidth();
    }

    /**
     * size is 0 until the first draw, so this returns false before then.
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
