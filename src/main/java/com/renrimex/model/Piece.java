/*
 * A puzzle tile holding its bitmap, its top-left position, links to up to four neighbours and the
 * PieceGroup it moves with. Each touches method passes one of this piece's corners to a neighbour.
 * That neighbour's isIn zone test accepts the corner if it lies within tolerance-sized bands near
 * their shared edge. snapTo and snapQuietly work out the drift to a neighbour, pass it to the
 * group's shiftPieces and then merge the two groups; snapTo also brings the target to front and
 * either reports completion or plays a sound. Ids from a static counter set the order used by
 * compareTo.
 */
package com.renrimex.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.renrimex.customComponents.ActionCallback;
import com.renrimex.customComponents.PuzzleBoardView;
import com.renrimex.util.SoundManager;

/**
 * Represents a jigsaw piece.
 * <p/>
 * Each piece has a reference to the pieces above, right, below and to the left. If null, they touch the border or have not been assigned yet.
 */
@SuppressLint("NewApi")
public class Piece implements Comparable {

    /**
     * Shared by all pieces; because pieceId pre-increments it, the first piece made after start or
     * after resetIdCounter gets id 1.
     */
    private static int idCounter = 0;

    // Listener
    public static ActionCallback gameListener;

    private final int pieceId = ++idCounter;

    // Position of the piece
    private int x = 0;
    private int y = 0;

    // References to neighbouring pieces
    public Piece above = null;
    public Piece right = null;
    public Piece below = null;
    public Piece left = null;

    /**
     * Pixel width of the snap bands in the isIn zone checks, and of the 2 * tolerance adjustment
     * in snapTo and snapQuietly.
     */
    private int tolerance = 0; // In pixels

    private int rotation = 0;

    Context context;

    // Image, bitmap, matrix and pieceGroup
    public Bitmap image;
    public Bitmap tileBitmap; // Initially the same as image
    public Bitmap shadowBitmap;
    public PieceGroup group;
    private ImageView view;

    /**
     * The cast makes a comparison with anything that is not a Piece throw ClassCastException;
     * PuzzleBoard.save sorts its piece list through this method.
     */
    @Override
    public int compareTo(Object another) {
        return this.compareById((Piece) another);
    }

    public Piece(Context cont, Bitmap image, int tolerance) {
        this.context = cont;
        this.image = image;
        this.tileBitmap = image;
        this.tolerance = tolerance;
        // The piece starts in a new group built from itself; PuzzleBoard later puts in other
        // groups through setGroup when it scatters or loads pieces.
        this.group = new PieceGroup(this);
        this.group.addPiece(this);
        this.view = new ImageView(context);
        this.view.setImageBitmap(this.tileBitmap);

        this.shadowBitmap = createShadow(image);
    }

    /**
     * Creates a tinted square backdrop of the image's width with the image drawn on top.
     *
     * @param image
     * @return the new bitmap
     */
    public Bitmap createShadow(Bitmap image) {

        Paint objectPainter = new Paint();

        objectPainter.setStyle(Paint.Style.FILL);
        objectPainter.setColor(0x8800DD11);
        objectPainter.setAlpha(80);

        // RGB_565 keeps no alpha, so the translucent fill is blended into the new bitmap's pixels
        // instead of staying transparent.
        Bitmap newBitmap = Bitmap.createBitmap(image.getWidth(),
                image.getWidth(), Bitmap.Config.RGB_565);
        Canvas tempCanvas = new Canvas(newBitmap);
        tempCanvas.drawRect(new RectF(0, 0, newBitmap.getWidth(),
                newBitmap.getHeight()), objectPainter);

        Paint shadowPaint = new Paint();
        shadowPaint.setAlpha(80);
        Matrix shadowTransfo = new Matrix();
        tempCanvas.drawBitmap(image, 0, 0, null);

        return newBitmap;
    }

    public void draw(Canvas canvas, boolean selected) {
        canvas.drawBitmap(tileBitmap, this.x, this.y, null);
    }

    public Piece getAbove() {
        return above;
    }

    public void setAbove(Piece above) {
        this.above = above;
    }

    public Piece getRight() {
        return right;
    }

    public void setRight(Piece right) {
        this.right = right;
    }

    public Piece getBelow() {
        return below;
    }

    public void setBelow(Piece below) {
        this.below = below;
    }

    public Piece getLeft() {
        return left;
    }

    public void setLeft(Piece left) {
        this.left = left;
    }

