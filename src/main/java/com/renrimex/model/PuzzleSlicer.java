/*
 * Cuts the cached source image into a square grid of jigsaw-shaped bitmaps and passes them to a
 * new PuzzleBoard. createPuzzle first rescales the image to a side divisible by the grid size. It
 * then builds one PieceShape per cell in row-major order, so each shared edge has a knob on one
 * side and the opposite on the other. Finally it draws each cell's image region with padding and
 * masks it with that shape. The tile side is stored in the public static tileSize as a side
 * effect.
 */
package com.renrimex.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.renrimex.UIApplication;
import com.renrimex.util.AppUtils;
import com.renrimex.util.BitmapScaler;

import java.util.Random;

public class PuzzleSlicer {

    private static final Random random = new Random();
    public static int tileSize;
    Random rng;

    private Bitmap mBaseImage;
    int sourceWidth;
    int gridSize;
    int offset;

    private Context context;


    public PuzzleSlicer(Context context) {
        rng = new Random();
        this.context = context;
    }

    public PuzzleBoard createPuzzle(Context context, int gridSize, String fileName) {



        int rows = gridSize, cols = gridSize;
        this.gridSize = gridSize;

        sourceWidth = UIApplication.cachedBitmap.getWidth();
        // Pick the offset that makes the image size divisible by gridSize
        offset = sourceWidth%gridSize;

        // If adding the remainder does not reach a multiple, it is subtracted instead. For
        // example, with width 1000 and gridSize 6, 1000%6 is 4 and 1004%6 is 2, so the offset
        // becomes -4 and the side is 996, which is 6 times 166.
        if ((sourceWidth+offset)%gridSize!=0){
            offset*=-1;
        }

        offset = sourceWidth%gridSize;

        if ((sourceWidth+offset)%gridSize!=0){
            offset*=-1;
        }

        // The scaled copy is square, so both dimensions use the adjusted side.
        mBaseImage = BitmapScaler.scaleBitmap(context, UIApplication.cachedBitmap, sourceWidth+offset, sourceWidth+offset);

        tileSize = (sourceWidth+offset) / gridSize;

        PieceShape[] pieceMap = new PieceShape[rows*cols];
        Bitmap pieces[] = new Bitmap[pieceMap.length];

        // Cell 0 is the top-left corner; its knobs are random and its rotation is 1.
        pieceMap[0] = randomStartPiece();

        int edgeCount = 0;
        boolean leftEdge = true;
        // Each later cell takes the opposite of its left neighbour's right knob (i-1) and of the
        // bottom knob of the cell above (i-cols), so adjacent edges interlock.
        for (int i=1; i<pieceMap.length; i++){
            if (isEdgePiece(i, rows, cols)){
                // edgeCount counts corners in scan order: first top-right, then bottom-left, then
                // bottom-right, and each gets its own rotation.
                if (++edgeCount==1){
                    pieceMap[i] = new PieceShape(context, randomBoolean(), !pieceMap[i-1].hasRightKnob());
                    pieceMap[i].setRotation(2);
                }else if (edgeCount==2){
                    pieceMap[i] = new PieceShape(context, !pieceMap[i-cols].hasBottomKnob(), randomBoolean());
                }else if (edgeCount==3){
                    pieceMap[i] = new PieceShape(context, !pieceMap[i-1].hasRightKnob(), !pieceMap[i-cols].hasBottomKnob());
                    pieceMap[i].setRotation(3);
                }
            }else if (edgeCount<1){
                pieceMap[i] = new PieceShape(context, randomBoolean(), randomBoolean(), !pieceMap[i-1].hasRightKnob());
                pieceMap[i].setRotation(1);
            }else if (edgeCount==2){
                pieceMap[i] = new PieceShape(context, !pieceMap[i-1].hasRightKnob(), !pieceMap[i-cols].hasBottomKnob(), randomBoolean());
                pieceMap[i].setRotation(3);
            }else if (isSideEdge(i, cols, rows)) {
                // A middle row meets its left-column cell first and its right-column cell last, so
                // leftEdge flips between the two.
                if (leftEdge){
                    pieceMap[i] = new PieceShape(context, !pieceMap[i-cols].hasBottomKnob(), randomBoolean(), randomBoolean());
                }else{
                    pieceMap[i] = new PieceShape(context, randomBoolean(), !pieceMap[i-1].hasRightKnob(), !pieceMap[i-cols].hasBottomKnob());
                    pieceMap[i].setRotation(2);
                }
                leftEdge = !leftEdge;
            } else {
                // Interior cells match both the cell above and the cell to the left, and pick
                // their other two sides at random.
                pieceMap[i] = new PieceShape(context, !pieceMap[i-cols].hasBottomKnob(), randomBoolean(), randomBoolean(), !pieceMap[i-1].hasRightKnob());
            }
        }

        // Each tile bitmap adds padding on every side, so a mask that reaches past the cell still
        // finds image pixels; the first shape's padding is used for all tiles.
        int padding = pieceMap[0].getPadding();

        int count = 0;
        // The cells are visited row by row, in the same order as pieceMap, so count indexes the
        // matching shape.
        for (int y = 0; y < mBaseImage.getHeight(); y += tileSize) {
            for (int x = 0; x < mBaseImage.getWidth(); x += tileSize) {

                Bitmap tempBmp = Bitmap.createBitmap(tileSize + (padding*2), tileSize + (padding*2), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(tempBmp);

                // Draw Puzzle Image
                c.drawBitmap(mBaseImage, -x +padding, -y +padding, null);

                // Apply Mask
                Paint p;
                p = new Paint();
                p.setColor(0xFF000000);
                // DST_IN keeps the drawn image only where the mask is opaque, which cuts out the
                // piece outline.
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                c.drawBitmap(pieceMap[count].createMask(), 0, 0, p);

                // Piece number label (measured, not drawn)
                int pieceNumber = count + 1;
                String text = pieceNumber+"";
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                paint.setTextSize(20);
                paint.setShadowLayer(1f, 0f, 1f, Color.GREEN);

                Rect textRect = new Rect();
                paint.getTextBounds(text, 0, text.length(), textRect);
                int textCenterX = (tempBmp.getWidth() - textRect.width()) / 2;
                int textCenterY = (tempBmp.getHeight() + textRect.height()) / 2;

                Canvas canvas = new Canvas(tempBmp);

                pieces[count] = tempBmp;
                count++;
            }
        }

        // The scaled copy is released once every tile has drawn from it into its own bitmap.
        if (mBaseImage != null && !mBaseImage.isRecycled()) {
            mBaseImage.recycle();
            mBaseImage = null;
        }

        // The board receives the tiles in row-major order, plus a files path built from the
        // selected puzzle's name and grid size.
        return new PuzzleBoard(context, pieces, AppUtils.buildFilesPath(context, UIApplication.selectedPuzzle.name, gridSize), gridSize);
    }


    private PieceShape randomStartPiece(){

        // Picks one of four knob combinations for the corner, each with equal odds.
        int flip = random.nextInt(4);
        PieceShape piece;

        switch (flip){
            case 0:
                piece = new PieceShape(context, false, false);
                break;
            case 1:
                piece = new PieceShape(context, false, true);
                break;
            case 2:
                piece = new PieceShape(context, true, false);
                break;
            default:
                piece = new PieceShape(context, true, true);
        }

        piece.setRotation(1);
        return piece;
    }

    /**
     * Matches the four corner indices of the grid; for a 4 by 4 grid these are 0, 3, 12 and 15.
     */
    private boolean isEdgePiece(int count, int rows, int cols){
        return count == 0
                || count == rows-1
                || count == (rows*cols)-1
                || count == (rows*cols)-rows;
    }

    /**
     * For a 4 by 4 grid, this is true for 1 to 3, for 13 to 15, and for every index that is a
     * multiple of 4 or one less than a multiple of 4.
     */
    private boolean isSideEdge(int count, int rows, int cols){
        return (count>0 && count<rows)
                || (count>(rows-1)*cols && count<cols*rows)
                || (count % rows==0)
                || ((count+1) % rows==0);
    }


    private boolean randomBoolean(){
        return random.nextBoolean();
    }
}
