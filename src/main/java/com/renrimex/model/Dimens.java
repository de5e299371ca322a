package com.renrimex.model;

/**
 * Sizes shared by the jigsaw classes, in px.
 */
public class Dimens {

    /**
     * Snap tolerance of new pieces and margin for scattering them. Every PieceShape sets it to its
     * padding when built, so that snapped neighbours overlap by exactly their two paddings. A board
     * loaded from a file keeps the tolerance saved with it instead.
     */
    public static int pieceTolerance;
}
