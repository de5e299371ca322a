/*
 * Tests slide-puzzle play in two ways. First through PlaySlideActivity, started with the extras
 * from play and driven by start, ready and frames, which advance the main looper's clock and draw
 * the board by hand. Then through a SlidePuzzleView built alone by board and view, which restore a
 * layout saved under the key t_3. drag turns a cell and an offset in cells into a down, move and
 * up touch at the board's pixels, and tile, tileAt and layout read tiles back by home cell. setUp
 * resets the static game state each test shares and stores a 90 px blue picture, so the 3x3 board
 * uses 30 px cells.
 */
package com.renrimex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.renrimex.PlaySlideActivity;
import com.renrimex.PuzzleSolvedActivity;
import com.renrimex.TestSupport;
import com.renrimex.UIApplication;
import com.renrimex.customComponents.ActionCallback;
import com.renrimex.customComponents.PausedPuzzleDialog;
import com.renrimex.customComponents.ShopDialog;
import com.renrimex.util.AppUtils;
import com.renrimex.util.SoundManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;

/**
 * Slide: PlaySlideActivity started as LevelSetupActivity's Play starts it (3x3, 90 px
 * picture, so cells are 30 px and the board sits 5 px inside the frame), then SlidePuzzleView's
 * rules on boards laid out through its own saved-positions format.
 */
@RunWith(RobolectricTestRunner.class)
public class SlidePuzzleTest {

	/**
	 * Used to turn cell numbers into touch and rest pixels. Cell 7 is column 1, row 2: it is
	 * touched at (5 + 1.5 × 30, 5 + 2.5 × 30) = (50, 80) and rests at (30, 60).
	 */
	static final int PS = 30, INSET = 5;

	/**
	 * Counts the onPuzzleCompleted calls from the listener that view installs.
	 */
	int solvedCalls;

	@Before
	public void setUp() throws Exception {
		// what PuzzleAdapter, ChoosePuzzleModeActivity and LevelSetupActivity.startPuzzle leave
		UIApplication.puzzleMode = GameMode.SLIDE;
		// Cleared so no saved layout or progress from another test is restored.
		UIApplication.preferences.edit().clear().commit();
		UIApplication.selectedPuzzleItem = new LevelProgress(1, "animals_01.jpg",
				"assets://internal_puzzles/animals_01icon.jpg", "assets://internal_puzzles/animals_01.jpg");
		UIApplication.selectedPuzzle = new PuzzleRecord(1, "animals_01.jpg",
				"assets://internal_puzzles/animals_01icon.jpg", "assets://internal_puzzles/animals_01.jpg", GameMode.SLIDE);
		// Gives the record and the item a progress of 6. solvesABoardFromPlay expects both to read
		// 7 after a solve, and the pause test expects 6 after a pause.
		UIApplication.selectedPuzzle.updateProgress(0, 6, 0L, GameMode.SLIDE);
		UIApplication.selectedPuzzleItem.save(4, 0, 6);
		Bitmap picture = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		UIApplication.cachedBitmap = picture;
		UIApplication.puzzleImageSize = new ImageSize(90, 90);
		// Ten hints are enough for the hint loop in solvesABoardFromPlay, which must end with at
		// least one left.
		UIApplication.hintCount = 10;
		UIApplication.timestamps = new long[2];
		UIApplication.solvedScreenPending = false;
		UIApplication.rewardedVideoShowing = false;
		PlaySlideActivity.gameListener = null;
		PlaySlideActivity.inputLocked = false;
		SlidePuzzleView.animating = false;
		SlidePuzzleView.moved = false;
		SlidePuzzleView.completionListener = null;
		// UIApplication's audio thread makes the pool; LevelSetupActivity loads the game sounds
		final SoundManager sounds = SoundManager.getInstance(RuntimeEnvironment.getApplication());
		// Waiting on click means the pool exists before loadSounds adds the game sounds to it; the
		// wait's result is not checked.
		TestSupport.waitFor(() -> sounds.isLoaded(R.raw.click));
		sounds.loadSounds(R.raw.use_hint, R.raw.no_hints, R.raw.puzzle_connect, R.raw.puzzle_drop,
				R.raw.puzzle_pickup, R.raw.puzzle_solved);
	}

