package com.kovacnicaCmsLibrary;

/*
 * Stand-in for the outside CMS library's CmsNativeActivity (a CmsActivity with native ad and
 * sticker placements). No ads: its hooks are empty and never called.
 */
public class CmsNativeActivity extends CmsActivity {

	public void onStickeezReady(String placement) {}

	public void onNativeAdsReady(String placement) {}

	public void onAdsPaused(String placement) {}

	public void onAdsResumed(String placement) {}
}
