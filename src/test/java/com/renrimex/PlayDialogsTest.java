/*
 * Opens the slide and jigsaw play screens as the list, mode chooser and level setup would leave
 * them, with a plain red 300 px picture, and exercises the shop, the pause dialog and its ads
 * pager. setUp clears the ad manager's static instance through reflection and resets the rewarded
 * video, solved screen and second cached picture fields, so no earlier test leaves them set. play
 * waits for the loading overlay to finish before it returns the controller. pauseWithAds turns the
 * pause ads setting on, opens the slide screen and keeps it in the slide field for the pager
 * tests.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.drmanager.ads.AdManager;
import com.kovacnicaCmsLibrary.model.CmsAd;
import com.renrimex.customComponents.NativeAdsPager;
import com.renrimex.customComponents.PausedPuzzleDialog;
import com.renrimex.model.GameMode;
import com.renrimex.model.LevelProgress;
import com.renrimex.model.PuzzleRecord;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.SoundManager;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The dialogs of the play screens: the shop when the hints run out, the pause dialog, and the
 * ads pager the pause dialog shows when it is handed ads.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayDialogsTest {

	Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The static field name "instance" must match AdManager's field, or ReflectionHelpers
		// fails.
		ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
		UIApplication.rewardedVideoShowing = false;
		UIApplication.solvedScreenPending = false;
		UIApplication.cachedBitmapSecond = null;
	}

	/** The state the puzzle list, the mode chooser and the level setup leave, then their intent. */
	<T extends Activity> ActivityController<T> play(Class<T> screen, GameMode mode) throws Exception {
		String icon = "assets://internal_puzzles/animals_01icon.jpg", picture = "assets://internal_puzzles/animals_01.jpg";
		UIApplication.selectedPuzzleItem = new LevelProgress(0, "animals_01.jpg", icon, picture);
		UIApplication.puzzleMode = mode;
		UIApplication.selectedPuzzle = new PuzzleRecord(0, "animals_01.jpg", icon, picture, mode);
		UIApplication.cachedBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		UIApplication.cachedBitmap.eraseColor(Color.RED);
		Intent intent = new Intent(app, screen).putExtra("puzzleDimension", 3).putExtra("puzzleID", "0")
				.putExtra("puzzleGameMode", 100);
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// The board loads and the loading overlay fades out (a timer thread, then an animation)
		View loading = controller.get().findViewById(R.id.rlLoading);
		// Each round sleeps 25 ms of real time for the timer thread and runs 100 ms of looper time
		// for the fade. Up to 200 rounds allow about 5 s before the assert.
		for (int i = 0; i < 200 && loading.getVisibility() != View.GONE; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(View.GONE, loading.getVisibility());
		return controller;
	}

	static int image(ImageView view) {
		// Gives the drawable resource an image was made from, so icon states can be told apart.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shopFromSlideWithNoHintsResumesClockOnClose() throws Exception {
		// With no hints left, the hint button opens the shop instead of giving a hint.
		UIApplication.hintCount = 0;
		PlaySlideActivity slide = play(PlaySlideActivity.class, GameMode.SLIDE).get();
		assertTrue(slide.isTimerRunning);

		slide.findViewById(R.id.llHints).performClick();
		Dialog shop = ShadowDialog.getLatestDialog();
		assertTrue(shop.isShowing());
		// The game clock is stopped while the shop is up.
		assertFalse(slide.isTimerRunning);

		// The daily reward is collected, and closing tells the screen: clock on, hints shown
		shop.findViewById(R.id.rlFooter).performClick();
		shop.findViewById(R.id.btnClose).performClick();
		assertFalse(shop.isShowing());
		assertTrue(slide.isTimerRunning);
		assertEquals("3", ((TextView) slide.findViewById(R.id.txtNumOfHints)).getText().toString());
	}

	@Test
	public void pauseDialogShowsPreviewTogglesSoundAndResumes() throws Exception {
		// Waiting until the pop-out sound is loaded makes the later check that it did not play
		// meaningful.
		assertTrue(TestSupport.waitFor(() -> SoundManager.getInstance(app).isLoaded(R.raw.popup_out)));
		ActivityController<PlayPuzzleActivity> controller = play(PlayPuzzleActivity.class, GameMode.JIGSAW);
		PlayPuzzleActivity jigsaw = controller.get();

		// Leaving the screen pauses the game; the dialog is up on return
		controller.pause().stop().restart().start().resume();
		PausedPuzzleDialog pause = (PausedPuzzleDialog) ShadowDialog.getLatestDialog();
		assertTrue(pause.isShowing());
		assertFalse(jigsaw.isTimerRunning);
		// The blurred background uses the second cached picture, and the preview uses the first.
		assertNotNull(UIApplication.cachedBitmapSecond);
		assertSame(UIApplication.cachedBitmapSecond, ((BitmapDrawable) ((ImageView) pause.findViewById(R.id.imgBluredBgd)).getDrawable()).getBitmap());
		assertSame(UIApplication.cachedBitmap, ((BitmapDrawable) ((ImageView) pause.findViewById(R.id.imgPuzzlePreview)).getDrawable()).getBitmap());
		// No ads from the CMS: no pager
		assertEquals(View.GONE, pause.findViewById(R.id.nativeAdsPager).getVisibility());

		// Sound off: saved, icon swapped, nothing plays any more
		ImageView sound = (ImageView) pause.findViewById(R.id.btnSound);
		assertEquals(R.drawable.sound_on, image(sound));
		// Turning sound off changes the global flag and saves it under soundOn.
		sound.performClick();
		assertFalse(UIApplication.soundOn);
		assertFalse(UIApplication.preferences.getBoolean("soundOn", true));
		assertEquals(R.drawable.sound_off, image(sound));
		// Clearing the pool's played list first lets the close be checked on its own.
		shadowOf(ShopTest.soundPool(app)).clearPlayed();
		pause.findViewById(R.id.btnClose).performClick();
		assertFalse(shadowOf(ShopTest.soundPool(app)).wasResourcePlayed(R.raw.popup_out));

		// Closing resumes the game
		assertFalse(pause.isShowing());
		assertTrue(jigsaw.isTimerRunning);

		// Sound on again from the pause button's dialog: saved, the click plays
		jigsaw.findViewById(R.id.btnPause).performClick();
		pause = (PausedPuzzleDialog) ShadowDialog.getLatestDialog();
		sound = (ImageView) pause.findViewById(R.id.btnSound);
		assertEquals(R.drawable.sound_off, image(sound));
		sound.performClick();
		assertTrue(UIApplication.soundOn);
		assertTrue(UIApplication.preferences.getBoolean("soundOn", false));
		assertEquals(R.drawable.sound_on, image(sound));
		// Once sound is back on, the toggle's own click sound plays.
		assertTrue(shadowOf(ShopTest.soundPool(app)).wasResourcePlayed(R.raw.click));
	}

	/**
	 * pauseWithAds sets this, so the logo test can pass the screen to the pager's setup.
	 */
	PlaySlideActivity slide;

	/** The slide screen's pause dialog, with the pause ads on. */
	PausedPuzzleDialog pauseWithAds() throws Exception {
		SettingsParser.nativesPause = "YES";
		slide = play(PlaySlideActivity.class, GameMode.SLIDE).get();
		slide.findViewById(R.id.btnPause).performClick();
		return (PausedPuzzleDialog) ShadowDialog.getLatestDialog();
	}

	/** The ad page the pager shows, once its picture is in. */
	static View adPage(NativeAdsPager pager) throws Exception {
		// Exactly one page, with its root visible and its image a decoded bitmap, means the ad's
		// picture has arrived.
		assertTrue(TestSupport.waitFor(() -> pager.getChildCount() == 1 && pager.getChildAt(0).findViewById(R.id.llNativeItemRoot) != null
				&& pager.getChildAt(0).findViewById(R.id.llNativeItemRoot).getVisibility() == View.VISIBLE));
		View page = pager.getChildAt(0);
		assertTrue(((ImageView) page.findViewById(R.id.imgNativeAd)).getDrawable() instanceof BitmapDrawable);
		return page;
	}

	@Test
	public void adsPagerShowsHandedAdsPageByPage() throws Exception {
		PausedPuzzleDialog pause = pauseWithAds();

		// What the screen hands on when the CMS loads ads
		ArrayList<CmsAd> ads = new ArrayList<CmsAd>();
		ads.add(new CmsAd("Farm Puzzles", "Install", "assets://internal_puzzles/animals_01.jpg"));
		ads.add(new CmsAd("Sea Puzzles", "Play", "assets://internal_puzzles/nature_01.jpg"));
		// Handing over two ads shows the pager with one item per ad.
		pause.loadAds(ads);
		NativeAdsPager pager = pause.getAdsPager();
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(2, pager.getAdapter().getItemCount());

		// One page per ad, each shown once its picture is in; the timer moves on, then round
		String[][] pages = { { "Farm Puzzles", "Install" }, { "Sea Puzzles", "Play" }, { "Farm Puzzles", "Install" } };
		for (int i = 0; i < pages.length; i++) {
			if (i > 0)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			View page = adPage(pager);
			assertEquals(pages[i][0], ((TextView) page.findViewById(R.id.txtNativeAdTitle)).getText().toString());
			assertEquals(pages[i][1], ((TextView) page.findViewById(R.id.txtNativeAdButtonTitle)).getText().toString());
		}
	}

	@Test
	public void adsPagerWithALogoPageShowsItsOneAdAfterIt() throws Exception {
		PausedPuzzleDialog pause = pauseWithAds();
		NativeAdsPager pager = pause.getAdsPager();
		// The LOGO loading style puts a logo page in front of the ads.
		pager.setup(slide, NativeAdsPager.CreativeType.HORIZONTAL, NativeAdsPager.Orientation.HORIZONTAL,
				NativeAdsPager.LoadingStyle.LOGO, R.drawable.ic_launcher, true, Color.WHITE, Color.WHITE);
		ArrayList<CmsAd> ads = new ArrayList<CmsAd>();
		ads.add(new CmsAd("Farm Puzzles", "Install", "assets://internal_puzzles/animals_01.jpg"));
		pause.loadAds(ads);
		// One ad plus the logo page makes two items.
		assertEquals(2, pager.getAdapter().getItemCount());
		// Position 1 is the ad that follows the logo page.
		pager.scrollToPosition(1);
		assertEquals("Farm Puzzles", ((TextView) adPage(pager).findViewById(R.id.txtNativeAdTitle)).getText().toString());
	}
}
