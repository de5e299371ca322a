/*
 * Drives the leaderboard screen through the activity controller. A real client is used for
 * registration, submit and the ranked list; then a recording client is swapped in, so the test can
 * call the screen's callbacks directly and check which requests the screen made. Each test starts
 * from the bundled jigsaw puzzle at 3x3, with the client's static board and name maps emptied
 * through reflection. openRecorded mutes the original client's listener before the recording
 * client replaces it, so only the test's own calls reach the screen's callbacks.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.leaderboard.LeaderboardClient;
import com.leaderboard.model.LeaderboardEntry;
import com.renrimex.customComponents.ChangeNameDialog;
import com.renrimex.model.GameMode;
import com.renrimex.parsing.SettingsParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * The leaderboard as the solved screen or level setup opens it: register a name, submit the best
 * time, the ranked list, rename; then the screen's own rules with a client that only records.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

	// Records the calls and answers none
	static class RecordingClient extends LeaderboardClient {
		/**
		 * Each call is kept as one space-separated string. The list's toString form "[a, b]" is
		 * what the tests compare.
		 */
		ArrayList<String> calls = new ArrayList<String>();

		RecordingClient(Context context) {
			super(context);
		}

		/**
		 * This client only records. It calls no listener, so the screen hears a result only when
		 * the test calls onScoreSubmitted or onScoresLoaded itself.
		 */
		@Override
		public void submitScore(String leaderboardId, String score, boolean flag, String identityId) {
			calls.add("submit " + leaderboardId + " " + score + " " + identityId);
		}

		@Override
		public void loadScores(String leaderboardId, String timeScope, String identityId) {
			calls.add("load " + leaderboardId + " " + timeScope + " " + identityId);
		}
	}

	@Before
	public void selectPuzzle() throws Exception {
		TestSupport.selectBundledPuzzle(GameMode.JIGSAW);
		UIApplication.puzzleDimension = 3;
		// The stand-in's boards live as long as the process
		for (String name : new String[] { "boards", "names" }) {
			// getDeclaredField throws NoSuchFieldException if a field is renamed, so these names
			// must match LeaderboardClient's static maps.
			Field field = LeaderboardClient.class.getDeclaredField(name);
			field.setAccessible(true);
			((Map<?, ?>) field.get(null)).clear();
		}
	}

	static LeaderboardActivity open() {
		// setup() takes the screen through create, start and resume, so the screen has already
		// begun its own client calls when this returns.
		return Robolectric.buildActivity(LeaderboardActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LeaderboardActivity.class)).setup().get();
	}

	// The screen with the stand-in's answers muted and a recording client in its place
	static LeaderboardActivity openRecorded() {
		LeaderboardActivity activity = open();
		// Clearing the first client's listener keeps any answer it still delivers away from the
		// screen.
		activity.apiClient.setListener(null);
		activity.apiClient = new RecordingClient(activity);
		return activity;
	}

	static String calls(LeaderboardActivity activity) {
		return ((RecordingClient) activity.apiClient).calls.toString();
	}

	static void idle() {
		// Runs the tasks queued on the main looper, such as posted callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void enterName(ChangeNameDialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.editTextChangeName)).setText(name);
		// Clicking OK runs the dialog's check on the text just set.
		dialog.findViewById(R.id.btnOk).performClick();
	}

	@Test
	public void registerSubmitAndList() throws Exception {
		// Another player, with 50 s on the jigsaw 3x3 board, on another device
		Context app = RuntimeEnvironment.getApplication();
		String identity = app.getString(R.string.leaderBoardIdentityID);
		LeaderboardClient rival = new LeaderboardClient(app);
		rival.initialize(identity, new String[] {});
		rival.changeUserName("Rival Player");
		// 99999950 is 100000000 minus 50 s, shown later as 00:50. Board "3" is the jigsaw 3x3
		// board.
		rival.submitScore("3", "99999950", false, identity);
		idle();
		// Clearing the client's own prefs drops the rival's registration, so the screen opens with
		// no player name and asks for one.
		app.getSharedPreferences("leaderboard_client", Context.MODE_PRIVATE).edit().clear().commit();
		// Slot 0 holds the 3x3 time. 83500 ms is 83 whole seconds, shown as 01:23 and ranked
		// behind the rival's 50 s.
		UIApplication.selectedPuzzle.bestTimes[0] = 83500;

		final LeaderboardActivity activity = open();
		idle();
		ChangeNameDialog dialog = activity.nameDialog;
		assertTrue(dialog.isShowing());
		// A four-letter name is refused with an error toast, and the dialog stays up.
		enterName(dialog, "abcd");
		assertEquals(app.getString(R.string.changeNameDialogError), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		enterName(dialog, "Player One");
		assertFalse(dialog.isShowing());

		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvContent);
		assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 2));
		assertEquals("Player One", UIApplication.preferences.getString("registerUser", null));
		View first = list.getChildAt(0), mine = list.getChildAt(1);
		assertEquals("1 Rival Player 00:50", text(first, R.id.txtUserPosition) + " " + text(first, R.id.txtUserName) + " " + text(first, R.id.txtUserBestTime));
		assertEquals("2 Player One 01:23", text(mine, R.id.txtUserPosition) + " " + text(mine, R.id.txtUserName) + " " + text(mine, R.id.txtUserBestTime));
		// Other players' names use the entry name colour, and the player's own row uses the user
		// name colour.
		assertEquals(Color.parseColor("#" + SettingsParser.leaderboardEntryNameColor), ((TextView) first.findViewById(R.id.txtUserName)).getCurrentTextColor());
		assertEquals(Color.parseColor("#" + SettingsParser.leaderboardUserNameColor), ((TextView) mine.findViewById(R.id.txtUserName)).getCurrentTextColor());
		// The player's own rank is also pinned outside the list.
		assertEquals(View.VISIBLE, activity.localUserHolder.getVisibility());
		assertEquals("2 Player One", text(activity.localUserHolder, R.id.txtUserPosition) + " " + text(activity.localUserHolder, R.id.txtUserName));

		// Rename: the dialog again, the new name on the reloaded board
		activity.findViewById(R.id.btnChangeName).performClick();
		assertTrue(dialog.isShowing());
		enterName(dialog, "Second Name");
		assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 2
				&& "Second Name".equals(text(list.getChildAt(1), R.id.txtUserName))));
		assertEquals("Second Name", UIApplication.preferences.getString("registerUser", null));
		// A successful rename keeps the screen open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void levelIdScoreRowsAndPinnedRow() throws Exception {
		// A first load (no name yet, nothing loaded) without the player's entry first: no pinned row
		ArrayList<LeaderboardEntry> records = new ArrayList<LeaderboardEntry>();
		// This lone entry is ranked first and is not first in the list as the player's entry, so
		// there is no row to pin.
		records.add(new LeaderboardEntry("1", "Player 1", "99999950", false));
		LeaderboardActivity activity = openRecorded();
		activity.onScoresLoaded(true, records);
		assertEquals(View.GONE, activity.localUserHolder.getVisibility());
		UIApplication.preferences.edit().putString("registerUser", "Player One").commit();

		// Slide boards are x10 when both modes are on; the score is 100000000 minus the seconds
		UIApplication.puzzleMode = GameMode.SLIDE;
		UIApplication.puzzleDimension = 4;
		// Slot 1 holds the 4x4 time. 83900 ms is 83 s, so the score is 100000000 − 83 = 99999917.
		UIApplication.selectedPuzzle.bestTimes[1] = 83900;
		activity = openRecorded();
		activity.onInitialized(true);
		// With both modes on, the slide 4x4 board id is 4 × 10 = 40.
		assertEquals("[submit 40 99999917 puzzle_slide]", calls(activity));
		// The jigsaw switch is read when the screen is created: it is restored before
		// onInitialized runs, yet the board id stays 4. The finally block keeps the switch from
		// reaching later tests.
		SettingsParser.jigsaw = "NO";
		try {
			activity = openRecorded();
		} finally {
			SettingsParser.jigsaw = "YES";
		}
		activity.onInitialized(true);
		// A successful submit makes the screen load that board's all-time scores.
		activity.onScoreSubmitted(true, "id");
		assertEquals("[submit 4 99999917 puzzle_slide, load 4 alltime puzzle_slide]", calls(activity));

		// Without a best time the jigsaw board is only loaded
		UIApplication.puzzleMode = GameMode.JIGSAW;
		// Long.MAX_VALUE counts as no best time, so nothing is submitted. A jigsaw board id is not
		// multiplied, even with both modes on.
		UIApplication.selectedPuzzle.bestTimes[1] = Long.MAX_VALUE;
		activity = openRecorded();
		activity.onInitialized(true);
		assertEquals("[load 4 alltime puzzle_jigsaw]", calls(activity));

		// Rows: at most 100, long names cut, the player's own row pinned when ranked
		String longName = "Player One With A Long Name";
		records = new ArrayList<LeaderboardEntry>();
		// The first record is the player's own rank 2 entry. The next 120 records are the ranked
		// rows, with rank 2 again marked as the player's.
		records.add(new LeaderboardEntry("2", longName, "99999917", true));
		for (int i = 1; i <= 120; i++)
			records.add(new LeaderboardEntry("" + i, i == 2 ? longName : "Player " + i, "" + (99999950 - i), i == 2));
		activity.onScoresLoaded(true, records);
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvContent);
		// 121 records are capped at 100 rows.
		assertEquals(100, list.getAdapter().getItemCount());
		idle();
		// Names are cut to their first 14 characters plus "...".
		assertEquals("Player One Wit...", text(list.getChildAt(1), R.id.txtUserName));
		assertEquals(View.VISIBLE, activity.localUserHolder.getVisibility());
		assertEquals("2 Player One Wit... 01:23", text(activity.localUserHolder, R.id.txtUserPosition) + " "
				+ text(activity.localUserHolder, R.id.txtUserName) + " " + text(activity.localUserHolder, R.id.txtUserBestTime));
		assertEquals(Color.parseColor("#" + SettingsParser.leaderboardUserRankColor),
				((TextView) activity.localUserHolder.findViewById(R.id.txtUserPosition)).getCurrentTextColor());
		// With the first record now unranked and without a score, and the player's rank 2 row
		// removed, nothing is pinned.
		records.set(0, new LeaderboardEntry("0", "Player One", "", true));
		records.remove(2);
		activity.onScoresLoaded(true, records);
		assertEquals(View.GONE, activity.localUserHolder.getVisibility());
	}

	@Test
	public void failuresAndSkipsLeaveTheScreen() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		LeaderboardActivity activity = openRecorded();
		// A failed initialization closes the screen with a toast.
		activity.onInitialized(false);
		assertTrue(activity.isFinishing());
		assertEquals(app.getString(R.string.registerUserError), ShadowToast.getTextOfLatestToast());

		activity = openRecorded();
		activity.onScoreSubmitted(false, null);
		assertTrue(activity.isFinishing());
		assertEquals(app.getString(R.string.loadingLeaderboardError), ShadowToast.getTextOfLatestToast());

		// No name yet: cancel or back on the name dialog leaves
		activity = open();
		idle();
		// With no name registered yet, cancel closes the screen instead of just the dialog.
		activity.nameDialog.findViewById(R.id.btnCancel).performClick();
		assertTrue(activity.isFinishing());
		activity = open();
		idle();
		activity.nameDialog.onBackPressed();
		idle();
		assertTrue(activity.isFinishing());
	}
}
