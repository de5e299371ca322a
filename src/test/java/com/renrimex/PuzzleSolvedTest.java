/*
 * Robolectric tests for PuzzleSolvedActivity, opened as a jigsaw solved screen with a bundled
 * picture in UIApplication.cachedBitmap, and for ShareHelper's share URI and intents. Share
 * targets and a cropper are faked by adding activities with intent filters to the shadow package
 * manager. Started activities, results and toasts are read back from Robolectric shadows.
 * selectPuzzle resets the static state that would carry over between tests: the share URI,
 * savedImageFile and FileProvider's cached roots. The rate-dialog test depends on preference
 * counters that persist across several openings within the same test.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.renrimex.model.GameMode;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.ShareHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * The solved screen as a play screen opens it: time, picture, share, save to gallery, leaderboard,
 * continue; then ShareHelper's URI and intents, the screen's error toasts and the rate dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleSolvedTest {

	/**
	 * The app package, which also serves as the FileProvider authority in the content URIs and as
	 * the id in the store and share links these tests expect.
	 */
	static final String PACKAGE = "com.Fantasy.Slide.Puzzle.Pictures";

	@Before
	public void selectPuzzle() throws Exception {
		TestSupport.selectBundledPuzzle(GameMode.JIGSAW);
		// The screen shows this very bitmap, as assertSame checks below.
		UIApplication.cachedBitmap = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open("internal_puzzles/animals_01.jpg"));
		UIApplication.puzzleImageSize = new ImageSize(300, 300);
		UIApplication.puzzleDimension = 3;
		// Both are static, so a URI or file from an earlier test would otherwise leak into this
		// one.
		ShareHelper.resetShareImageUri();
		PuzzleSolvedActivity.savedImageFile = null;
		// FileProvider keeps the roots it read, and each test has its own cache dir
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	// An app with one activity answering the action for the type
	static void installApp(String packageName, String action) throws Exception {
		ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
		IntentFilter filter = new IntentFilter(action, "image/*");
		// The activity must exist before a filter can be attached to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	static PuzzleSolvedActivity openSolved() throws Exception {
		// The elapsed time arrives as the preformatted "elapsedChrono" string.
		Intent solved = new Intent(RuntimeEnvironment.getApplication(), PuzzleSolvedActivity.class).putExtra("elapsedChrono", "01:23");
		final PuzzleSolvedActivity activity = Robolectric.buildActivity(PuzzleSolvedActivity.class, solved).setup().get();
		// Waits until the activity has its puzzleBitmap before any button is used.
		assertTrue(TestSupport.waitFor(() -> activity.puzzleBitmap != null));
		return activity;
	}

	/**
	 * Waits for the chooser because it may start after the click returns, then takes it off the
	 * queue.
	 */
	static ShadowActivity.IntentForResult clickForChooser(Activity activity, int buttonId) throws Exception {
		activity.findViewById(buttonId).performClick();
		assertTrue(TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	static void clickForToast(Activity activity, int buttonId, int messageId) throws Exception {
		final String message = activity.getString(messageId);
		activity.findViewById(buttonId).performClick();
		// Matches with endsWith because some toasts put text before the message, such as the saved
		// path followed by a newline.
		assertTrue(message, TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().endsWith(message)));
	}

	@Test
	public void solvedScreenSharesSavesAndGoesOn() throws Exception {
		installApp("com.twitter.android", Intent.ACTION_SEND);
		installApp("com.example.cropper", "com.android.camera.action.CROP");
		// The save path writes under DCIM, so the folder must exist.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
		PuzzleSolvedActivity activity = openSolved();

		TextView time = (TextView) activity.findViewById(R.id.txtPuzzleSolvedTime);
		assertEquals("01:23", time.getText().toString());
		// The time colour comes from the hex string in settings.
		assertEquals(Color.parseColor("#" + SettingsParser.timeTextColor), time.getCurrentTextColor());
		ImageView picture = (ImageView) activity.findViewById(R.id.imgSolvedPuzzle);
		assertSame(UIApplication.cachedBitmap, ((BitmapDrawable) picture.getDrawable()).getBitmap());

		// Twitter: the watermarked picture in the cache dir, offered to Twitter through FileProvider
		ShadowActivity.IntentForResult chooser = clickForChooser(activity, R.id.btnTwitterShare);
		Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", share.getComponent().getPackageName());
		// The content URI is built from the package authority, a "cache" path and the file name in
		// the cache dir.
		assertEquals(Uri.parse("content://" + PACKAGE + "/cache/sharable_puzzle.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new File(activity.getCacheDir(), "sharable_puzzle.png").exists());

		// Save to gallery: the cropper writes the file, a result OK scans it and tells its path
		chooser = clickForChooser(activity, R.id.btnSaveToGallery);
		// The save request code that onActivityResult checks.
		assertEquals(301, chooser.requestCode);
		Intent crop = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// The crop intent's output points at savedImageFile.
		assertEquals(Uri.fromFile(PuzzleSolvedActivity.savedImageFile), crop.getParcelableExtra("output"));
		// Robolectric delivers the result to the activity that started this chooser intent.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(PuzzleSolvedActivity.savedImageFile.toString()));
		assertEquals(PuzzleSolvedActivity.savedImageFile.getPath() + "\n" + activity.getString(R.string.successfullySavedImage),
				ShadowToast.getTextOfLatestToast());
		// a result OK in a recreated process, which no longer knows the file, tells nothing
		PuzzleSolvedActivity.savedImageFile = null;
		ShadowToast.reset();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertNull(ShadowToast.getLatestToast());

		activity.findViewById(R.id.btnLeaderBoard).performClick();
		// Runs main-thread work due within 200 ms before checking the started activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(LeaderboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.btnContinue).performClick();
		// Continue only finishes the screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareHelperBuildsTheUriAndTheIntents() throws Exception {
		PuzzleSolvedActivity activity = openSolved();
		Bitmap picture = activity.puzzleBitmap;

		// The watermarked copy in the cache dir, shared by FileProvider
		Uri uri = ShareHelper.createShareImage(activity, picture, "jigsaw.png", false);
		assertEquals(Uri.parse("content://" + PACKAGE + "/cache/jigsaw.png"), uri);
		// The written copy's height is compared with the picture's width.
		assertEquals(picture.getWidth(), BitmapFactory.decodeFile(activity.getCacheDir() + "/jigsaw.png").getHeight());

		// A filter keeps the matching app; no filter keeps one intent per app, Facebook without text
		installApp("com.facebook.katana", Intent.ACTION_SEND);
		installApp("com.instagram.android", Intent.ACTION_SEND);
		installApp("com.example.chat", Intent.ACTION_SEND);
		// The text shared with the message: the message, a newline, and the Play Store link for
		// the package.
		String text = "msg\nhttps://play.google.com/store/apps/details?id=" + PACKAGE;
		// The "insta" filter keeps only Instagram, so there are no extra initial intents.
		ShareHelper.shareToApps(activity, "insta", uri, "msg");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent insta = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(new ComponentName("com.instagram.android", "com.instagram.android.MainActivity"), insta.getComponent());
		assertEquals(text, insta.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(uri, insta.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((insta.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

		// Google+ gets the share itself
		assertEquals("", ShareHelper.shareToGooglePlus(activity, uri, "msg"));
		Intent plus = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.google.android.apps.plus", plus.getPackage());
		assertEquals(text, plus.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(uri, plus.getParcelableExtra(Intent.EXTRA_STREAM));

		// With no filter, each of the three apps gets its own intent: one as the chooser's main
		// intent and two as initial intents.
		ShareHelper.shareToApps(activity, "", uri, "msg");
		chooser = shadowOf(activity).getNextStartedActivity();
		Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(2, others.length);
		for (Parcelable other : new Parcelable[] { chooser.getParcelableExtra(Intent.EXTRA_INTENT), others[0], others[1] }) {
			Intent target = (Intent) other;
			boolean facebook = target.getPackage().equals("com.facebook.katana");
			assertEquals(facebook ? null : text, target.getStringExtra(Intent.EXTRA_TEXT));
			assertEquals(uri, target.getParcelableExtra(Intent.EXTRA_STREAM));
		}
	}

	@Test
	public void missingAppsCropperAndNetworkGiveTheirToasts() throws Exception {
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
		PuzzleSolvedActivity activity = openSolved();

		// With no apps installed, every share button toasts its not-installed message and starts
		// nothing.
		clickForToast(activity, R.id.btnFbShare, R.string.facebookNotInstalledMessage);
		clickForToast(activity, R.id.btnTwitterShare, R.string.twitterNotInstalledMessage);
		clickForToast(activity, R.id.btnInstagramShare, R.string.instagramNotInstalledMessage);
		clickForToast(activity, R.id.btnGooglePlusShare, R.string.googlePlusNotInstalledMessage);
		clickForToast(activity, R.id.btnSaveToGallery, R.string.noCropperAppError);
		assertNull(shadowOf(activity).peekNextStartedActivity());

		installApp("com.example.cropper", "com.android.camera.action.CROP");
		ShadowActivity.IntentForResult chooser = clickForChooser(activity, R.id.btnSaveToGallery);
		// A cancelled crop toasts the cancel message and nothing is scanned.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.savingImageCancelled), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the leaderboard button toast the no-internet message, and
		// nothing starts even after idling.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(activity).clearNextStartedActivities();
		clickForToast(activity, R.id.btnLeaderBoard, R.string.noInternetError);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNull(shadowOf(activity).peekNextStartedActivity());
	}

	// The rate dialog the screen shows when it opens, or null
	static Dialog openSolvedForRater() throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		openSolved();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Compared with the earlier dialog so that one left over from a previous opening does not
		// count.
		return dialog != before && dialog != null && dialog.isShowing() ? dialog : null;
	}

	// Touches the star bar at the fraction of its width (1 + 5 * fraction stars)
	static void rate(Dialog dialog, float fraction) {
		// Idling first lets the dialog lay out, so the bar has a width to take a fraction of.
		shadowOf(Looper.getMainLooper()).idle();
		View bar = dialog.findViewById(R.id.ratingBar);
		float x = bar.getWidth() * fraction;
		// A down and an up at the same x count as one tap on the stars.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
	}

	@Test
	public void rateDialogPromptsByItsRules() throws Exception {
		// Every second opening prompts, at most once in 24 hours
		assertNull(openSolvedForRater());
		// The first opening counts one action and does not prompt.
		assertEquals(1, UIApplication.preferences.getInt("APP_RATER_ACTIONS", 0));
		assertTrue(openSolvedForRater() != null);
		// The third opening is odd, and the fourth falls within 24 hours of the prompt, so neither
		// prompts.
		assertNull(openSolvedForRater());
		assertNull(openSolvedForRater());
		long lastPrompt = UIApplication.preferences.getLong("APP_RATER_LAST_PROMPT", 0);
		// Moves the last prompt back 25 hours (25 × 3,600,000 ms), past the 24-hour window, so the
		// fifth opening prompts.
		UIApplication.preferences.edit().putLong("APP_RATER_LAST_PROMPT", lastPrompt - 25 * 3600 * 1000L).commit();
		Dialog dialog = openSolvedForRater();
		assertTrue(dialog != null);

		// 4 stars or more: the store page, and no more prompts or counting
		Application app = RuntimeEnvironment.getApplication();
		// A fraction of 0.7 gives 1 + 3.5 = 4.5, so four stars.
		rate(dialog, 0.7f);
		assertFalse(dialog.isShowing());
		// The store page is started from the application and uses the market URI for the package.
		assertEquals(Uri.parse("market://details?id=" + PACKAGE), shadowOf(app).getNextStartedActivity().getData());
		assertTrue(UIApplication.preferences.getBoolean("APP_RATER_DISABLED", false));
		assertNull(openSolvedForRater());
		// Once disabled, openings are no longer counted.
		assertEquals(0, UIApplication.preferences.getInt("APP_RATER_ACTIONS", 0));

		// Below, 3 stars too: the feedback mail to the game's address
		UIApplication.preferences.edit().clear().commit();
		openSolvedForRater();
		dialog = openSolvedForRater();
		// A fraction of 0.5 gives 1 + 2.5 = 3.5, so three stars, which shows the feedback buttons
		// and also disables the rater.
		rate(dialog, 0.5f);
		assertTrue(UIApplication.preferences.getBoolean("APP_RATER_DISABLED", false));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.llButtons).getVisibility());
		dialog.findViewById(R.id.btnYes).performClick();
		// Yes starts a chooser that wraps a SENDTO intent to the feedback address.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:" + app.getString(R.string.feedbackMail)), mail.getData());
		assertFalse(dialog.isShowing());
	}
}