	@Test
	public void solvesABoardFromPlay() throws Exception {
		// Read before the start so that the clock's base can be compared with it once the fade has
		// ended.
		long started = SystemClock.elapsedRealtime();
		PlaySlideActivity activity = start(100).get();
		SlidePuzzleView board = activity.puzzleView;

		// shuffled: the blank bottom-right, the 8 tiles on distinct other cells
		HashSet<Integer> cells = new HashSet<Integer>();
		for (int home = 0; home < 9; home++) {
			Tile t = tile(board, home);
			// A tile rests at its cell's pixels: cell 5 is at (60, 30).
			assertEquals(t.currentCell % 3 * PS, t.posX);
			assertEquals(t.currentCell / 3 * PS, t.posY);
			cells.add(t.currentCell);
		}
		// Nine distinct cells for nine tiles, the blank included, means no two tiles share a cell.
		assertEquals(9, cells.size());
		assertEquals(8, board.blankPiece.currentCell);
		// the clock was started when the loading layer had faded (0.3 s start, 0.5 s fade)
		assertTrue(PlaySlideActivity.gameChronometer.getBase() - started >= 800);

		// the tile left of the blank slides into it, with the move sound
		Tile left = tileAt(board, 7);
		soundPool().clearPlayed();
		// 0.6 of a cell is past half, so the tile moves a whole cell, to x = 60.
		drag(board, 7, 0.6f, 0);
		assertEquals(8, left.currentCell);
		assertEquals(2 * PS, left.posX);
		assertEquals(7, board.blankPiece.currentCell);
		assertTrue(soundPool().wasResourcePlayed(R.raw.puzzle_connect));

		// hints: each swaps a misplaced pair, spends one hint and adds 2 s a row; the last solves
		for (int hints = 10; !activity.isFinishing(); hints--) {
			// At least one hint must remain, so the board is solved within nine hints.
			assertTrue(hints > 1);
			long before = AppUtils.parseDurationMillis(PlaySlideActivity.gameChronometer.getText().toString());
			activity.findViewById(R.id.llHints).performClick();
			assertEquals(hints - 1, UIApplication.hintCount);
			long penalty = AppUtils.parseDurationMillis(PlaySlideActivity.gameChronometer.getText().toString()) - before;
			// Three rows at 2 s each make 6 s; the window allows up to one second more.
			assertTrue(penalty >= 6000 && penalty <= 7000);
			// 2.5 s of frames lets the swap finish. On the last hint it also lets the solved
			// screen start, which ends the loop.
			frames(activity, 2500);
		}
		assertTrue(board.isSolved());
		Intent solved = shadowOf(activity).getNextStartedActivity();
		assertEquals(PuzzleSolvedActivity.class.getName(), solved.getComponent().getClassName());
		String time = solved.getStringExtra("elapsedChrono");
		// The 6 set in setUp rises to 7 on a solve, and the best time is the time passed to the
		// solved screen.
		assertEquals(7, UIApplication.selectedPuzzle.moves[0]);
		assertEquals(AppUtils.parseDurationMillis(time), UIApplication.selectedPuzzle.bestTimes[0]);
		assertTrue(UIApplication.preferences.getString("SLIDE_animals_01.jpg", "").startsWith("4|0|" + UIApplication.selectedPuzzle.bestTimes[0] + "+"));
		assertEquals(7, UIApplication.selectedPuzzleItem.rows);
		assertEquals(UIApplication.hintCount, UIApplication.preferences.getInt("numOfHints", -1));
	}

