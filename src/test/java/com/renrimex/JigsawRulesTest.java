package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.widget.Chronometer;

import com.renrimex.customComponents.PuzzleBoardView;
import com.renrimex.model.Dimens;
import com.renrimex.model.GameMode;
import com.renrimex.model.LevelProgress;
import com.renrimex.model.Piece;
import com.renrimex.model.PuzzleBoard;
import com.renrimex.model.PuzzleRecord;
import com.renrimex.model.PuzzleSlicer;
import com.renrimex.util.AppUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules jigsaw play rests on, on a 3x3 board cut from a small picture: snap zones, group
 * joins and progress, a saved board read back with its clock, and the stored progress.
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
		assertEquals((board.pieces.get(0).getTileWidth() - tile) / 2, tol);

		// a neighbour touches when it is 0..tol px short of its place and at most tol px aside;
		// snaps reorder board.pieces (the joined group is drawn on top)
		Piece[] ps = board.pieces.toArray(new Piece[9]);
		Piece centre = ps[4];
		Piece[] near = {centre.getLeft(), centre.getRight(), centre.getAbove(), centre.getBelow()};
		int[] index = {3, 5, 1, 7};
		int[][] place = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		for (int k = 0; k < 4; k++) {
			assertSame(ps[index[k]], near[k]);
			near[k].setPosX(200);
			near[k].setPosY(200);
			for (int gap : new int[]{-1, 0, tol, tol + 1})
				for (int aside : new int[]{-tol - 1, -tol, tol, tol + 1}) {
					centre.setPosX(200 + place[k][0] * (tile + gap) + place[k][1] * aside);
					centre.setPosY(200 + place[k][1] * (tile + gap) + place[k][0] * aside);
					boolean[] touches = {centre.touchesLeft(), centre.touchesRight(), centre.touchesAbove(), centre.touchesBelow()};
					assertEquals(k + " " + gap + " " + aside, gap >= 0 && gap <= tol && Math.abs(aside) <= tol, touches[k]);
				}
		}

		// a snap puts the piece in its place and joins the groups
		assertEquals(9, board.countGroups());
		assertEquals(0, board.getProgress(), 1e-9);
		Piece p0 = ps[0], p1 = ps[1], p2 = ps[2], p3 = ps[3];
		p3.setPosX(100);
		p3.setPosY(100);
		centre.setPosX(100 + tile + 3);
		centre.setPosY(102);
		centre.snapTo(p3);
		assertEquals(100 + tile, centre.getPosX());
		assertEquals(100, centre.getPosY());
		assertEquals(8, board.countGroups());
		assertEquals(1 / 8.0, board.getProgress(), 1e-9);

		// a group moves as one onto the piece it snaps to, and two groups become one
		p0.setPosX(30);
		p0.setPosY(20);
		p3.snapTo(p0);
		p2.setPosX(250);
		p2.setPosY(300);
		p1.snapTo(p2);
		centre.snapTo(p1);
		assertEquals(5, board.countGroups());
		assertEquals(0.5, board.getProgress(), 1e-9);
		for (int i : new int[]{1, 2, 3, 4}) {
			Piece p = ps[i];
			assertSame(p0.getGroup(), p.getGroup());
			assertEquals(p0.getPosX() + i % 3 * tile, p.getPosX());
			assertEquals(p0.getPosY() + i / 3 * tile, p.getPosY());
		}
	}

	@Test
	public void aSavedBoardLoadsWithItsGroupsAndTime() {
		for (int i = 0; i < 9; i++) {
			board.pieces.get(i).setPosX(10 * i);
			board.pieces.get(i).setPosY(20 * i);
		}
		board.pieces.get(1).snapTo(board.pieces.get(0));
		// past an hour the clock reads "1:02:03"
		PlayPuzzleActivity.chronometer = new Chronometer(context);
		PlayPuzzleActivity.chronometer.setBase(SystemClock.elapsedRealtime() - 3723000);
		UIApplication.intBuffer[0] = 12;
		String path = AppUtils.buildFilesPath(context, "7", 3);
		board.save(context, path, true);
		assertEquals(10, new File(path).list().length);
		PuzzleRecord record = new PuzzleRecord(0, NAME, "", "", GameMode.JIGSAW);
		assertEquals(6, record.moves[0]);
		assertEquals(3723000, record.times[0]);
		assertEquals(6, new LevelProgress(0, NAME, "", "").rows);

		UIApplication.timestamps[0] = 0;
		UIApplication.intBuffer[0] = 0;
		PuzzleBoard loaded = new PuzzleBoard(context, path);
		assertEquals(3723000, UIApplication.timestamps[0]);
		assertEquals(12, UIApplication.intBuffer[0]);
		assertEquals(8, loaded.countGroups());
		for (int i = 0; i < 9; i++) {
			Piece p = loaded.pieces.get(i);
			assertEquals(board.pieces.get(i).toString(), p.toString());
			assertEquals(board.pieces.get(i).getTolerance(), p.getTolerance());
			assertTrue(board.pieces.get(i).getImage().sameAs(p.getImage()));
			assertSame(i % 3 > 0 ? loaded.pieces.get(i - 1) : null, p.getLeft());
			assertSame(i >= 3 ? loaded.pieces.get(i - 3) : null, p.getAbove());
		}
		assertSame(loaded.pieces.get(0).getGroup(), loaded.pieces.get(1).getGroup());
	}

	@Test
	public void progressIsStoredPerModeAndSlotKeepingTheBestTime() {
		PuzzleRecord record = new PuzzleRecord(3, "animals_02.jpg", "icon", "image", GameMode.JIGSAW);
		record.updateProgress(2, 6, 5000, GameMode.JIGSAW);
		record.updateProgress(2, 7, 40000, GameMode.JIGSAW);
		record.updateProgress(2, 7, 50000, GameMode.JIGSAW);
		PuzzleRecord read = new PuzzleRecord(3, "animals_02.jpg", "icon", "image", GameMode.JIGSAW);
		assertEquals(2, read.slot);
		assertEquals(7, read.moves[2]);
		assertEquals(50000, read.times[2]);
		assertEquals(40000, read.bestTimes[2]);
		assertEquals(4, read.moves[0]);
		assertEquals(Long.MAX_VALUE, read.bestTimes[0]);
		read.updateProgress(2, 7, 30000, GameMode.JIGSAW);
		assertEquals(30000, new PuzzleRecord(3, "animals_02.jpg", "icon", "image", GameMode.JIGSAW).bestTimes[2]);
		assertEquals(4, new PuzzleRecord(3, "animals_02.jpg", "icon", "image", GameMode.SLIDE).moves[2]);

		LevelProgress item = new LevelProgress(3, "animals_02.jpg", "icon", "image");
		assertEquals(4, item.rows);
		UIApplication.selectedPuzzleItem = item;
		item.save(4, 2, 7);
		assertEquals(7, item.rows);
		LevelProgress stored = new LevelProgress(3, "animals_02.jpg", "icon", "image");
		assertEquals(4, stored.columns);
		assertEquals(2, stored.score);
		assertEquals(7, stored.rows);
	}
}
