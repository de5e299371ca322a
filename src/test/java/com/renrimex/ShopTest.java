/*
 * Drives MainActivity and PuzzlesActivity under Robolectric against the local game server that
 * setUp starts, and checks four things: the daily-reward badge and countdown in the header, the
 * shop dialog's collect footer and item rows, the reward notification alarm, and sound playback.
 * Time moves only when a test idles the main looper, so the reward timer's one-second ticks and
 * the release of the header lock happen at idle or idleFor calls. launch waits for the puzzle list
 * to fill before a test touches it. background and soundPool read back which drawable or sound the
 * app used. Static state in UIApplication, HeaderFragment and AdManager outlives a test, so setUp
 * resets it.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.drmanager.ads.AdManager;
import com.gameserver.GameServer;
import com.renrimex.customComponents.HeaderFragment;
import com.renrimex.model.GridPoint;
import com.renrimex.util.AppUtils;
import com.renrimex.util.SoundManager;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The header's daily reward, the shop, the reward notification and the sounds, from the
 * launcher's screen (activity_main with the header) as a user meets them.
 */
@RunWith(RobolectricTestRunner.class)
// The reward timer and its text read System.currentTimeMillis; instrumented, they read the test's clock
@Config(instrumentedPackages = { "com.drmanager.ads", "com.renrimex.util" })
public class ShopTest {

	// Every sound the start loads; soundsLoadAtStartAndPlayOnlyWhenOn asserts each of them once
	// reward_ready is loaded.
	static final int[] APP_SOUNDS = { R.raw.click, R.raw.collect_reward, R.raw.forward, R.raw.back,
			R.raw.popup_in, R.raw.popup_out, R.raw.reward_ready };

	// settings.xml: bonusTime 14400 s, bonusHints 3, startHints 5
	static final long BONUS_MS = 14400 * 1000L;

	// Started afresh for each test and stopped in stopServer, so every test reads the puzzle lists
	// from its own server.
	GameServer server;
	Context app;

