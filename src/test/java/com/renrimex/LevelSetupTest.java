/*
 * Drives the mode chooser and the level setup screen, with a local GameServer started before each
 * test and stopped after it. setUp clears the chosen puzzle and the cached picture and empties the
 * image loader's memory cache, leaving only the list item that a tap would have set. The setup
 * helper sets the mode and, when given a picture, a fresh record; it then opens the screen and
 * waits until either the preview is drawn or an error dialog shows. shown reads the size label,
 * the time and the status icon into one string, and assertGame checks and takes the next started
 * game intent.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.gameserver.GameServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrimex.model.GameMode;
import com.renrimex.model.LevelProgress;
import com.renrimex.model.PuzzleRecord;
import com.renrimex.util.ObjectSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Choosing jigsaw or slide for a puzzle tapped in the list, and its level setup.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelSetupTest {

	/**
	 * Both are bundled asset URIs, loaded through the image loader's assets scheme.
	 */
	static final String ICON = "assets://internal_puzzles/animals_01icon.jpg", IMAGE = "assets://internal_puzzles/animals_01.jpg";

	GameServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		UIApplication.selectedPuzzle = null;
		UIApplication.cachedBitmap = null;
		// as PuzzleAdapter leaves it for a tapped puzzle
		UIApplication.selectedPuzzleItem = new LevelProgress(0, "animals_01.jpg", ICON, IMAGE);
		// Emptying the memory cache makes each test decode its pictures again.
		ImageLoader.getInstance().clearMemoryCache();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void modeChoiceCutsTheIconAndSavesThePuzzle() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChoosePuzzleModeActivity.class)
				.putExtra("puzzleName", "animals_01.jpg").putExtra("puzzleID", "0")
				.putExtra("puzzleIcon", ICON).putExtra("puzzleImage", IMAGE);
		ChoosePuzzleModeActivity choose = Robolectric.buildActivity(ChoosePuzzleModeActivity.class, intent).setup().get();
		// Each mode button must show the icon cut by that mode's own mask.
		assertCutBy(choose, R.id.imgJigsawMask, R.drawable.puzzle_icon_mask);
		assertCutBy(choose, R.id.imgSlideMask, R.drawable.slide_icon_mask);

		choose.findViewById(R.id.btnSlide).performClick();
		// Choosing slide sets the global mode before the setup screen starts.
		assertEquals(GameMode.SLIDE, UIApplication.puzzleMode);
		Intent toSetup = shadowOf(choose).getNextStartedActivity();
		assertEquals(LevelSetupActivity.class.getName(), toSetup.getComponent().getClassName());
		assertEquals("0", toSetup.getStringExtra("puzzleID"));
		// The chosen record is also serialized into prefs, and both copies must carry the intent's
		// paths.
		PuzzleRecord saved = (PuzzleRecord) ObjectSerializer.deserialize(UIApplication.preferences.getString("currentSelectedPuzzleItem", null));
		for (PuzzleRecord record : new PuzzleRecord[] { UIApplication.selectedPuzzle, saved }) {
			assertEquals("animals_01.jpg", record.name);
			assertEquals(ICON, record.imagePath);
			assertEquals(IMAGE, record.thumbPath);
		}

		// an icon already of the cut's size is cut for both modes too
		Bitmap cut = ((BitmapDrawable) ((ImageView) choose.findViewById(R.id.imgJigsawMask)).getDrawable()).getBitmap();
		File icon = new File(choose.getCacheDir(), "icon.png");
		FileOutputStream out = new FileOutputStream(icon);
		// RGB_565 has no alpha, so any transparency in the shown icon can come only from the mask.
		Bitmap.createBitmap(cut.getWidth(), cut.getHeight(), Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		choose = Robolectric.buildActivity(ChoosePuzzleModeActivity.class, intent.putExtra("puzzleIcon", "file://" + icon)).setup().get();
		assertCutBy(choose, R.id.imgJigsawMask, R.drawable.puzzle_icon_mask);
		assertCutBy(choose, R.id.imgSlideMask, R.drawable.slide_icon_mask);
	}

	@Test
	public void levelSetupShowsThePictureAndStartsAGame() throws Exception {
		LevelSetupActivity setup = setup(GameMode.JIGSAW, IMAGE);
		// the 600 px picture, scaled to the preview square, not the 200 px icon
		assertEquals(setup.puzzleSizePx, UIApplication.cachedBitmap.getWidth());
		assertTrue(TestSupport.waitFor(() -> drawable(setup, R.id.imgPuzzleSchema) != null));
		// With no record for any size, the screen opens on 4 x 4 with zero time, in the play
		// state.
		assertEquals("4 x 4 | 00:00 | play", shown(setup));
		SeekBar slider = (SeekBar) setup.findViewById(R.id.seekBar);
		// Slider positions run from 0 to maxGridSize − 3, one per size starting at 3, so position
		// 2 is 5 x 5.
		assertEquals(AppConstants.maxGridSize - 3, slider.getMax());
		slider.setProgress(2);
		assertEquals("5 x 5 | 00:00 | play", shown(setup));
		// Moving the slider saves the chosen size at once.
		assertEquals(5, UIApplication.preferences.getInt("lastPuzzleDimensionPlayed", 0));

		setup.findViewById(R.id.btnPlay).performClick();
		// Play starts the jigsaw game with start value 100 and size 5.
		assertGame(setup, PlayPuzzleActivity.class, 100, 5);
		// Play writes slot 2 (size 5 minus 3) of the record and the puzzle's own pref string.
		assertEquals(6, UIApplication.selectedPuzzle.moves[2]);
		assertEquals("4|2|6", UIApplication.preferences.getString("animals_01.jpg", null));

		setup.findViewById(R.id.btnLeaderboard).performClick();
		// The leaderboard is started only after 200 ms of main-looper time has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(LeaderboardActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		setup.onBackPressed();
		assertTrue(setup.isFinishing());
	}

	@Test
	public void slideSchemasAreMadeOnceAndReused() throws Exception {
		LevelSetupActivity setup = setup(GameMode.SLIDE, IMAGE);
		File schemas = new File(setup.getFilesDir(), "slide_schemas");
		// One slide setup leaves a schema file for every size from 3 to maxGridSize.
		for (int n = 3; n <= AppConstants.maxGridSize; n++)
			assertNotNull(BitmapFactory.decodeFile(schemas + "/schema_" + n + ".png"));
		// made once: a later screen shows the saved file, not a new drawing
		Bitmap mark = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(new File(schemas, "schema_5.png"));
		mark.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		setup = setup(GameMode.SLIDE, IMAGE);
		((SeekBar) setup.findViewById(R.id.seekBar)).setProgress(2);
		// The 5 x 5 preview matches the marker, so the saved file was read instead of redrawn.
		assertTrue(((BitmapDrawable) drawable(setup, R.id.imgPuzzleSchema)).getBitmap().sameAs(mark));
		setup.findViewById(R.id.btnPlay).performClick();
		assertGame(setup, PlaySlideActivity.class, 100, 5);
	}

	@Test
	public void statusAndTimeFollowTheRecordOfEachSize() throws Exception {
		PuzzleRecord record = new PuzzleRecord(0, "animals_01.jpg", ICON, IMAGE, GameMode.JIGSAW);
		// Of the two updates for slot 0, the shorter 65000 ms is kept as the best time. The update
		// for slot 1 makes 4x4 the last size played.
		record.updateProgress(0, 7, 65000, GameMode.JIGSAW); // 3x3 solved in 1:05
		record.updateProgress(0, 7, 90000, GameMode.JIGSAW); // then in 1:30: the best stays
		record.updateProgress(1, 6, 42000, GameMode.JIGSAW); // 4x4 paused at 0:42, the last one played
		UIApplication.preferences.edit().putString("currentSelectedPuzzleItem", ObjectSerializer.serialize(record)).commit();
		// a recreated process: the puzzle comes back from prefs
		LevelSetupActivity setup = setup(GameMode.JIGSAW, null);
		// The screen opens on the last size played, showing its paused time.
		assertEquals("4 x 4 | 00:42 | resume", shown(setup));
		SeekBar slider = (SeekBar) setup.findViewById(R.id.seekBar);
		slider.setProgress(0);
		assertEquals("3 x 3 | 01:05 | solved", shown(setup));
		slider.setProgress(2);
		// A size with no update shows zero time and the play state.
		assertEquals("5 x 5 | 00:00 | play", shown(setup));
		slider.setProgress(1);
		// Position 1 is the paused 4 x 4 game, so resume sends 101.
		setup.findViewById(R.id.btnResume).performClick();
		assertGame(setup, PlayPuzzleActivity.class, 101, 4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// Restart on the same paused size sends 100, as play does.
		setup.findViewById(R.id.btnRestart).performClick();
		assertGame(setup, PlayPuzzleActivity.class, 100, 4);
	}

	@Test
	public void pictureNotLoadableOffersRetryOrCancel() throws Exception {
		// Binding port 0 picks a free port, and closing it leaves nothing listening there, so the
		// first load fails.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		LevelSetupActivity setup = setup(GameMode.JIGSAW, "http://127.0.0.1:" + port + "/pictures/animals_1.jpg");
		// The failed load shows an alert with retry and cancel buttons.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// A server started on that same port lets the retry succeed.
		GameServer again = GameServer.start(port);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.waitFor(() -> UIApplication.cachedBitmap != null));
		again.stop();

		// Clearing the cached bitmap stops the next wait from passing on the first picture.
		UIApplication.cachedBitmap = null;
		// A different path is used and no server is running, so this load fails too, and cancel
		// closes the screen.
		setup = setup(GameMode.JIGSAW, "http://127.0.0.1:" + port + "/pictures/animals_2.jpg");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(TestSupport.waitFor(setup::isFinishing));
	}

	/** Level setup as the mode chooser leaves it; a null picture leaves the puzzle to prefs. */
	LevelSetupActivity setup(GameMode mode, String picture) throws Exception {
		UIApplication.puzzleMode = mode;
		if (picture != null)
			UIApplication.selectedPuzzle = new PuzzleRecord(0, "animals_01.jpg", ICON, picture, mode);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LevelSetupActivity.class).putExtra("puzzleID", "0");
		LevelSetupActivity setup = Robolectric.buildActivity(LevelSetupActivity.class, intent).setup().get();
		// The wait's result is ignored, because the callers check for the preview or the dialog
		// themselves.
		TestSupport.waitFor(() -> drawable(setup, R.id.imgPuzzlePreview) != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return setup;
	}

	static Object drawable(LevelSetupActivity setup, int id) {
		return ((ImageView) setup.findViewById(id)).getDrawable();
	}

	static String shown(LevelSetupActivity setup) {
		// getCreatedFromResId gives the drawable resource the status icon was made from.
		int status = shadowOf(((ImageView) setup.findViewById(R.id.imgPuzzleStatus)).getDrawable()).getCreatedFromResId();
		boolean resume = setup.findViewById(R.id.llResumeRestart).getVisibility() == View.VISIBLE;
		// The resume/restart panel and the play button are never shown together.
		assertEquals(resume, setup.findViewById(R.id.rlPlay).getVisibility() != View.VISIBLE);
		// The status reads "solved" for the solved icon, "resume" for the pause icon with the
		// resume panel showing, "play" for the play icon, and "?" for anything else.
		return ((TextView) setup.findViewById(R.id.txtLastPlayedDimension)).getText() + " | "
				+ ((TextView) setup.findViewById(R.id.txtBestTime)).getText() + " | "
				+ (status == R.drawable.puzzle_solved ? "solved" : status == R.drawable.pause_btn && resume ? "resume"
						: status == R.drawable.puzzle_play ? "play" : "?");
	}

	static void assertGame(LevelSetupActivity setup, Class<?> game, int start, int size) {
		// Each call takes the next started intent, so calls must follow the order in which games
		// were started.
		Intent intent = shadowOf(setup).getNextStartedActivity();
		assertEquals(game.getName(), intent.getComponent().getClassName());
		assertEquals(start, intent.getIntExtra("puzzleGameMode", 0));
		assertEquals(size, intent.getIntExtra("puzzleDimension", 0));
		assertEquals("0", intent.getStringExtra("puzzleID"));
	}

	static void assertCutBy(ChoosePuzzleModeActivity choose, int view, int mask) throws Exception {
		ImageView button = (ImageView) choose.findViewById(view);
		assertTrue(TestSupport.waitFor(() -> button.getDrawable() != null));
		Bitmap icon = ((BitmapDrawable) button.getDrawable()).getBitmap();
		// The mask is scaled to the icon's size without filtering, and only the alpha channels are
		// compared, so the picture's colours don't matter.
		Bitmap shape = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(choose.getResources(), mask), icon.getWidth(), icon.getHeight(), false);
		assertTrue(icon.extractAlpha().sameAs(shape.extractAlpha()));
	}
}
