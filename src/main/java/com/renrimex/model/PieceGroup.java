/*
 * Tracks a set of jigsaw pieces that move together, with each group given a sequential id from a
 * static counter. Merging moves every piece of another group into this one and repoints each piece
 * to this group. shiftPieces then moves all members by one offset.
 */
package com.renrimex.model;

import java.util.HashSet;

public class PieceGroup {
    private static int idCounter = 0;
    public HashSet<Piece> pieces;
    public final int groupId;

    public PieceGroup(Piece piece){
        groupId = ++idCounter;
        pieces = new HashSet<Piece>();
        pieces.add(piece);
    }

    public void addPiece(Piece piece){
        pieces.add(piece);
        piece.setGroup(this);
    }


    public void shiftPieces(int moveX, int moveY) {
        for (Piece piece : pieces){
            // The deltas are subtracted, so a positive moveX moves every piece left.
            piece.setPosX(piece.getPosX() - moveX);
            piece.setPosY(piece.getPosY() - moveY);
        }
    }

    public void mergeGroup(PieceGroup mergePieceGroup) {

        for (Piece piece : mergePieceGroup.getPieces()){
            addPiece(piece);
        }

    }

    public HashSet<Piece> getPieces(){
        return pieces;

    }

    public boolean isSameGroup(Piece me, Piece them) {

        // Compares the ids of the groups the two pieces point to; the group this is called on
        // plays no part.
        return me.getGroup().getGroupId() == them.getGroup().getGroupId();

    }

    public int getGroupId(){
        return this.groupId;
    }



}
