package com.drmanager.ads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/*
 * Stand-in for the outside drmanager library's AdManager. Ads are no-ops. The daily reward timer
 * is real: the next reward time is kept in SharedPreferences (0 at first, so the first reward is
 * ready at once), and while someone listens the listeners are ticked about once a second on the
 * main thread and told once when the reward is ready. scheduleNotification really schedules the
 * notification with AlarmManager; NotificationReceiver posts it.
 */
public class AdManager {

	private static final String PREFS = "drmanager";
	private static final String NEXT_REWARD = "nextRewardAt";

	private static AdManager instance;

	private ArrayList<AdEventListener> listeners = new ArrayList<AdEventListener>();
	private Handler handler = new Handler(Looper.getMainLooper());
	// Kept from the calls that give one, for the prefs the ticks read
	private Context appContext;
	// The listeners were told the reward is ready
	private boolean readySent = false;

	private Runnable ticker = new Runnable() {
		@Override
		public void run() {
			tick();
		}
	};

	public static synchronized AdManager getInstance() {
		if (instance == null)
			instance = new AdManager();
		return instance;
	}

	public void scheduleNotification(Context context, long delayMs, int smallIconRes, String title, String text, String text2, int soundRawRes) {
		remember(context);
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.putExtra(NotificationReceiver.ICON, smallIconRes);
		intent.putExtra(NotificationReceiver.TITLE, title);
		intent.putExtra(NotificationReceiver.TEXT, text);
		intent.putExtra(NotificationReceiver.TEXT2, text2);
		intent.putExtra(NotificationReceiver.SOUND, soundRawRes);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		// One pending reward notification: a new call replaces the previous one
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, flags);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pending);
	}

	public void addListener(AdEventListener listener) {
		if (listeners.contains(listener))
			return;
		listeners.add(listener);
		if (appContext != null) {
			boolean ready = isRewardAvailable(appContext);
			sendState(listener, ready);
			if (ready)
				readySent = true;
		}
		handler.removeCallbacks(ticker);
		handler.postDelayed(ticker, 1000);
	}

	public void registerListener(AdEventListener listener) {
		addListener(listener);
	}

	public void removeListener(AdEventListener listener) {
		listeners.remove(listener);
	}

	public void unregisterListener(Object listener) {
		listeners.remove(listener);
	}

	public boolean isRewardAvailable(Context context) {
		remember(context);
		return System.currentTimeMillis() >= prefs(context).getLong(NEXT_REWARD, 0);
	}

	public void startRewardTimer(Context context, long intervalMs) {
		remember(context);
		prefs(context).edit().putLong(NEXT_REWARD, System.currentTimeMillis() + intervalMs).commit();
		readySent = false;
		handler.removeCallbacks(ticker);
		handler.post(ticker);
	}

	public void onActivityResumed(Object activity) {}

	public void onActivityStopped(Object activity) {}

	public void release(Context context) {}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// The latest context is kept; the first one starts the ticks for listeners added before it
	private void remember(Context context) {
		boolean first = appContext == null;
		appContext = context.getApplicationContext();
		if (first) {
			handler.removeCallbacks(ticker);
			handler.post(ticker);
		}
	}

	private void tick() {
		handler.removeCallbacks(ticker);
		if (appContext == null || listeners.isEmpty())
			return;
		boolean ready = isRewardAvailable(appContext);
		if (ready && readySent)
			return;
		readySent = ready;
		for (AdEventListener listener : new ArrayList<AdEventListener>(listeners))
			sendState(listener, ready);
		if (!ready)
			handler.postDelayed(ticker, 1000);
	}

	private void sendState(AdEventListener listener, boolean ready) {
		if (ready) {
			listener.onRewardReady();
		} else {
			long endTime = prefs(appContext).getLong(NEXT_REWARD, 0);
			listener.onRewardTimer(endTime);
			listener.showRewardTimer(endTime);
			listener.onCountdownTick(Math.max(0, endTime - System.currentTimeMillis()));
		}
	}
}
