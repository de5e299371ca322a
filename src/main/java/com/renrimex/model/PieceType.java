/*
 * Declares three piece kinds as constants: CORNER, EDGE and FULL.
 */
package com.renrimex.model;

public enum PieceType {
	CORNER, EDGE, FULL
}
