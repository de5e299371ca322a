package com.renrimex;

public class AppConstants {
	
	/*
	 * Na ovaj URL se u UIApplication dodaju package name aplikacije i verzija
	 */
	public static String puzzleListUrl = "https://puzzle-server.example/Puzzles/back/getAllPuzzles.php?identity=";
	
	/*
	 * Na ovaj URL CategoryParser dodaje id kategorije
	 */
	public static String categoryListUrl = "http://puzzles.example/Puzzles/getAllCategories.php?id=";
	
	/**
	 * Appended right after the package name in UIApplication.onCreate, so it must begin with "&".
	 */
	public static String versionQuery = "&version=1.0";
	
	public static int adRewardHints = 5;
	
	/*
	 * Koliko redova preskacemo kada u listu ubacujemo reklamu
	 */
	public static int nativeAdsRowsSkipper = 3;
	
	/*
	 * Broj slagalica za in-app otkljucavanje, 0 ako su in-apps iskljuceni
	 */
	public static int inAppsEnabled = 0;
	
	/**
	 * Overwritten in UIApplication.onCreate with 12 or 8, depending on screen size.
	 */
	public static int maxGridSize = 12;
}
