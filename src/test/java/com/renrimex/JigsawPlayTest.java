/*
 * Robolectric tests that play a 3x3 jigsaw in PlayPuzzleActivity with real touch events and
 * clicks. Before each test the static state is rebuilt: mode, selected puzzle and progress, a 150
 * px generated picture and one hint. One test plays through to the solved screen. The other checks
 * that a saved board survives a recreate and a resume, and that a restart replaces it.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.renrimex.customComponents.PausedPuzzleDialog;
import com.renrimex.customComponents.PuzzleBoardView;
import com.renrimex.customComponents.ShopDialog;
import com.renrimex.model.GameMode;
import com.renrimex.model.LevelProgress;
import com.renrimex.model.Piece;
import com.renrimex.model.PuzzleRecord;
import com.renrimex.model.PuzzleSlicer;
import com.renrimex.util.AppUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jigsaw play from LevelSetupActivity's Play on a picture at 3x3: PlayPuzzleActivity started with
 * the extras and the static state the setup screen leaves, driven by touches and clicks.
 * Native graphics: real pixels, and windows count as visible, so the clock ticks.
 */
@RunWith(RobolectricTestRunner.class)
public class JigsawPlayTest {

	/**
	 * The puzzle key: it names the save folder through buildFilesPath and the records read back in
	 * the asserts.
	 */
	static final String NAME = "animals_01.jpg";
	/**
	 * Side of the square test picture in px. assertShowsThePicture compares the pieces against it
	 * pixel by pixel.
	 */
	static final int SIZE = 150;

	ActivityController<PlayPuzzleActivity> controller;
	PlayPuzzleActivity activity;

	@Before
	public void levelSetupState() {
		// Everything set here is static, so each test resets it rather than inherit what the
		// previous test left.
		UIApplication.puzzleMode = GameMode.JIGSAW;
		UIApplication.solvedScreenPending = false;
		PlayPuzzleActivity.gameListener = null;
		PuzzleBoardView.selectedPiece = null;
		UIApplication.selectedPuzzle = new PuzzleRecord(0, NAME, "assets://internal_puzzles/animals_01icon.jpg",
				"assets://internal_puzzles/animals_01.jpg", GameMode.JIGSAW);
		UIApplication.selectedPuzzle.slot = 0;
		// These starting values are what the later asserts compare against. The jigsaw record is
		// expected at 6 moves after the pause and 7 after solving, and the slide record of the
		// same picture at 4.
		UIApplication.selectedPuzzle.updateProgress(0, 6, 0L, GameMode.JIGSAW);
		UIApplication.selectedPuzzleItem = new LevelProgress(0, NAME, UIApplication.selectedPuzzle.imagePath,
				UIApplication.selectedPuzzle.thumbPath);
		UIApplication.selectedPuzzleItem.save(4, 0, 6);
		Bitmap picture = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		// Red follows x, green follows y and blue is 255 - x. With x and y below 256, every pixel
		// has its own colour, so a misplaced pixel cannot match by chance.
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				picture.setPixel(x, y, Color.rgb(x, y, 255 - x));
		UIApplication.cachedBitmap = picture;
		UIApplication.hintCount = 1;
	}