	@Before
	public void setUp() throws Exception {
		// Points the app's list URLs at the new server before any activity starts loading.
		server = TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		// As in a fresh process: no reward timer yet, no header lock
		ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
		HeaderFragment.clickLocked = false;
		UIApplication.rewardedVideoShowing = false;
		// Cleared so shopCollectsRewardAndHasNoVideo shows that the blurred capture is made when
		// the shop opens, not left over from an earlier test.
		UIApplication.cachedBitmapSecond = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	// Runs MainActivity through create, start, resume and visible, as the launcher would. It then
	// waits up to about 10 s for the list to show rows loaded from the server and fails the test
	// if none appear.
	Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvContent);
		assertTrue(TestSupport.waitFor(() -> list.getChildCount() > 0));
		return activity;
	}

	// Reads the SoundManager's private pool so that Robolectric's ShadowSoundPool can report which
	// raw resources were played; the field is null until the pool exists.
	static SoundPool soundPool(Context context) {
		return ReflectionHelpers.getField(SoundManager.getInstance(context), "soundPool");
	}

	// The drawable resource that the background was inflated from, comparable with R.drawable ids.
	static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	// Advances the main looper's clock and runs every task due in that span, so each second passes
	// one reward-timer tick.
	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void headerShowsRewardStateAndOpensShop() throws Exception {
		Activity activity = launch();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvContent);
		TextView timer = (TextView) activity.findViewById(R.id.txtDailyRewardTimer);
		View badge = activity.findViewById(R.id.imgTimerBgd);

		// First start: the reward is ready, the header shows the collect badge
		assertEquals(R.drawable.collect_reward, background(badge));
		assertEquals(View.GONE, timer.getVisibility());

		// A tap on the badge opens the shop and locks the list for a second
		badge.performClick();
		Dialog shop = ShadowDialog.getLatestDialog();
		assertTrue(shop.isShowing());
		assertTrue(HeaderFragment.clickLocked);
		// While the lock holds, a tap on the first row starts no activity.
		list.getChildAt(0).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Collecting restarts the timer: the header counts down, ticking each second
		shop.findViewById(R.id.rlFooter).performClick();
		shop.findViewById(R.id.btnClose).performClick();
		// Runs the ticks posted when the timer restarted, which update the header.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.reward_counter, background(badge));
		assertEquals(View.VISIBLE, timer.getVisibility());
		long left = AppUtils.parseDurationMillis(timer.getText().toString());
		// Between 14,398,001 and 14,400,000 ms: the text is read a moment after the timer
		// restarted, so up to 2 s may already have gone.
		assertTrue(left > BONUS_MS - 2000 && left <= BONUS_MS);
		idle(1);
		// One idle second gives one tick, and the shown time drops by exactly 1000 ms.
		assertEquals(left - 1000, AppUtils.parseDurationMillis(timer.getText().toString()));
		// The lock set by the badge tap has lapsed within that second, so the row now opens
		// PuzzlesActivity.
		assertFalse(HeaderFragment.clickLocked);
		list.getChildAt(0).performClick();
		assertEquals(PuzzlesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// When the time comes, the header is told and shows the badge again
		idle((int) (BONUS_MS / 1000));
		assertEquals(R.drawable.collect_reward, background(badge));
		assertEquals(View.GONE, timer.getVisibility());

		// The shop button opens the shop too
		activity.findViewById(R.id.btnShop).performClick();
		// A new dialog is shown, not the closed one reopened.
		assertTrue(ShadowDialog.getLatestDialog() != shop && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void shopCollectsRewardAndHasNoVideo() throws Exception {
		Activity activity = launch();
		// The collect sound is checked below, so the pool must exist and hold that sound before
		// the shop opens.
		assertTrue(TestSupport.waitFor(() -> soundPool(app) != null && SoundManager.getInstance(app).isLoaded(R.raw.collect_reward)));
		activity.findViewById(R.id.btnShop).performClick();
		Dialog shop = ShadowDialog.getLatestDialog();

		// The background is the blurred capture of the screen
		assertNotNull(UIApplication.cachedBitmapSecond);
		ImageView background = (ImageView) shop.findViewById(R.id.imgBluredBgd);
		assertSame(UIApplication.cachedBitmapSecond, ((BitmapDrawable) background.getDrawable()).getBitmap());

		// The ready reward is collected from the footer, once
		shadowOf(soundPool(app)).clearPlayed();
		View footer = shop.findViewById(R.id.rlFooter);
		assertEquals(R.drawable.collect_reward_shop, background(footer));
		footer.performClick();
		// The 5 start hints plus the reward's 3 make 8, held in memory and saved under numOfHints.
		assertEquals(8, UIApplication.hintCount);
		assertEquals(8, UIApplication.preferences.getInt("numOfHints", 0));
		assertTrue(shadowOf(soundPool(app)).wasResourcePlayed(R.raw.collect_reward));
		assertEquals(R.drawable.reward_counter_shop, background(footer));
		// A second tap while the timer runs adds nothing.
		footer.performClick();
		assertEquals(8, UIApplication.hintCount);
		// Lets the restarted timer tick so that the shop's own countdown text is filled.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AdManager.getInstance().isRewardAvailable(app));
		long left = AppUtils.parseDurationMillis(((TextView) shop.findViewById(R.id.txtDailyRewardTimer)).getText().toString());
		assertTrue(left > BONUS_MS - 2000 && left <= BONUS_MS);

		// The one item, the rewarded video, is unavailable here
		RecyclerView items = (RecyclerView) shop.findViewById(R.id.rvContent);
		assertEquals(1, items.getChildCount());
		assertEquals("3 Hints", ((TextView) items.getChildAt(0).findViewById(R.id.txtInAppTitle)).getText().toString());
		// With no rewarded video to show, the tap only raises a toast and never marks a video as
		// showing.
		items.getChildAt(0).performClick();
		assertEquals(app.getString(R.string.rewardVideoUnavailable), ShadowToast.getTextOfLatestToast());
		assertFalse(UIApplication.rewardedVideoShowing);

		shop.findViewById(R.id.btnClose).performClick();
		assertFalse(shop.isShowing());
	}

	@Test
	public void aRecycledShopRowKeepsNothingOfItsLastItem() throws Exception {
		launch().findViewById(R.id.btnShop).performClick();
		Dialog shop = ShadowDialog.getLatestDialog();
		// after the watch-video row, the in-app rows: restore, a pack, remove ads
		ArrayList<GridPoint> rows = ReflectionHelpers.getField(shop, "shopItems");
		// Appended after the one existing row, so positions 1, 2 and 3 are restore, the pack and
		// remove ads.
		rows.add(new GridPoint(3, -1));
		rows.add(new GridPoint(1, -1));
		rows.add(new GridPoint(2, -1));
		RecyclerView list = (RecyclerView) shop.findViewById(R.id.rvContent);
		RecyclerView.Adapter adapter = list.getAdapter();
		// One holder, reused for every bind below, as a RecyclerView reuses rows while scrolling.
		RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);

		// one row bound in turn to the video, restore, remove ads, then the pack
		adapter.bindViewHolder(row, 0);
		adapter.bindViewHolder(row, 1);
		adapter.bindViewHolder(row, 3);
		// Binding remove ads sets the price area's layout weight to 60.
		assertEquals(60, ((LinearLayout.LayoutParams) row.itemView.findViewById(R.id.rlInAppPrice).getLayoutParams()).weight, 0);
		// Binding the pack after remove ads must clear the title and drop the click listener;
		// performClick returns false when no listener is set.
		adapter.bindViewHolder(row, 2);
		assertEquals("", ((TextView) row.itemView.findViewById(R.id.txtInAppTitle)).getText().toString());
		assertFalse(row.itemView.performClick());
	}

	@Test
	public void puzzleListSchedulesRewardNotification() throws Exception {
		Intent intent = new Intent(app, PuzzlesActivity.class).putExtra("selectedCategory", "animals");
		// The alarm must fall BONUS_MS after some moment within setup, so the two clock readings
		// bracket it.
		long before = ShadowSystem.currentTimeMillis();
		Robolectric.buildActivity(PuzzlesActivity.class, intent).setup();
		long after = ShadowSystem.currentTimeMillis();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The earliest scheduled alarm, taken as the reward notification.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() >= before + BONUS_MS && alarm.getTriggerAtMs() <= after + BONUS_MS);
		// what the game asks the notification to show
		Intent scheduled = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(R.drawable.ic_launcher, scheduled.getIntExtra("icon", 0));
		assertEquals(app.getString(R.string.notificationTitle), scheduled.getStringExtra("title"));
		assertEquals(app.getString(R.string.notificationMessage), scheduled.getStringExtra("text"));
		assertEquals(R.raw.reward_ready, scheduled.getIntExtra("sound", 0));
	}

	@Test
	public void soundsLoadAtStartAndPlayOnlyWhenOn() throws Exception {
		// Loaded by the start's own thread: the main looper is not run while waiting
		for (int i = 0; i < 400 && !SoundManager.getInstance(app).isLoaded(R.raw.reward_ready); i++)
			Thread.sleep(25);
		for (int sound : APP_SOUNDS)
			assertTrue(SoundManager.getInstance(app).isLoaded(sound));

		Activity activity = launch();
		// Forgets the sounds played during launch so that only the shop tap's sounds count.
		shadowOf(soundPool(app)).clearPlayed();
		activity.findViewById(R.id.btnShop).performClick();
		assertTrue(shadowOf(soundPool(app)).wasResourcePlayed(R.raw.click));
		assertTrue(shadowOf(soundPool(app)).wasResourcePlayed(R.raw.popup_in));

		// With sound off, closing the shop must not play popup_out.
		SoundManager.getInstance(app).setSoundEnabled(false);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
		assertFalse(shadowOf(soundPool(app)).wasResourcePlayed(R.raw.popup_out));
	}
}