	@Test
	public void pauseAndShopSaveTheTilesResumeRestoresThemAndBackClosesOnceReady() throws Exception {
		ActivityController<PlaySlideActivity> first = Robolectric.buildActivity(PlaySlideActivity.class, play(100)).setup();
		// Back before the board is ready is ignored.
		first.get().onBackPressed();
		assertFalse(first.get().isFinishing());
		ready(first.get());
		drag(first.get().puzzleView, 7, 0.6f, 0);
		// A snapshot in the saved format, compared with what pause and the shop store and with
		// what Resume restores.
		String layout = layout(first.get().puzzleView);

		// pause: tiles saved under the puzzle's name_size, progress started, the pause dialog up
		first.get().findViewById(R.id.btnPause).performClick();
		// The key is the puzzle's name, an underscore and the size 3.
		assertEquals(layout, UIApplication.preferences.getString("animals_01.jpg_3", null));
		assertEquals(6, UIApplication.selectedPuzzle.moves[0]);
		assertEquals(6, UIApplication.selectedPuzzleItem.rows);
		assertTrue(ShadowDialog.getLatestDialog() instanceof PausedPuzzleDialog);
		ShadowDialog.getLatestDialog().dismiss();

		// no hints left: the shop opens and the tiles are saved
		UIApplication.preferences.edit().remove("animals_01.jpg_3").commit();
		UIApplication.hintCount = 0;
		first.get().findViewById(R.id.llHints).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShopDialog);
		assertEquals(layout, UIApplication.preferences.getString("animals_01.jpg_3", null));
		ShadowDialog.getLatestDialog().dismiss();
		// Runs 600 ms of looper time, covering whatever the dismissal posted, before back is
		// pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		first.get().onBackPressed();
		// Once the board is ready, back finishes the activity.
		assertTrue(first.get().isFinishing());
		first.pause().stop().destroy();

		// the same position and size in another category saves tiles of its own
		PuzzleRecord animals = UIApplication.selectedPuzzle;
		// Same id 1 and size 3 but a different name: its pause writes nature_01.jpg_3 and leaves
		// animals_01.jpg_3 as it was.
		UIApplication.selectedPuzzle = new PuzzleRecord(1, "nature_01.jpg", "", "", GameMode.SLIDE);
		start(100).get().findViewById(R.id.btnPause).performClick();
		ShadowDialog.getLatestDialog().dismiss();
		// Put back so that the Resume below reads the animals puzzle.
		UIApplication.selectedPuzzle = animals;

