/*
 * Lists the three game modes, each carrying a fixed integer code from 0 to 2 that getValue
 * returns.
 */
package com.renrimex.model;

public enum GameMode {

    JIGSAW(0),
    SLIDE(1),
    COMBINATION(2);

    private final int value;

    private GameMode(int value) {
        this.value = value;
    }

    public int getValue(){

        return value;
    }
}
