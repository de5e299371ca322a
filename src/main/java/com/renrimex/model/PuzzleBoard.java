/*
 * Holds the piece list for one puzzle, built either from sliced bitmaps or from a saved project
 * directory. Either constructor then links neighbours by list index in row-major order and
 * notifies boardListener when one is set. scatterPieces places the pieces at random, each in its
 * own group, and getProgress measures how far the groups have merged by counting distinct group
 * ids. save writes a JSON array plus an optional PNG per piece, and load reads that array back, so
 * both depend on the same index layout.
 */
package com.renrimex.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.Toast;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.renrimex.PlayPuzzleActivity;
import com.renrimex.UIApplication;
import com.renrimex.customComponents.ActionCallback;
import com.renrimex.customComponents.PuzzleBoardView;
import com.renrimex.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PuzzleBoard {

    public static ActionCallback boardListener;


    private static final Random random = new Random();

    public final ArrayList<Piece> pieces = new ArrayList<Piece>();

    int offsetX = -90;
    int offsetY = -160;

    private final int columns;


    public static boolean isDirty = false;

    /**
     * Constructs a collection of pieces for an array of bitmapData and links
     * each piece to its neighbours.
     */
    public PuzzleBoard(Context cont, Bitmap[] bitmapData, String projectPath,
                       int columns) {

        // Pieces are added in bitmap order, which linkNeighbours treats as rows of columns pieces
        // each.
        for (int i = 0; i < bitmapData.length; i++) {
            Piece piece = new Piece(cont, bitmapData[i], Dimens.pieceTolerance);
            pieces.add(piece);
        }
        this.columns = columns;
        linkNeighbours(columns);

    }

    public PuzzleBoard(Context cont, String projectPath) {
        // load fills pieces and returns the saved column count, which sets the final field before
        // linking.
        this.columns = load(cont, projectPath);
        linkNeighbours(columns);

    }

    /**
     * Each piece stores references to its neighbours; set them up here
     *
     * @param columns
     */
    private void linkNeighbours(int columns) {

        // Example with 3 columns and 6 pieces: index 4 links above to 1, right to 5 and left to 3,
        // and gets no below because 7 is past the end; index 2 gets no right because 3 % 3 is 0.
        for (int i = 0; i < pieces.size(); i++) {

            // Get relationships to adjacent pieces if appropriate (the checks
            // keep the indices in bounds)
            if (((i - columns) >= 0))
                pieces.get(i).setAbove(pieces.get(i - columns));
            if (((i + 1) < pieces.size()) && ((i + 1) % columns != 0))
                pieces.get(i).setRight(pieces.get(i + 1));
            if (((i + columns) < pieces.size()))
                pieces.get(i).setBelow(pieces.get(i + columns));
            if (((i - 1) >= 0) && (i % columns != 0))
                pieces.get(i).setLeft(pieces.get(i - 1));

        }

        if (boardListener != null) {

            boardListener.onBoardReady();

        }

    }

    public int randomPosition(Random rnd, int min, int max, int[] exclude) {
        // Draws from a range shortened by the number of excluded values, then adds one for each
        // excluded value at or below the draw. So exclude must be ascending, and the range must
        // hold more values than it excludes, or nextInt throws IllegalArgumentException.
        int rand = min + rnd.nextInt((max - min + 1) - exclude.length);
        for (int outsider : exclude) {
            if (rand < outsider)
                break;
            rand += 1;
        }
        return rand;
    }

    /**
     * Places every piece at a random position and gives each its own group.
     *
     * @param startX
     * @param startY
     */
    public void scatterPieces(int startX, int startY) {
        int gap = PuzzleSlicer.tileSize * 2;

        startX -= (PuzzleSlicer.tileSize * 3) / 2;
        startY -= gap;

        int minX = Math.max(UIApplication.screenWidth / 40, Dimens.pieceTolerance);
        // Example: screenWidth 1000, tileSize 200, tolerance 10 gives minX = 25 and maxX = min(755,
        // 770) = 755, so x falls in 26..754.
        int maxX = Math.min(UIApplication.screenWidth * 39 / 40
                - (PuzzleSlicer.tileSize + Dimens.pieceTolerance * 2), UIApplication.screenWidth
                - (PuzzleSlicer.tileSize + Dimens.pieceTolerance * 2) - Dimens.pieceTolerance);

        for (Piece piece : pieces) {

            piece.setPosX(randomPosition(random, minX, maxX, new int[]{minX, maxX}));
            // With tileSize 200 the gap is 400; a caller startY of 1200 becomes 800, and y falls
            // in 401..799. The reduced startY must exceed gap + 1, or nextInt gets a non-positive
            // bound.
            piece.setPosY(randomPosition(random, gap, startY, new int[]{gap, startY}));

            // A fresh group per piece discards earlier merges, while the neighbour links set at
            // construction stay.
            piece.setGroup(new PieceGroup(piece));
        }

    }

    /**
     * Draw the pieces
     *
     * @param mCanvas
     */
    public void drawPieces(Canvas mCanvas) {

        for (Piece piece : pieces) {
            // A piece is drawn as selected when it is the selected piece or shares its group id;
            // pieces are drawn in list order, so later ones cover earlier ones.
            if (piece.equals(PuzzleBoardView.selectedPiece)
                    || ((PuzzleBoardView.selectedPiece != null) && (piece
                    .getGroup().groupId == PuzzleBoardView.selectedPiece
                    .getGroup().groupId))) {
                piece.draw(mCanvas, true);
            } else {
                piece.draw(mCanvas, false);
            }
        }
    }

    // GETTERS
    /**
     * Returns the underlying list of pieces
     *
     * @return pieces
     */
    public ArrayList<Piece> getPieces() {
        return pieces;
    }

    public static void snapAll(ArrayList<Piece> orphans) {
        // Only left and above are tried for each piece; right and below joins happen on the
        // neighbour's own turn, when it is also in the list, since links run both ways.
        for (Piece pieceA : orphans) {
            Piece pieceB = pieceA.getLeft();
            pieceA.snapQuietly(pieceB);
            pieceB = pieceA.getAbove();
            pieceA.snapQuietly(pieceB);
        }
    }

    /**
     * @return fraction of the puzzle that is joined, 1 when finished
     */
    public double getProgress() {

        // Example: 10 pieces in 4 groups give (9 - 3) / 9, about 0.67, and one group gives exactly
        // 1; a single piece makes both terms 0, and the double division yields NaN.
        double numGroups = (double) countGroups() - 1; // Finished = single
        // group
        double numPieces = (double) pieces.size() - 1;

        return (numPieces - numGroups) / numPieces;
    }

    /**
     * @return number of distinct groups
     */
    public int countGroups() {

        HashSet<Integer> groupIds = new HashSet<Integer>();

        // Count distinct ids
        for (Piece piece : pieces) {
            groupIds.add(piece.getGroup().getGroupId());
        }

        return groupIds.size();
    }

    public void save(Context cont, String projectPath, boolean savePiecesImages) {

        // A null path writes nothing and leaves the list order unchanged.
        if (projectPath == null) {
            return;
        }

        // Sorting by id restores creation order, and load relinks neighbours by list position, so
        // an unsorted list would lose the row-major layout on reload.
        Collections.sort(pieces);

        JSONArray mainJSONArray = new JSONArray();

        // Prepare chrono data
        if (PlayPuzzleActivity.chronometer != null) {

            // load reads fixed indices: 0 timer, 1 the move count, 2 tolerance, 3 columns,
            // and pieces from 4 on. Without a chronometer the timer is written empty, read as 0.
            mainJSONArray.put(PlayPuzzleActivity.chronometer.getText().toString());

            // The chronometer text is converted to milliseconds and stored for the current mode.
            // It is then passed, together with the fixed move value 6, to the selected record's
            // updateProgress, which writes it to preferences.
            UIApplication.timestamps[UIApplication.puzzleMode.getValue()] = AppUtils
                    .parseDurationMillis(PlayPuzzleActivity.chronometer
                            .getText().toString());
            if (UIApplication.selectedPuzzle != null) {
                UIApplication.selectedPuzzle.updateProgress(
                        UIApplication.selectedPuzzle.slot,
                        6,
                        UIApplication.timestamps[UIApplication.puzzleMode
                                .getValue()],
                        UIApplication.puzzleMode);

                UIApplication.selectedPuzzleItem
                        .save(4, UIApplication.selectedPuzzle.slot,
                                6);
            }

        } else {
            mainJSONArray.put("");
        }

        // Index 2 takes the first piece's tolerance, so saving an empty list throws
        // IndexOutOfBoundsException.
        mainJSONArray
                .put(UIApplication.moveCounts[UIApplication.puzzleMode.getValue()]);
        mainJSONArray.put(pieces.get(0).getTolerance());
        mainJSONArray.put(columns);

        for (Piece p : pieces) {
            JSONObject pieceData = new JSONObject();

            try {
                pieceData.put("x", p.getPosX());
                pieceData.put("y", p.getPosY());
                // The group id lets load put pieces that shared a group back into one new
                // PieceGroup.
                pieceData.put("g", p.getGroup().getGroupId());
                pieceData.put("s", p.getId()); // Id used as the image file name
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            mainJSONArray.put(pieceData);
            if (savePiecesImages)
                savePieceImage(projectPath, p);
        }

        String dataString;

        dataString = mainJSONArray.toString();

        PrintWriter out;
        try {
            // The path is joined by plain concatenation, so it must end with a separator; the
            // whole array is written as one line.
            out = new PrintWriter(new File(projectPath + "puzzle_data.txt"));
            out.write(dataString);
            out.close();
        } catch (FileNotFoundException e) {
            Toast.makeText(cont, cont.getText(R.string.savePuzzleError),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * @param projectPath
     * @param p
     */
    private void savePieceImage(String projectPath, Piece p) {
        try {

            File pieceImageFile = new File(projectPath + p.getId() + ".png");

            // A new cut reuses the ids 1..n, so an older game's image files are overwritten.
            new File(projectPath).mkdirs(); // In case directory does not
            // exist

            pieceImageFile.createNewFile();
            FileOutputStream out = new FileOutputStream(projectPath
                    + p.getId() + ".png");
            // PNG is lossless, so the quality value 90 has no effect on the output.
            p.getImage().compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressLint("UseSparseArrays")
    public int load(Context cont, String projectPath) {

        pieces.clear();

        File dataFile = new File(projectPath + "puzzle_data.txt");

        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(dataFile));
            String line;
            // Lines are joined without separators, which loses nothing because save writes a
            // single line.
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
        } catch (IOException e) {

            if (br != null) {
                try {
                    br.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // A missing or unreadable file leaves text empty; parsing that empty text throws a
        // JSONException, which is rethrown unchecked below.
        JSONTokener tokener = new JSONTokener(text.toString());

        try {
            // Recover general props
            JSONArray mainJSONArray = (JSONArray) tokener.nextValue();
            String timer = mainJSONArray.optString(0);

            UIApplication.timestamps[UIApplication.puzzleMode.getValue()] = AppUtils
                    .parseDurationMillis(timer);

            UIApplication.moveCounts[UIApplication.puzzleMode
                    .getValue()] = mainJSONArray.optInt(1);

            int tolerance = mainJSONArray.optInt(2);

            int savedColumns = mainJSONArray.optInt(3);

            HashMap<Integer, PieceGroup> groupCollection = new HashMap<Integer, PieceGroup>();

            for (int i = 4; i < mainJSONArray.length(); i++) {

                JSONObject pieceJSONObject = mainJSONArray.optJSONObject(i);

                final int x = pieceJSONObject.optInt("x");
                final int y = pieceJSONObject.optInt("y");
                final int g = pieceJSONObject.optInt("g");
                final int s = pieceJSONObject.optInt("s");
                // The saved id s only selects the image file; the new Piece takes its id from the
                // static counter.
                Bitmap bmp = BitmapFactory.decodeFile(projectPath + s + ".png");

                Piece piece = new Piece(cont, bmp, tolerance);
                piece.setPosX(x);
                piece.setPosY(y);

                // Example: entries with g values 5, 5 and 9 produce two groups, the first holding
                // two pieces; setGroup replaces each piece's constructor group.
                PieceGroup group = groupCollection.get(g);
                if (group == null) {
                    group = new PieceGroup(piece);
                    groupCollection.put(g, group);
                } else {
                    group.addPiece(piece);
                }

                piece.setGroup(group);
                pieces.add(piece);
            }

            return savedColumns;

        } catch (JSONException e) {

            throw new RuntimeException(e);
        }

    }

}
