package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.model.CmsAd;

import java.util.ArrayList;

/*
 * Stand-in for the outside CMS library's CmsManager (the ad placements). It always answers
 * "no ad": false, empty lists and null views, so every screen goes on at once. It loads,
 * shows and tracks nothing.
 */
public class CmsManager {

	public static void configure(boolean cmsFromServer, String fbStartInterEmbed, String appLovinStartInterEmbed, boolean crossPromotion) {}

	// Shows the placement's ad now; true would mean "wait for its callback"
	public static boolean showAd(Activity activity, String placement) {
		return false;
	}

	public static boolean showInterstitial(Activity activity, String placement) {
		return false;
	}

	public static boolean shouldShowAd(Activity activity, String placement) {
		return false;
	}

	public static boolean handleAction(Activity activity, String placement) {
		return false;
	}

	public static boolean isAdShowing() {
		return false;
	}

	public static boolean isShowingAd() {
		return false;
	}

	public static boolean isAdAvailable(Activity activity, String placement) {
		return false;
	}

	public static void displayStickee(Activity activity, String placement) {}

	public static ViewGroup getStickyView(Activity activity, String placement) {
		return null;
	}

	public static ViewGroup getStickeez(Activity activity, String placement) {
		return null;
	}

	public static ArrayList<CmsAd> getNativeAds(Activity activity, String placement) {
		return new ArrayList<CmsAd>();
	}

	public static ArrayList<CmsAd> getCmsAds(Activity activity, String placement) {
		return new ArrayList<CmsAd>();
	}

	public static boolean showRewardedVideo(Context context, String placement) {
		return false;
	}

	public static void logEvent(Context context, String event) {}

	public static void trackEvent(Context context, String event) {}
}
