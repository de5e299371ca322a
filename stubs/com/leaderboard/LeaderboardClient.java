package com.leaderboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.leaderboard.model.LeaderboardEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

/*
 * Stand-in for the outside leaderboard client, with an in-memory service instead of the online
 * one. Boards are kept per identity and board id for as long as the process lives; each player
 * keeps the best (highest) score submitted, ties go to the earlier submission. This device's
 * player has a stable id and a name in the client's own SharedPreferences. Every call is answered
 * once, posted to the main looper. Scopes are not filtered ("alltime" holds everything) and there
 * are no other players unless their scores are submitted in this process.
 */
public class LeaderboardClient {

	public interface Listener {
		void onInitialized(boolean success);

		void onScoresLoaded(boolean success, ArrayList<LeaderboardEntry> records);

		void onScoreSubmitted(boolean success, String submitId);

		void onUserNameChanged(boolean success);
	}

	// One submitted score: the player's best on one board
	private static class Score {
		String userId;
		long value;
		long order;
	}

	private static final String PREFS = "leaderboard_client";

	// identity + "/" + board -> scores
	private static HashMap<String, ArrayList<Score>> boards = new HashMap<String, ArrayList<Score>>();
	// user id -> name
	private static HashMap<String, String> names = new HashMap<String, String>();
	private static long submissions = 0;

	private SharedPreferences prefs;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Listener listener;
	private String identity;
	private String userId;

	public LeaderboardClient(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		userId = prefs.getString("userId", null);
		if (userId == null) {
			userId = UUID.randomUUID().toString();
			prefs.edit().putString("userId", userId).commit();
		}
		if (getUserName() != null)
			names.put(userId, getUserName());
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void initialize(String identityId, String[] extra) {
		final boolean success = identityId != null && identityId.length() > 0;
		if (success)
			identity = identityId;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onInitialized(success);
			}
		});
	}

	public String getUserName() {
		return prefs.getString("userName", null);
	}

	// The name is the player's on every board, so a rename shows everywhere
	public void changeUserName(String newName) {
		final String name = newName == null ? "" : newName.trim();
		if (name.length() > 0) {
			prefs.edit().putString("userName", name).commit();
			names.put(userId, name);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onUserNameChanged(name.length() > 0);
			}
		});
	}

	// Higher scores are better; the player's best one stays
	public void submitScore(String leaderboardId, String score, boolean flag, String identityId) {
		long value = 0;
		boolean success = identity != null;
		try {
			value = Long.parseLong(score);
		} catch (Exception e) {
			success = false;
		}

		if (success) {
			ArrayList<Score> board = board(identityId, leaderboardId);
			Score mine = find(board, userId);
			if (mine == null) {
				mine = new Score();
				mine.userId = userId;
				mine.value = Long.MIN_VALUE;
				board.add(mine);
			}
			if (value > mine.value) {
				mine.value = value;
				mine.order = submissions++;
			}
		}

		final boolean answer = success;
		final String submitId = success ? UUID.randomUUID().toString() : null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onScoreSubmitted(answer, submitId);
			}
		});
	}

	// The list starts with this device's player (position "0" and score "" with no score here),
	// then the whole board ranked from "1"
	public void loadScores(String leaderboardId, String timeScope, String identityId) {
		ArrayList<Score> ranked = new ArrayList<Score>(board(identityId, leaderboardId));
		Collections.sort(ranked, new Comparator<Score>() {
			@Override
			public int compare(Score a, Score b) {
				if (a.value != b.value)
					return a.value > b.value ? -1 : 1;
				return a.order < b.order ? -1 : (a.order > b.order ? 1 : 0);
			}
		});

		String myName = getUserName() == null ? "" : getUserName();
		final ArrayList<LeaderboardEntry> records = new ArrayList<LeaderboardEntry>();
		records.add(new LeaderboardEntry("0", myName, "", true));
		for (int i = 0; i < ranked.size(); i++) {
			Score score = ranked.get(i);
			boolean mine = score.userId.equals(userId);
			String name = names.containsKey(score.userId) ? names.get(score.userId) : "";
			LeaderboardEntry entry = new LeaderboardEntry(String.valueOf(i + 1), name, String.valueOf(score.value), mine);
			if (mine)
				records.set(0, entry);
			records.add(entry);
		}

		final boolean success = identity != null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onScoresLoaded(success, success ? records : null);
			}
		});
	}

	private static ArrayList<Score> board(String identityId, String leaderboardId) {
		String key = identityId + "/" + leaderboardId;
		if (!boards.containsKey(key))
			boards.put(key, new ArrayList<Score>());
		return boards.get(key);
	}

	private static Score find(ArrayList<Score> board, String userId) {
		for (Score score : board) {
			if (score.userId.equals(userId))
				return score;
		}
		return null;
	}
}
