package com.renrimex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gameserver.GameServer;

import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: the game-server stand-in pointed at by AppConstants, and a wait that runs
 * the main looper while background work (AsyncTask, image loader, HTTP) finishes.
 */
public class TestSupport {

	public static GameServer startServer() throws Exception {
		GameServer server = GameServer.start(0);
		AppConstants.puzzleListUrl = server.baseUrl() + "/Puzzles/back/getAllPuzzles.php?identity=";
		AppConstants.categoryListUrl = server.baseUrl() + "/Puzzles/getAllCategories.php?id=";
		return server;
	}

	/** Runs the main looper until the condition holds (at most about 10 s); returns it. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}
}
