/*
 * Per-puzzle, per-mode progress record holding a star value, a selected slot, and ten slots each
 * of moves, last time and best time. The full constructor restores these from one
 * shared-preferences string keyed by mode and name. If no string is stored, it fills in defaults
 * and writes them at once through updateProgress. copy returns a record with its own arrays.
 */
package com.renrimex.model;

import com.renrimex.UIApplication;
import com.renrimex.AppConstants;

import java.io.Serializable;

public class PuzzleRecord
        implements
        Serializable,
        Cloneable {

    public static RecordListener listener;



    public interface RecordListener {

    }

    public PuzzleRecord() {

    }

    public PuzzleRecord(int id, String name, String imagePath,
                        String thumbPath, GameMode gameMode) {
        this.puzzleId = id;
        this.name = name;
        this.imagePath = imagePath;
        this.thumbPath = thumbPath;
        this.moves = new int[10];
        this.times = new long[10];
        this.bestTimes = new long[10];

        // Restore saved state
        String mGameState = UIApplication.preferences.getString(gameMode.toString() + "_"
                + this.name, null);

        if (mGameState != null) {

            // The stored form is stars|slot|best times|times|moves, with each list joined by + and
            // ending in a trailing +, which split drops; a default record begins with "4|0|".
            String[] mTokens = mGameState.split("\\|");

            this.stars = Integer.parseInt(mTokens[0]);

            this.slot = Integer.parseInt(mTokens[1]);

            String[] mBestTimeTokens = mTokens[2].split("\\+");

            String[] mTimeTokens = mTokens[3].split("\\+");

            String[] mMovTokens = mTokens[4].split("\\+");

            // The loop is bounded by the number of move tokens while each array holds ten entries,
            // so a string with more than ten moves throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < mMovTokens.length; i++) {
                moves[i] = Integer.parseInt(mMovTokens[i]);
                times[i] = Long.parseLong(mTimeTokens[i]);
                bestTimes[i] = Long.parseLong(mBestTimeTokens[i]);
            }
            currentMoves = moves[slot];

        } else {

            this.stars = 4;
            this.currentMoves = stars;
            this.slot = 0;
            for (int i = 0; i < 10; i++) {
                moves[i] = 4;
                times[i] = 0;
                // Long.MAX_VALUE marks a slot with no best time, so the first time compared in
                // updateProgress replaces it.
                bestTimes[i] = Long.MAX_VALUE;

            }

            // Example: with inAppsEnabled 20, puzzle 25 starts at 5 stars and puzzle 3 at 4; a
            // value of 0 or less turns the check off.
            if (AppConstants.inAppsEnabled > 0) {
                if (this.puzzleId >= AppConstants.inAppsEnabled
                        && stars == 4) {
                    stars = 5;
                }
            }

            // Writes the defaults straight away, so the preference exists after the first
            // construction.
            updateProgress(slot, currentMoves, times[slot], gameMode);

        }

    }

    public int puzzleId;
    public String name;
    public String imagePath;
    public String thumbPath;
    public int[] moves; // One entry per slot
    public long[] times;
    public long[] bestTimes;
    public int slot; // Selected slot
    public int currentMoves;

    public int stars;

    /**
     * Create a clone
     */
    @Override
    public Object clone() {
        return copy();
    }

    /**
     * The no-argument constructor leaves the arrays null, so only records from the full
     * constructor can be copied without a NullPointerException.
     */
    public PuzzleRecord copy() {
        PuzzleRecord aBlastRecord = new PuzzleRecord();
        aBlastRecord.name = this.name;
        aBlastRecord.imagePath = this.imagePath;
        aBlastRecord.thumbPath = this.thumbPath;
        aBlastRecord.puzzleId = this.puzzleId;
        aBlastRecord.slot = this.slot;
        aBlastRecord.currentMoves = this.currentMoves;
        aBlastRecord.times = this.times.clone();
        aBlastRecord.bestTimes = this.bestTimes.clone();
        aBlastRecord.stars = this.stars;
        aBlastRecord.moves = this.moves.clone();
        return aBlastRecord;
    }

    public void updateProgress(int slot, int moves, long timer,
                               GameMode gameMode) {

        this.slot = slot;
        this.currentMoves = moves;
        this.moves[this.slot] = moves;
        // Only a moves value of 7 can lower the slot's best time; the last time is stored whatever
        // the value.
        if (moves == 7) {
            if (timer < bestTimes[this.slot]) {
                bestTimes[this.slot] = timer;
            }

        }

        times[this.slot] = timer;

        StringBuilder mMovementsBuilder = new StringBuilder();

        mMovementsBuilder.append(stars);
        mMovementsBuilder.append("|");
        mMovementsBuilder.append(this.slot);
        String mBestTimeTokens = "|";
        String mTimeTokens = "|";
        String mMovTokens = "|";

        for (int i = 0; i < bestTimes.length; i++) {
            mBestTimeTokens = mBestTimeTokens + bestTimes[i] + "+";
            mTimeTokens = mTimeTokens + times[i] + "+";
            mMovTokens = mMovTokens + this.moves[i] + "+";
        }
        mMovementsBuilder.append(mBestTimeTokens);
        mMovementsBuilder.append(mTimeTokens);
        mMovementsBuilder.append(mMovTokens);

        UIApplication.preferencesEditor.putString(gameMode.toString() + "_" + name,
                mMovementsBuilder.toString());
        // apply writes the preference asynchronously and reports no failure.
        UIApplication.preferencesEditor.apply();

    }

}