		// Resume (101) puts every tile back
		PlaySlideActivity resumed = start(101).get();
		assertEquals(layout, layout(resumed.puzzleView));
		// and they move on from there: the tile on cell 8 goes back to the blank on cell 7
		Tile moved = tileAt(resumed.puzzleView, 8);
		drag(resumed.puzzleView, 8, -0.6f, 0);
		assertEquals(7, moved.currentCell);
		assertEquals(8, resumed.puzzleView.blankPiece.currentCell);
	}

	@Test
	public void aRecycledPictureStartsOnceItIsReloaded() throws Exception {
		// Recycled, cleared from the loader's memory cache, with the loader paused: the activity
		// has no picture to build the board from.
		UIApplication.cachedBitmap.recycle();
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().pause();
		PlaySlideActivity activity = Robolectric.buildActivity(PlaySlideActivity.class, play(100)).setup().get();
		try {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			// Still no board after 600 ms.
			assertNull(activity.puzzleView);
		} finally {
			// Resumed in finally so that a failed assert cannot leave the shared ImageLoader
			// paused for later tests.
			ImageLoader.getInstance().resume();
		}
		// Once the loader runs, the picture is reloaded and the board is built and shown.
		ready(activity);
		assertFalse(activity.puzzleView.isSolved());
	}

	@Test
	public void dragMovesTheBlanksRowOrColumnByWholeCells() {
		// every tile one cell on from home, the blank on cell 0
		SlidePuzzleView board = board(1, 2, 3, 4, 5, 6, 7, 8, 0);

		// tiles 1 and 0 (cells 2 and 1) slide left: not past half a cell they go back
		drag(board, 2, -0.4f, 0);
		assertCells(board, 1, 2, 3, 4, 5, 6, 7, 8, 0);
		// dragged far, the group still moves a single cell
		drag(board, 2, -1.8f, 0);
		assertCells(board, 0, 1, 3, 4, 5, 6, 7, 8, 2);
		// a tile off the blank's row and column does not move
		drag(board, 4, 0, -0.9f);
		assertCells(board, 0, 1, 3, 4, 5, 6, 7, 8, 2);
		// tiles 7 and 4 (cells 8 and 5) slide up
		drag(board, 8, 0, -0.6f);
		assertCells(board, 0, 1, 3, 4, 2, 6, 7, 5, 8);
		// tiles 5 and 6 (cells 6 and 7) slide right
		drag(board, 6, 0.6f, 0);
		assertCells(board, 0, 1, 3, 4, 2, 7, 8, 5, 6);
		// tiles 0 and 2 (cells 0 and 3) slide down
		drag(board, 0, 0, 0.6f);
		assertCells(board, 3, 1, 6, 4, 2, 7, 8, 5, 0);
		// No move completed the board, so the listener was never called.
		assertEquals(0, solvedCalls);
	}

	@Test
	public void solvedOnlyWhenEveryTileIsHome() {
		// Only tile 7 and the blank are swapped.
		SlidePuzzleView board = board(0, 1, 2, 3, 4, 5, 6, 8, 7);
		assertFalse(board.isSolved());
		// Tile 7 slides left from cell 8 to cell 7, its home, leaving the blank on cell 8.
		drag(board, 8, -0.6f, 0);
		// Completion is reported exactly once.
		assertEquals(1, solvedCalls);
		assertTrue(board.isSolved());
	}

	@Test
	public void everyNewBoardCanBeSolvedBySliding() {
		// the blank at home and an even count of tile pairs out of order
		for (int game = 0; game < 40; game++) {
			SlidePuzzleView board = view(100);
			int inversions = 0;
			// Tiles 0 to 7 are compared by cell, and a pair counts when the lower-numbered tile
			// sits on a later cell. On a board three wide with the blank on the last cell, an even
			// count means the board can be solved; one swapped pair alone would give 1.
			for (int a = 0; a < 8; a++)
				for (int b = a + 1; b < 8; b++)
					if (tile(board, a).currentCell > tile(board, b).currentCell) inversions++;
			assertEquals(8, board.blankPiece.currentCell);
			assertEquals("game " + game, 0, inversions % 2);
		}
	}

	@Test
	public void hintPairIsTheFirstMisplacedTileAndTheOneOnItsHome() {
		// tiles 0 and 1 home; tile 2 on cell 7, tile 4 on cell 2, the blank on cell 4
		SlidePuzzleView board = board(0, 1, 7, 3, 2, 5, 6, 8, 4);
		// Tile 2 is the first tile not on its home, cell 2, and tile 4 is on that cell, so those
		// two form the pair.
		Tile[] pair = board.getPiecesForSwap();
		assertEquals(2, pair[0].homeCell);
		assertEquals(4, pair[1].homeCell);
		board.applySwap(pair[0], pair[1]);
		// Tile 2 is now home, and tile 4 has taken cell 7.
		assertIndices(board, 0, 1, 2, 3, 7, 5, 6, 8, 4);

		// the blank on the first misplaced tile's home is the other half of the pair
		pair = board.getPiecesForSwap();
		assertEquals(4, pair[0].homeCell);
		assertEquals(8, pair[1].homeCell);

		// a solved board has no pair
		pair = board(0, 1, 2, 3, 4, 5, 6, 7, 8).getPiecesForSwap();
		// A solved board still returns two tiles, both with home -1, not null.
		assertEquals(-1, pair[0].homeCell);
		assertEquals(-1, pair[1].homeCell);
	}

	/** Starts PlaySlideActivity with LevelSetupActivity's extras and waits for the board. */
	ActivityController<PlaySlideActivity> start(int gameMode) throws Exception {
		ActivityController<PlaySlideActivity> controller = Robolectric.buildActivity(PlaySlideActivity.class, play(gameMode)).setup();
		ready(controller.get());
		return controller;
	}

	Intent play(int gameMode) {
		// puzzleID is passed as a String. 100 starts a new game and 101 resumes the saved tiles.
		return new Intent(RuntimeEnvironment.getApplication(), PlaySlideActivity.class)
				.putExtra("puzzleDimension", 3).putExtra("puzzleID", "1").putExtra("puzzleGameMode", gameMode);
	}

	/** onBoardReady's fade ends: the loading layer is gone and the clock runs. */
	void ready(PlaySlideActivity activity) throws Exception {
		View loading = activity.findViewById(R.id.rlLoading);
		// onBoardReady starts the fade 100 ms later; the picture may still be loading in the background
		for (int i = 0; i < 400 && loading.getVisibility() != View.GONE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(View.GONE, loading.getVisibility());
		// Fully faded, not just hidden.
		assertEquals(0f, loading.getAlpha(), 0f);
		// One frame draws the board once before the test touches it.
		frames(activity, 16);
	}

	/** Runs the clock in 16 ms frames, drawing the board as the screen would (Robolectric doesn't). */
	void frames(PlaySlideActivity activity, int millis) {
		View holder = activity.findViewById(R.id.rlPuzzleViewHolder);
		// One off-screen canvas serves all the frames. The holder must already be laid out at a
		// non-zero size, or createBitmap fails.
		Canvas canvas = new Canvas(Bitmap.createBitmap(holder.getWidth(), holder.getHeight(), Bitmap.Config.ARGB_8888));
		// Stops early once the activity is finishing, as it does after a solve.
		for (int t = 0; t < millis && !activity.isFinishing(); t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			holder.draw(canvas);
		}
	}

	/** A board restored (101) from a saved layout: cells[home] is the cell the tile is on. */
	SlidePuzzleView board(int... cells) {
		StringBuilder saved = new StringBuilder();
		for (int cell : cells) {
			// Each entry is cell+x+y|, where x and y are the cell's rest pixels: cell 7 gives
			// 7+30+60|.
			saved.append(cell + "+" + cell % 3 * PS + "+" + cell / 3 * PS + "|");
		}
		// The key t_3 matches the name t and size 3 that view passes, so view(101) restores this
		// layout.
		UIApplication.preferences.edit().putString("t_3", saved.toString()).commit();
		return view(101);
	}

	SlidePuzzleView view(int gameMode) {
		// Replaced for each board, so solvedCalls counts only completions of the board built here.
		SlidePuzzleView.completionListener = new ActionCallback() {
			public void onSelect(int dimension) {}
			public void onBoardReady() {}
			public void onPuzzleCompleted() {
				solvedCalls++;
			}
		};
		SlidePuzzleView view = new SlidePuzzleView(RuntimeEnvironment.getApplication(), gameMode, "t", 3,
				UIApplication.cachedBitmap.copy(Bitmap.Config.ARGB_8888, true));
		view.initPieces();
		// 100 px fits the 90 px board plus the 5 px inset on each side.
		view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		return view;
	}

	/** Touches the middle of a cell, moves by the given cells and lifts. */
	static void drag(SlidePuzzleView board, int cell, float dx, float dy) {
		// The centre of the cell on the board: cell 2 is at (80, 20).
		float x = INSET + (cell % 3 + 0.5f) * PS, y = INSET + (cell / 3 + 0.5f) * PS;
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Move and up share the end point, so the drop is judged at dx, dy cells from the touch.
		board.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx * PS, y + dy * PS, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx * PS, y + dy * PS, 0));
	}

	static void assertIndices(SlidePuzzleView board, int... cells) {
		for (int home = 0; home < 9; home++) {
			assertEquals("tile " + home, cells[home], tile(board, home).currentCell);
		}
	}

	/** Each tile's cell, and its resting pixels on that cell. */
	static void assertCells(SlidePuzzleView board, int... cells) {
		assertIndices(board, cells);
		for (int home = 0; home < 9; home++) {
			Tile t = tile(board, home);
			assertEquals(cells[home] % 3 * PS, t.posX);
			assertEquals(cells[home] / 3 * PS, t.posY);
		}
	}

	static String layout(SlidePuzzleView board) {
		StringBuilder s = new StringBuilder();
		for (int home = 0; home < 9; home++) {
			Tile t = tile(board, home);
			// The same format that board writes, so a layout can be compared with the saved
			// preference string.
			s.append(t.currentCell + "+" + t.posX + "+" + t.posY + "|");
		}
		return s.toString();
	}

	static Tile tile(SlidePuzzleView board, int home) {
		// The grid is indexed by home cell, row home / 3 and column home % 3, not by where the
		// tile now is.
		return board.grid.get(home / 3).get(home % 3);
	}

	static Tile tileAt(SlidePuzzleView board, int cell) {
		for (int home = 0; home < 9; home++) {
			if (tile(board, home).currentCell == cell) return tile(board, home);
		}
		// No tile is on that cell.
		return null;
	}

	static org.robolectric.shadows.ShadowSoundPool soundPool() throws Exception {
		// The private pool is read by reflection so that the shadow can tell which sounds were
		// played.
		Field pool = SoundManager.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(SoundManager.getInstance(RuntimeEnvironment.getApplication())));
	}
}
