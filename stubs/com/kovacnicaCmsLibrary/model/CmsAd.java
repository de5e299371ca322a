package com.kovacnicaCmsLibrary.model;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/*
 * Stand-in for the outside CMS library's native ad (CmsAd). A plain holder of a title, a button
 * text and one image URL, which every creative getter returns; the CMS stand-in never makes one,
 * a test can. It registers no clicks or impressions and has no view of its own.
 */
public class CmsAd {

	private String title;
	private String buttonText;
	private String imageUrl;

	public CmsAd(String title, String buttonText, String imageUrl) {
		this.title = title;
		this.buttonText = buttonText;
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getButtonText() {
		return buttonText;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getIconUrl() {
		return imageUrl;
	}

	public String getVerticalImageUrl() {
		return imageUrl;
	}

	public String getHorizontalImageUrl() {
		return imageUrl;
	}

	public String getGifUrl() {
		return imageUrl;
	}

	public String getCustomCreative1Url() {
		return imageUrl;
	}

	public String getCustomCreative2Url() {
		return imageUrl;
	}

	public void registerView(Activity activity, View view) {}

	public View getMustView(Context context) {
		return null;
	}
}