	@Test
	public void playsASmallPuzzleToItsEnd() throws Exception {
		play(100);
		PuzzleBoardView view = activity.puzzleView;
		ArrayList<Piece> pieces = PuzzleBoardView.pieceSet.pieces;
		assertEquals(9, pieces.size());

		// the first frame scatters the pieces inside the board
		drawFrame();
		for (Piece p : pieces) {
			assertTrue(p.toString(), p.getPosX() >= 0 && p.getPosX() + p.getTileWidth() <= view.getWidth());
			assertTrue(p.toString(), p.getPosY() >= 0 && p.getPosY() + p.getTileHeight() <= view.getHeight());
		}
		run(3500);
		assertEquals("00:03", activity.timerText.getText().toString());

		// a piece dragged far to the left stops at the bound, and moves on the way back
		Piece top = pieces.get(8);
		int[] at = pointOnTop(top);
		touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
		// Twenty steps of 20 px ask for 400 px to the left, far past minX.
		for (int i = 1; i <= 20; i++)
			touch(MotionEvent.ACTION_MOVE, at[0] - 20 * i, at[1]);
		assertTrue(top.toString(), top.getPosX() <= PuzzleBoardView.minX && top.getPosX() > PuzzleBoardView.minX - 20);
		int stopped = top.getPosX();
		// The finger comes back 60 px from its farthest point and the piece moves exactly 60. The
		// distance held back at the bound is not owed on the way back.
		touch(MotionEvent.ACTION_MOVE, at[0] - 400 + 60, at[1]);
		assertEquals(stopped + 60, top.getPosX());
		touch(MotionEvent.ACTION_UP, at[0] - 340, at[1]);

		// Each join removes one group, going from 9 down to 3. That leaves two joins: one for the
		// hint and one to solve.
		while (PuzzleBoardView.pieceSet.countGroups() > 3)
			joinByDrag();

		// a hint joins one more piece, costs 2 s per row and spends the hint
		long time = clock();
		activity.findViewById(R.id.llHints).performClick();
		assertEquals(2, PuzzleBoardView.pieceSet.countGroups());
		assertEquals(time + 6000, clock());
		assertEquals(0, UIApplication.hintCount);
		assertEquals(0, UIApplication.preferences.getInt("numOfHints", -1));

		// without hints the shop opens and the board is saved
		run(600);
		activity.findViewById(R.id.llHints).performClick();
		Dialog shop = ShadowDialog.getLatestDialog();
		assertTrue(shop instanceof ShopDialog && shop.isShowing());
		assertEquals(2, savedGroups());
		time = clock();
		// While the shop is open, the clock shows no progress over 2 s.
		run(2000);
		assertEquals(time, clock());
		shop.findViewById(R.id.btnClose).performClick();
		// After closing, the running time restarts within 50 ms of the value it stopped at.
		assertEquals(time, elapsed(), 50);

		// pause saves the board and the progress as started; closing the dialog goes on from there
		run(600);
		activity.findViewById(R.id.btnPause).performClick();
		Dialog pause = ShadowDialog.getLatestDialog();
		assertTrue(pause instanceof PausedPuzzleDialog && pause.isShowing());
		time = clock();
		// Built afresh with empty paths, the record is expected to carry what the pause stored.
		PuzzleRecord record = new PuzzleRecord(0, NAME, "", "", GameMode.JIGSAW);
		assertEquals(6, record.moves[0]);
		assertEquals(time, record.times[0]);
		assertEquals(6, new LevelProgress(0, NAME, "", "").rows);
		run(2000);
		pause.findViewById(R.id.btnClose).performClick();
		assertEquals(time, elapsed(), 50);
		run(2000);
		assertTrue(clock() > time);

		// the last join solves it
		run(600);
		joinByDrag();
		assertTrue(activity.isDisabled);
		String elapsed = PlayPuzzleActivity.chronometer.getText().toString();
		record = new PuzzleRecord(0, NAME, "", "", GameMode.JIGSAW);
		assertEquals(7, record.moves[0]);
		// The saved time equals the chronometer text parsed to ms, so the record holds whole
		// seconds.
		assertEquals(AppUtils.parseDurationMillis(elapsed), record.times[0]);
		assertEquals(record.times[0], record.bestTimes[0]);
		assertEquals(7, new LevelProgress(0, NAME, "", "").rows);
		// a record is kept per mode: the slide game of the picture is untouched
		assertEquals(4, new PuzzleRecord(0, NAME, "", "", GameMode.SLIDE).moves[0]);
		assertShowsThePicture(pieces);

		run(2000);
		// After 2 s the solved screen is started with the same elapsed text, and this screen
		// finishes.
		Intent solved = shadowOf(activity).getNextStartedActivity();
		assertEquals(PuzzleSolvedActivity.class.getName(), solved.getComponent().getClassName());
		assertEquals(elapsed, solved.getStringExtra("elapsedChrono"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resumeReloadsTheSavedBoardAndRestartStartsFresh() throws Exception {
		play(100);
		// One join and 2 s of play give a board and a time worth saving.
		drawFrame();
		joinByDrag();
		run(2000);

		// a recreated screen (a configuration change) loads its saved board once
		controller.recreate();
		activity = controller.get();
		assertTrue(runUntil(() -> activity.isTimerRunning));
		assertEquals(8, PuzzleBoardView.pieceSet.countGroups());

		// leaving the screen saves the board
		controller.pause();
		long time = clock();
		assertTrue(time >= 2000);
		ArrayList<Piece> saved = new ArrayList<>(PuzzleBoardView.pieceSet.pieces);
		controller.stop().destroy();

		// the same position and size in another category saves a board of its own
		PuzzleRecord first = UIApplication.selectedPuzzle;
		// Same slot 0 and grid size but a different name, so buildFilesPath gives it another
		// folder and the later resume must still find the first board.
		UIApplication.selectedPuzzle = new PuzzleRecord(0, "nature_01.jpg", "", "", GameMode.JIGSAW);
		play(100);
		controller.pause().stop().destroy();
		UIApplication.selectedPuzzle = first;

		play(101);
		ArrayList<Piece> loaded = PuzzleBoardView.pieceSet.pieces;
		assertEquals(8, PuzzleBoardView.pieceSet.countGroups());
		// Pieces are compared in list order, which is row-major over 3 columns. Piece i has i - 1
		// to its left unless i % 3 is 0, and i - 3 above when i is at least 3.
		for (int i = 0; i < 9; i++) {
			assertEquals(saved.get(i).toString(), loaded.get(i).toString());
			for (int j = 0; j < 9; j++)
				assertEquals(saved.get(i).getGroup() == saved.get(j).getGroup(), loaded.get(i).getGroup() == loaded.get(j).getGroup());
			assertTrue(saved.get(i).getImage().sameAs(loaded.get(i).getImage()));
			assertEquals(saved.get(i).getTolerance(), loaded.get(i).getTolerance());
			assertSame(i % 3 > 0 ? loaded.get(i - 1) : null, loaded.get(i).getLeft());
			assertSame(i >= 3 ? loaded.get(i - 3) : null, loaded.get(i).getAbove());
		}
		assertEquals(time, elapsed(), 200);
		controller.pause().stop().destroy();

		// restart cuts a new board, and a resume after it shows the new pieces
		play(100);
		assertEquals(9, PuzzleBoardView.pieceSet.countGroups());
		assertEquals(0, elapsed(), 200);
		saved = new ArrayList<>(PuzzleBoardView.pieceSet.pieces);
		controller.pause().stop().destroy();
		// Resuming now shows the new images, so the restart replaced the saved board.
		play(101);
		for (int i = 0; i < 9; i++)
			assertTrue(saved.get(i).getImage().sameAs(PuzzleBoardView.pieceSet.pieces.get(i).getImage()));
	}

	/** Starts the screen as LevelSetupActivity's Play (100) or Resume (101) does, up to the running clock. */
	void play(int gameMode) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayPuzzleActivity.class)
				.putExtra("puzzleDimension", 3).putExtra("puzzleID", "0").putExtra("puzzleGameMode", gameMode);
		controller = Robolectric.buildActivity(PlayPuzzleActivity.class, intent).setup();
		activity = controller.get();
		assertTrue(runUntil(() -> activity.isTimerRunning));
	}

	/** Runs the screen in 100 ms steps until done. */
	static boolean runUntil(BooleanSupplier done) {
		// At most 400 steps, or 40 s of looper time. The final check is returned so that callers
		// can assert it.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
			run(100);
		return done.getAsBoolean();
	}

	static void run(long millis) {
		// Advances the main looper's clock and runs whatever falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	long clock() {
		return AppUtils.parseDurationMillis(activity.timerText.getText().toString());
	}

	/** Time on the running clock. */
	static long elapsed() {
		return SystemClock.elapsedRealtime() - PlayPuzzleActivity.chronometer.getBase();
	}

	/** Draws the board once, as the screen's first frame does. */
	void drawFrame() {
		View view = activity.puzzleView;
		// The drawing goes to a throwaway bitmap; only what draw does to the board matters.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	void touch(int action, int x, int y) {
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.puzzleView.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A point of the view where the piece is drawn on top of the others, or null. */
	int[] pointOnTop(Piece piece) {
		ArrayList<Piece> pieces = PuzzleBoardView.pieceSet.pieces;
		// Scans a 4 px grid inside the piece's tile, 4 px in from each side, and skips points that
		// fall off the view.
		for (int y = piece.getPosY() + 4; y < piece.getPosY() + piece.getTileHeight() - 4; y += 4)
			for (int x = piece.getPosX() + 4; x < piece.getPosX() + piece.getTileWidth() - 4; x += 4) {
				if (x < 0 || y < 0 || x >= activity.puzzleView.getWidth() || y >= activity.puzzleView.getHeight())
					continue;
				// The list is searched from the end, treating later pieces as drawn above earlier
				// ones. The first piece hit decides the point.
				for (int i = pieces.size() - 1; i >= 0; i--)
					if (pieces.get(i).containsPoint(x, y)) {
						if (pieces.get(i) == piece)
							return new int[]{x, y};
						break;
					}
			}
		return null;
	}

	/**
	 * Drags a group so that one of its pieces drops 3 px short of its place beside a neighbour
	 * from another group, and checks that the two groups join.
	 */
	void joinByDrag() {
		int tile = PuzzleSlicer.tileSize;
		int[][] place = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		for (Piece s : new ArrayList<>(PuzzleBoardView.pieceSet.pieces)) {
			int[] at = pointOnTop(s);
			if (at == null)
				continue;
			for (Piece p : s.getGroup().pieces) {
				Piece[] near = {p.getLeft(), p.getRight(), p.getAbove(), p.getBelow()};
				for (int k = 0; k < 4; k++) {
					Piece n = near[k];
					if (n == null || n.getGroup() == p.getGroup())
						continue;
					// The target puts p 3 px past its exact place along the join and 2 px off
					// across it. With a tile of 50, take n at (100, 40) as p's left neighbour (k =
					// 0) and p at (10, 200). Then dx = 100 + 53 - 10 = 143 and dy = 40 + 2 - 200 =
					// -158.
					int dx = n.getPosX() + place[k][0] * (tile + 3) + place[k][1] * 2 - p.getPosX();
					int dy = n.getPosY() + place[k][1] * (tile + 3) + place[k][0] * 2 - p.getPosY();
					// A drag is tried only if the grabbed piece starts or ends strictly inside the
					// bounds. Otherwise the next neighbour or piece is tried.
					if (inBounds(s.getPosX(), s.getPosY()) || inBounds(s.getPosX() + dx, s.getPosY() + dy)) {
						int groups = PuzzleBoardView.pieceSet.countGroups();
						touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
						touch(MotionEvent.ACTION_MOVE, at[0] + dx, at[1] + dy);
						touch(MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy);
						assertEquals(groups - 1, PuzzleBoardView.pieceSet.countGroups());
						return;
					}
				}
			}
		}
		fail("no piece to drag");
	}

	/** Strictly inside the bounds, where a drag is not held back. */
	static boolean inBounds(int x, int y) {
		return x > PuzzleBoardView.minX && x < PuzzleBoardView.maxX && y > PuzzleBoardView.minY && y < PuzzleBoardView.maxY;
	}

	/** Number of groups in the saved puzzle_data.txt. */
	int savedGroups() throws Exception {
		File data = new File(AppUtils.buildFilesPath(activity, NAME, 3) + "puzzle_data.txt");
		JSONArray saved = new JSONArray(new String(java.nio.file.Files.readAllBytes(data.toPath())));
		HashSet<Integer> groups = new HashSet<>();
		// The first four entries are skipped. Each later entry is read for its group in "g".
		for (int i = 4; i < saved.length(); i++)
			groups.add(saved.getJSONObject(i).getInt("g"));
		return groups.size();
	}

	/**
	 * The joined pieces cover every pixel of the picture exactly once, each with its colour:
	 * neighbours' knobs and holes fit and the pieces line up tile by tile.
	 */
	static void assertShowsThePicture(ArrayList<Piece> pieces) {
		// The lowest id is taken as the piece holding the picture's top-left corner.
		Piece first = pieces.get(0);
		for (Piece p : pieces)
			if (p.getId() < first.getId())
				first = p;
		// The tile image includes padding on both sides. Adding the padding to the first piece's
		// position gives the board point of picture pixel (0, 0).
		int pad = (first.getTileWidth() - PuzzleSlicer.tileSize) / 2;
		int ox = first.getPosX() + pad, oy = first.getPosY() + pad, wrong = 0;
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++) {
				int cover = 0;
				for (Piece p : pieces) {
					int px = ox + x - p.getPosX(), py = oy + y - p.getPosY();
					if (px < 0 || py < 0 || px >= p.getTileWidth() || py >= p.getTileHeight())
						continue;
					int c = p.getImage().getPixel(px, py);
					// Alpha above 127 counts as cover. Softer anti-aliased edge pixels neither
					// cover nor have their colour checked. Only fully opaque pixels must match the
					// picture exactly.
					if (Color.alpha(c) > 127)
						cover++;
					if (Color.alpha(c) == 255 && c != UIApplication.cachedBitmap.getPixel(x, y))
						wrong++;
				}
				if (cover != 1)
					wrong++;
			}
		assertEquals(0, wrong);
	}
}
