/*
 * Animates two tiles trading places on the board. The constructor records both tiles' positions.
 * Each frame moves the tiles linearly toward each other's starting spots and asks the board view
 * to redraw.
 */
package com.renrimex.customComponents;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.renrimex.model.SlidePuzzleView;
import com.renrimex.model.Tile;

public class SwapAnimation extends Animation {
    Tile startPiece;
    Tile endPiece;

    int fromX1, fromY1, toX2, toY2;
    int toX1, toY1, fromX2, fromY2;


    SlidePuzzleView boardView;

    /**
     * pieces must hold at least two tiles. Positions are read here, so the tiles must already be
     * at their starting spots when the animation is created.
     */
    public SwapAnimation(SlidePuzzleView boardView, Tile[] pieces) {
        this.boardView = boardView;

        this.startPiece = pieces[0];
        this.endPiece = pieces[1];

        fromX1 = startPiece.posX;
        fromY1 = startPiece.posY;
        toX1 = endPiece.posX;
        toY1 = endPiece.posY;
        toX2 = endPiece.posX;
        toY2 = endPiece.posY;
        fromX2 = startPiece.posX;
        fromY2 = startPiece.posY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        if(interpolatedTime > 0.0f || interpolatedTime < 1.0f) {

            // Example: with the start tile at x 0 and the end tile at x 200, at time 0.25 the
            // start tile moves to 50 and the end tile to 150; the int cast drops fractions.
            startPiece.setPosX((int) ((fromX1 * (1 - interpolatedTime)) + (toX2 * interpolatedTime)));
            startPiece.setPosY((int) ((fromY1 * (1 - interpolatedTime)) + (toY2 * interpolatedTime)));

            endPiece.setPosX((int) ((toX1 * (1 - interpolatedTime)) + (fromX2 * interpolatedTime)));
            endPiece.setPosY((int) ((toY1 * (1 - interpolatedTime)) + (fromY2 * interpolatedTime)));
        }else {
            startPiece.setPosX(fromX2);
            startPiece.setPosY(fromY2);

            endPiece.setPosX(toX2);
            endPiece.setPosY(toY2);
        }

        // postInvalidate only schedules a redraw, so it can be called from the animation step on
        // any thread.
        boardView.postInvalidate();

        super.applyTransformation(interpolatedTime, t);
    }
}
