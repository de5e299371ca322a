package com.kovacnicaCmsLibrary.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
 * Stand-in for the outside CMS library's helpers (CmsUtils, with AdUtils and CmsConfig folded
 * in). Release mode is read from the app's debuggable flag, the network from ConnectivityManager;
 * there is no start interstitial to check, so it counts as set.
 */
public class CmsUtils {

	public static boolean isReleaseMode(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
	}

	public static boolean isStartInterstitialSet(Context context) {
		return true;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
