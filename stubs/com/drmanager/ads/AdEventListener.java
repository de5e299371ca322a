package com.drmanager.ads;

/*
 * Stand-in for the outside drmanager library's AdEventListener. Every event is a default no-op, so
 * each listener overrides only the ones it needs. The stand-in AdManager sends the reward timer
 * events; the ad events are never sent.
 */
public interface AdEventListener {

	// Reward countdown tick; the value is the time the reward is ready (epoch ms)
	default void onRewardTimer(long endTime) {}

	default void showRewardTimer(long endTime) {}

	// The same tick; the value is the ms left
	default void onCountdownTick(long millisUntilFinished) {}

	// The daily reward is ready
	default void onRewardReady() {}

	// Let go of ads
	default void releaseAds() {}

	default void unregisterAds() {}
}