    public int getPosX() {
        return x;
    }

    public int getPosY() {
        return y;
    }

    public void setPosX(int posX) {
        this.x = posX;
    }

    public void setPosY(int posY) {
        this.y = posY;
    }

    public int getTileHeight() {
        return tileBitmap.getHeight();
    }

    public int getTileWidth() {
        return tileBitmap.getWidth();
    }

    /**
     * @return the rotation
     */
    public int getRotation() {
        return rotation;
    }

    /**
     * Asks the piece above whether this piece's top-left corner lies in the band that isInTopZone
     * defines near that piece's bottom edge; with no piece above the answer is false.
     */
    public boolean touchesAbove() {
        return above == null ? false : above.isInTopZone(x, y);
    }

    /**
     * Example: a piece at (100, 100) with height 200 and tolerance 10 accepts x from 90 to 110 and
     * y from 280 to 290, bounds inclusive.
     */
    public boolean isInTopZone(float xpos, float ypos) {
        return xpos >= x - tolerance && xpos <= x + tolerance && ypos >= y
                + tileBitmap.getHeight() - (tolerance * 2)
                && ypos <= y + tileBitmap.getHeight() - tolerance;
    }

    public boolean touchesBelow() {
        return below == null ? false : below.isInBottomZone(x, y
                + tileBitmap.getHeight());
    }

    /**
     * Example: a piece at (100, 300) with tolerance 10 accepts x from 90 to 110 and y from 310 to
     * 320.
     */
    public boolean isInBottomZone(float xpos, float ypos) {
        return xpos >= x - tolerance && xpos <= x + tolerance && ypos >= y
                + tolerance && ypos <= y + (tolerance * 2);
    }

    public boolean touchesRight() {
        return right == null ? false : right.isInRightZone(x
                + tileBitmap.getWidth(), y);
    }

    /**
     * Example: a piece at (300, 100) with tolerance 10 accepts x from 310 to 320 and y from 90 to
     * 110.
     */
    public boolean isInRightZone(float xpos, float ypos) {
        return xpos >= x + tolerance && xpos <= x + (tolerance * 2) && ypos >= y
                - tolerance && ypos <= y + tolerance;
    }

    public boolean touchesLeft() {
        return left == null ? false : left.isInLeftZone(x, y);
    }

    /**
     * Example: a piece at (100, 100) with width 200 and tolerance 10 accepts x from 280 to 290 and
     * y from 90 to 110.
     */
    public boolean isInLeftZone(float xpos, float ypos) {
        return xpos >= x + tileBitmap.getWidth() - (tolerance * 2)
                && xpos <= x + tileBitmap.getWidth() - tolerance && ypos >= y
                - tolerance && ypos <= y + tolerance;
    }

    /**
     * Access to the inner pieceGroup
     *
     * @return pieceGroup
     */
    public PieceGroup getGroup() {
        return group;
    }

    public void setGroup(PieceGroup pieceGroup) {
        this.group = pieceGroup;
    }

    /**
     * Bounds are inclusive on all four edges, so a point on the shared border of two adjacent
     * tiles hits both tiles.
     */
    public boolean containsPoint(float x, float y) {
        return (x >= this.x && x <= this.x + tileBitmap.getWidth()
                && y >= this.y && y <= this.y + tileBitmap.getHeight());
    }

