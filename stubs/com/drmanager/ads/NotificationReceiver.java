package com.drmanager.ads;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/*
 * Part of the drmanager stand-in: receives the alarm AdManager.scheduleNotification sets and posts
 * the notification with the given small icon, title, text (the second text as big text and
 * ticker) and sound (a raw resource).
 */
public class NotificationReceiver extends BroadcastReceiver {

	static final String ICON = "icon";
	static final String TITLE = "title";
	static final String TEXT = "text";
	static final String TEXT2 = "text2";
	static final String SOUND = "sound";

	private static final String CHANNEL = "reward";
	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + intent.getIntExtra(SOUND, 0));

		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL,
					context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			manager.createNotificationChannel(channel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(intent.getIntExtra(ICON, 0))
				.setContentTitle(intent.getStringExtra(TITLE))
				.setContentText(intent.getStringExtra(TEXT))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getStringExtra(TEXT2)))
				.setTicker(intent.getStringExtra(TEXT2))
				.setSound(sound)
				.setAutoCancel(true);

		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
