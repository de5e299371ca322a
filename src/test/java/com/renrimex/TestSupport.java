/*
 * Lets the tests start a local game server and aim the app's puzzle and category URLs at it. It
 * also waits on work that finishes off the main thread, and puts one bundled puzzle in
 * UIApplication as if the player had chosen it.
 */
package com.renrimex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gameserver.GameServer;
import com.renrimex.model.GameMode;
import com.renrimex.model.LevelProgress;
import com.renrimex.model.PuzzleRecord;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests: the game-server stand-in pointed at by AppConstants, and a wait that runs
 * the main looper while background work (AsyncTask, image loader, HTTP) finishes.
 */
public class TestSupport {

	public static GameServer startServer() throws Exception {
		GameServer server = GameServer.start(0);
		// Both URLs are static fields, so they stay set for later tests until the next call
		// replaces them.
		AppConstants.puzzleListUrl = server.baseUrl() + "/Puzzles/back/getAllPuzzles.php?identity="
				+ RuntimeEnvironment.getApplication().getPackageName() + AppConstants.versionQuery;
		AppConstants.categoryListUrl = server.baseUrl() + "/Puzzles/getAllCategories.php?id=";
		return server;
	}

	/** Runs the main looper until the condition holds (at most about 10 s); returns it. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// 400 rounds of 25 ms. The sleep lets other threads progress, and idle delivers what they
		// post to the main thread.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Evaluated once more, so a condition met in the last round still gives true.
		return condition.getAsBoolean();
	}

	/** The bundled animals_01 picture selected in the mode, as the puzzle list and mode choice leave it. */
	public static void selectBundledPuzzle(GameMode mode) {
		String full = "assets://internal_puzzles/animals_01.jpg";
		String icon = "assets://internal_puzzles/animals_01icon.jpg";
		UIApplication.puzzleMode = mode;
		UIApplication.selectedPuzzleItem = new LevelProgress(0, "animals_01.jpg", icon, full);
		UIApplication.selectedPuzzle = new PuzzleRecord(0, "animals_01.jpg", icon, full, mode);
	}
}
