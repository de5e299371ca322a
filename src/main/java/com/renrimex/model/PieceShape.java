/*
 * Builds the alpha mask that cuts one jigsaw piece out of a tile. The constructors only record
 * which sides carry a knob, a hole or nothing. They also read the tile size PuzzleSlicer holds at
 * that moment and derive a padding from it. setRotation changes which stored side answers for each
 * position, and createMask and the knob queries all read the sides through that rotation.
 */
package com.renrimex.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Outline of one jigsaw piece, sized from PuzzleSlicer.tileSize. Sides are numbered clockwise
 * from the top: 0 top, 1 right, 2 bottom, 3 left. A side is true for a knob that sticks out, false
 * for a hole cut in, and null when it is flat (the border of the picture).
 */
public class PieceShape {

    private final Boolean[] sides;
    private final int tileSize;
    private final int padding;
    private int rotation = 0;

    /**
     * Corner piece: flat on the left and bottom.
     */
    public PieceShape(Context context, boolean top, boolean right) {
        this(new Boolean[]{top, right, null, null});
    }

    /**
     * Edge piece: flat on the left.
     */
    public PieceShape(Context context, boolean top, boolean right, boolean bottom) {
        this(new Boolean[]{top, right, bottom, null});
    }

    public PieceShape(Context context, boolean top, boolean right, boolean bottom, boolean left) {
        this(new Boolean[]{top, right, bottom, left});
    }

    private PieceShape(Boolean[] sides) {
        this.sides = sides;
        // PuzzleSlicer sets tileSize before it builds any shape, so every shape of a board gets
        // the same padding, e.g. 40 for a 333 px tile.
        tileSize = PuzzleSlicer.tileSize;
        // The padding is 12% of the tile, rounded. The mask is tileSize + 2 * padding wide, which
        // is 413 px for a 333 px tile.
        padding = Math.round(tileSize * 0.12f);
        Dimens.pieceTolerance = padding;
    }

    /**
     * Turns the shape clockwise by the given number of quarter turns.
     */
    public void setRotation(int quarterTurns) {
        // Any int is accepted. A negative count keeps its sign, e.g. -1, and side still lands on
        // indexes 0 to 3, because position + 4 - rotation stays between 1 and 10.
        rotation = quarterTurns % 4;
    }

    /**
     * The side now at the given position, after the rotation.
     */
    private Boolean side(int position) {
        // One clockwise quarter turn moves the stored top side to the right: with rotation 1,
        // position 1 reads sides[0].
        return sides[(position + 4 - rotation) % 4];
    }

    /**
     * The knob flag of the right side, after the rotation.
     */
    public boolean hasRightKnob() {
        return side(1);
    }

    /**
     * The knob flag of the bottom side, after the rotation.
     */
    public boolean hasBottomKnob() {
        return side(2);
    }

    /**
     * Alpha mask of (tileSize + 2 * padding) square: opaque inside the outline, knobs included.
     * A knob is a circle reaching out to the bitmap edge; a hole is the same circle mirrored
     * inwards, so it takes the neighbour's knob exactly.
     */
    public Bitmap createMask() {
        int size = tileSize + padding * 2;
        Bitmap mask = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.BLACK);
        Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        canvas.drawRect(padding, padding, padding + tileSize, padding + tileSize, fill);

        // With padding 40 the radius is 30 and the shift is 10. A knob's centre sits 10 px outside
        // the tile edge, so its circle ends 40 px out, at the bitmap edge. A hole's centre sits 10
        // px inside, so its circle reaches 40 px in.
        float radius = padding * 0.75f;
        float shift = padding - radius;
        float middle = padding + tileSize / 2f;
        // Middle of each side and its outward direction: top, right, bottom, left.
        float[] edgeX = {middle, padding + tileSize, middle, padding};
        float[] edgeY = {padding, middle, padding + tileSize, middle};
        int[] dirX = {0, 1, 0, -1};
        int[] dirY = {-1, 0, 1, 0};

        // Flat sides are skipped and keep the plain square edge. CLEAR erases a hole's circle back
        // to transparent pixels.
        for (int i = 0; i < 4; i++) {
            Boolean knob = side(i);
            if (knob == null) {
                continue;
            }
            if (knob) {
                canvas.drawCircle(edgeX[i] + dirX[i] * shift, edgeY[i] + dirY[i] * shift, radius, fill);
            } else {
                canvas.drawCircle(edgeX[i] - dirX[i] * shift, edgeY[i] - dirY[i] * shift, radius, clear);
            }
        }
        return mask;
    }

    /**
     * Padding in px on each side of the tile, room for the knobs.
     */
    public int getPadding() {
        return padding;
    }
}
