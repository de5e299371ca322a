package com.renrimex.customComponents;

/**
 * Callback for a selected grid dimension, the board being ready, and the puzzle being completed.
 */
public interface ActionCallback {
    void onSelect(int dimension);
    public void onBoardReady();
    public void onPuzzleCompleted();
}
