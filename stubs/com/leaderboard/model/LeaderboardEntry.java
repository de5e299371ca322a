package com.leaderboard.model;

/*
 * Stand-in for the outside leaderboard client's LeaderboardEntry: one row of a board (position,
 * player name, score, and whether it is this device's player). A plain holder.
 */
public class LeaderboardEntry {

	private String position;
	private String name;
	private String score;
	private boolean localUser;

	public LeaderboardEntry(String position, String name, String score, boolean localUser) {
		this.position = position;
		this.name = name;
		this.score = score;
		this.localUser = localUser;
	}

	public String getPosition() {
		return position;
	}

	public String getName() {
		return name;
	}

	public String getScore() {
		return score;
	}

	public boolean isLocalUser() {
		return localUser;
	}
}
