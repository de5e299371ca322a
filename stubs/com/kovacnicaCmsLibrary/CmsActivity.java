package com.kovacnicaCmsLibrary;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

/*
 * Stand-in for the outside CMS library's CmsActivity (the ad-driven base of the game's screens).
 * It is a plain support FragmentActivity: it shows no ads and never calls the ad hooks below,
 * which are empty so the screens can override them. The one thing it does is call
 * hideLoadingIndicator() once, when the screen is first up, since there is no CMS start flow.
 */
public class CmsActivity extends FragmentActivity {

	private boolean loadingHidden = false;

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (!loadingHidden) {
			loadingHidden = true;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					hideLoadingIndicator();
				}
			});
		}
	}

	// The CMS start flow is done
	public void hideLoadingIndicator() {}

	// A banner is ready
	public void showInterstitial(String placement) {}
	public void onBannerReady(String placement) {}
	public void loadBannerAd(String placement) {}
	public void showAd(String placement) {}
	public void onAdReady(String placement) {}

	// A banner or ad failed
	public void hideAdBanner(String placement) {}
	public void onAdFailedToLoad(String placement) {}
	public void hideBannerAd(String placement) {}
	public void onAdLoadFailed(String placement) {}
	public void onAdFailed(String placement) {}

	// Native ads are loaded
	public void onNativeAdLoaded(String placement) {}
	public void onAdsLoaded(String placement) {}

	// A sticker is ready
	public void showStickee(String placement) {}
	public void showStickyLayout(String placement) {}

	// A full-screen ad opened or closed
	public void onAdOpened(String placement) {}
	public void onAdClosed(String placement) {}
	public void onExitAdClosed(String placement) {}

	// An in-game action ad starts or ends
	public void onCmsActionStarting(String placement) {}
	public void onCmsActionFinished(String placement) {}
	public void onAdAction(String placement) {}

	// A rewarded video was watched to the end
	public void showFullscreenAd() {}
	public void onRewardEarned() {}
	public void refreshHintsCount() {}
	public void refreshHintCount() {}
}