    @SuppressLint("NewApi")
    public void snapTo(Piece targetPiece) {

        // Null covers a border side with no neighbour; a pair that isSameGroup reports as joined
        // is neither shifted nor merged.
        if (targetPiece == null || group.isSameGroup(this, targetPiece)) {
            return;
        } else {
            // Align pieces on snap:

            if (targetPiece == above) {
                // absolute drift for both
                int driftX = getPosX() - targetPiece.getPosX();
                // Example: this piece at y 290, the piece above at y 100 with height 200,
                // tolerance 10: driftY = 290 - 300 + 20 = 10.
                int driftY = getPosY()
                        - (targetPiece.getPosY() + targetPiece
                        .getTileHeight()) + (tolerance * 2);
                group.shiftPieces(driftX, driftY);
            }

            // Each neighbour is matched by reference in its own if rather than an else-if; in a
            // grid from PuzzleBoard.linkNeighbours the four links point to different pieces.
            if (targetPiece == right) {
                // absolute drift for both
                int driftX = getPosX() - (targetPiece.getPosX() - getTileWidth());
                int driftY = getPosY() - targetPiece.getPosY();
                // Example: this piece at x 100 with width 200, the right piece at x 310, tolerance
                // 10: driftX = 100 - 110 = -10, and -30 is passed.
                group.shiftPieces(driftX - (tolerance * 2), driftY);
            }

            if (targetPiece == below) {
                // absolute drift for both
                int driftX = getPosX() - targetPiece.getPosX();
                int driftY = getPosY()
                        - (targetPiece.getPosY() - getTileHeight());
                // Example: this piece at y 100 with height 200, the piece below at y 310,
                // tolerance 10: driftY = -10, and -30 is passed.
                group.shiftPieces(driftX, driftY - (tolerance * 2));
            }

            if (targetPiece == left) {
                // absolute drift for both
                int driftX = getPosX()
                        - (targetPiece.getPosX() + targetPiece.getTileWidth());
                int driftY = getPosY() - targetPiece.getPosY();
                // Example: this piece at x 310, the left piece at x 100 with width 200, tolerance
                // 10: driftX = 10, and 30 is passed.
                group.shiftPieces(driftX + (tolerance * 2), driftY);
            }

            // merge the groups
            group.mergeGroup(targetPiece.getGroup());

            // Progress is read after the merge. The join that completes the puzzle reports 1 and
            // calls onPuzzleCompleted instead of playing the connect sound.
            PuzzleBoardView.bringToFront(targetPiece);

            // If the view has no static pieceSet, neither the callback nor the sound runs, even
            // though the groups are already merged.
            if (PuzzleBoardView.pieceSet != null) {
                // The exact comparison works because getProgress equals (n - g) / (n - 1) for n
                // pieces in g groups, which is exactly 1.0 once g is 1; for example, 16 pieces in
                // 2 groups give 14/15.
                if (PuzzleBoardView.pieceSet.getProgress() == 1) {
                    if (gameListener != null) {
                        gameListener.onPuzzleCompleted();
                    }

                } else {
                    // Played for every join whose progress is not exactly 1.
                    SoundManager.getInstance(context).playSounds(new int[]{R.raw.puzzle_connect});

                }
            }

        }

    }

    /**
     * Same alignment and merge as snapTo, without notifying or playing a sound.
     */
    @SuppressLint("NewApi")
    public void snapQuietly(Piece targetPiece) {

        // All we need to do is check, and if necessary, align our
        // position to the target piece we're connecting with
        if (targetPiece == null || group.isSameGroup(this, targetPiece)) {
            // PuzzleBoard.snapAll calls this with each piece's left and above neighbour, so the
            // null check lets border pieces pass through.
            return;
        }

        // Align pieces on snap
        if (targetPiece == above) {
            // absolute drift for both
            int driftX = getPosX() - targetPiece.getPosX();
            int driftY = getPosY()
                    - (targetPiece.getPosY() + targetPiece.getTileHeight());
            // Same offset as the above case in snapTo, but with 2 * tolerance added at the call
            // rather than inside driftY.
            group.shiftPieces(driftX, driftY + (tolerance * 2));
        }

        if (targetPiece == right) {
            // absolute drift for both
            int driftX = getPosX() - (targetPiece.getPosX() - getTileWidth());
            int driftY = getPosY() - targetPiece.getPosY();
            group.shiftPieces(driftX - (tolerance * 2), driftY);
        }

        if (targetPiece == below) {
            // absolute drift for both
            int driftX = getPosX() - targetPiece.getPosX();
            int driftY = getPosY() - (targetPiece.getPosY() - getTileHeight());
            group.shiftPieces(driftX, driftY - (tolerance * 2));
        }

        if (targetPiece == left) {
            // absolute drift for both
            int driftX = getPosX()
                    - (targetPiece.getPosX() + targetPiece.getTileWidth());
            int driftY = getPosY() - targetPiece.getPosY();
            group.shiftPieces(driftX + (tolerance * 2), driftY);
        }

        group.mergeGroup(targetPiece.getGroup());

    }

    public int getId() {
        return this.pieceId;
    }

    public Bitmap getImage() {
        return this.image;
    }

    public int getTolerance() {
        return tolerance;
    }

    @Override
    public String toString() {
        return "(" + getPosX() + ", " + getPosY() + ")";
    }

    /**
     * Pieces created after the reset get ids from 1 again, so they can repeat the ids of pieces
     * made before it.
     */
    public static void resetIdCounter() {
        idCounter = 0;
    }

    public int compareById(Piece another) {
        return this.pieceId - another.pieceId;
    }

}
