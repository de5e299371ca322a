/*
 * Checks jigsaw piece rules on a 3x3 board sliced from a plain 150 px picture. The setup method
 * fills the static app fields the slicer reads, clears the static board and piece listeners,
 * slices the board, resets the piece id counter and hands the board to the view's static field.
 * One test moves pieces by hand to probe each side's touch zone, then snaps pieces and groups
 * together while checking the group count and progress; the other saves a board and reads it back.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.renrimex.customComponents.PuzzleBoardView;
import com.renrimex.model.Dimens;
import com.renrimex.model.GameMode;
import com.renrimex.model.LevelProgress;
import com.renrimex.model.Piece;
import com.renrimex.model.PuzzleBoard;
import com.renrimex.model.PuzzleRecord;
import com.renrimex.model.PuzzleSlicer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules jigsaw play rests on, on a 3x3 board cut from a small picture: snap zones, group
 * joins, progress and a save read back.
 */
@RunWith(RobolectricTestRunner.class)
public class JigsawRulesTest {

	static final String NAME = "nature_01.jpg";

	Context context;
	PuzzleBoard board;
	int tile;

	@Before
	public void cutABoard() {
		context = RuntimeEnvironment.getApplication();
		UIApplication.puzzleMode = GameMode.JIGSAW;
		PuzzleBoard.boardListener = null;
		Piece.gameListener = null;
		UIApplication.selectedPuzzle = new PuzzleRecord(0, NAME, "", "", GameMode.JIGSAW);
		UIApplication.selectedPuzzleItem = new LevelProgress(0, NAME, "", "");
		// A 150 px picture cut 3 by 3 gives the 50 px tiles asserted below.
		UIApplication.cachedBitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		UIApplication.cachedBitmap.eraseColor(Color.BLUE);
		board = new PuzzleSlicer(context).createPuzzle(context, 3, NAME);
		Piece.resetIdCounter();
		PuzzleBoardView.pieceSet = board;
		tile = PuzzleSlicer.tileSize;
	}

	@Test
	public void neighboursSnapInTheirZonesAndGroupsJoin() {
		int tol = Dimens.pieceTolerance;
		assertEquals(50, tile);
		// The tolerance is half the margin a piece's tile has beyond the 50 px cell, so a 70 px
		// tile would give 10.
		assertEquals((board.pieces.get(0).getTileWidth() - tile) / 2, tol);

		// a neighbour touches when it is 0..tol px short of its place and at most tol px aside;
		// snaps reorder board.pieces (the joined group is drawn on top)
		Piece[] ps = board.pieces.toArray(new Piece[9]);
		// Pieces are in row-major order: index 4 is the centre, and 3, 5, 1 and 7 are its left,
		// right, upper and lower neighbours.
		Piece centre = ps[4];
		Piece[] near = {centre.getLeft(), centre.getRight(), centre.getAbove(), centre.getBelow()};
		int[] index = {3, 5, 1, 7};
		// Each entry points from a neighbour to the centre's place. For the left neighbour at
		// (200, 200), the centre sits at x = 200 + tile + gap, y = 200 + aside.
		int[][] place = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		for (int k = 0; k < 4; k++) {
			assertSame(ps[index[k]], near[k]);
			near[k].setPosX(200);
			near[k].setPosY(200);
			// Gaps of -1 and tol + 1 lie just outside the zone, and 0 and tol lie on its edges.
			// Offsets of ±tol and ±(tol + 1) do the same sideways.
			for (int gap : new int[]{-1, 0, tol, tol + 1})
				for (int aside : new int[]{-tol - 1, -tol, tol, tol + 1}) {
					centre.setPosX(200 + place[k][0] * (tile + gap) + place[k][1] * aside);
					centre.setPosY(200 + place[k][1] * (tile + gap) + place[k][0] * aside);
					boolean[] touches = {centre.touchesLeft(), centre.touchesRight(), centre.touchesAbove(), centre.touchesBelow()};
					// The message names the side, gap and offset of a failing case.
					assertEquals(k + " " + gap + " " + aside, gap >= 0 && gap <= tol && Math.abs(aside) <= tol, touches[k]);
				}
		}

		// a snap puts the piece in its place and joins the groups
		assertEquals(9, board.countGroups());
		assertEquals(0, board.getProgress(), 1e-9);
		Piece p0 = ps[0], p1 = ps[1], p2 = ps[2], p3 = ps[3];
		p3.setPosX(100);
		p3.setPosY(100);
		// The centre starts 3 px right of and 2 px below its exact place beside p3.
		centre.setPosX(100 + tile + 3);
		centre.setPosY(102);
		centre.snapTo(p3);
		assertEquals(100 + tile, centre.getPosX());
		assertEquals(100, centre.getPosY());
		assertEquals(8, board.countGroups());
		// Nine pieces need eight joins. One join gives 1/8, and four joins, at five groups, give
		// 0.5 below.
		assertEquals(1 / 8.0, board.getProgress(), 1e-9);

		// a group moves as one onto the piece it snaps to, and two groups become one
		p0.setPosX(30);
		p0.setPosY(20);
		// Moving p3 drags the centre, already in its group, onto p0's grid.
		p3.snapTo(p0);
		p2.setPosX(250);
		p2.setPosY(300);
		p1.snapTo(p2);
		// The three-piece group and the {p1, p2} group merge into one group of five, which leaves
		// five groups.
		centre.snapTo(p1);
		assertEquals(5, board.countGroups());
		assertEquals(0.5, board.getProgress(), 1e-9);
		for (int i : new int[]{1, 2, 3, 4}) {
			Piece p = ps[i];
			assertSame(p0.getGroup(), p.getGroup());
			// Every member lies on p0's grid, so piece 4 sits one tile right of and one tile below
			// p0.
			assertEquals(p0.getPosX() + i % 3 * tile, p.getPosX());
			assertEquals(p0.getPosY() + i / 3 * tile, p.getPosY());
		}
	}

	@Test
	public void aBoardSavedWithNoClockLoadsEveryPieceLinked() {
		// as before the play screen has made its clock
		PlayPuzzleActivity.chronometer = null;
		String path = context.getFilesDir() + "/saved/";
		// A moved piece shows that the saved position is the one read back.
		board.pieces.get(4).setPosX(70);
		board.save(context, path, true);
		PuzzleBoard loaded = new PuzzleBoard(context, path);
		Piece.resetIdCounter(); // as PuzzleBoardView.loadPuzzleFile does
		assertEquals(9, loaded.pieces.size());
		assertEquals(70, loaded.pieces.get(4).getPosX());
		// Neighbour links are rebuilt among the loaded pieces instead of pointing at the original
		// board's pieces.
		assertSame(loaded.pieces.get(3), loaded.pieces.get(4).getLeft());
	}
}
