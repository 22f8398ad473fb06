package de.melberio.eightbitwonders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.Serializable;

/**
 * Keeps the app alive while an emulation runs, and shows the "paused" notification whose tap
 * brings the same emulation back.
 */
public final class AudioService extends Service {
	static final String CHANNEL = "emulation";
	/**
	 * A single fixed id means each post replaces the previous notification rather than adding
	 * another.
	 */
	static final int NOTIFICATION_ID = 1;

	static void start(Context context) {
		context.startService(new Intent(context, AudioService.class));
	}

	/** Posts (or replaces) the notification that reopens the emulation with the relaunch intent. */
	static void notifyPaused(Context context, Intent relaunch, String name, boolean paused) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel that already exists does not add a second one, so calling this on
		// every post is harmless.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL,
				context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
		// The extra is written into the caller's own Intent.
		relaunch.putExtra("PAUSE_FROM_NOTIFICATION", paused);
		// With request code 0 and FLAG_UPDATE_CURRENT, a later post replaces the extras of the
		// pending intent. FLAG_IMMUTABLE is required from API 31.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, relaunch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.tile_icon)
				.setContentTitle(name)
				.setContentText(context.getString(paused ? R.string.notification_paused : R.string.notification_running))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		manager.notify(NOTIFICATION_ID, notification);
	}

	/** The configuration a relaunch intent carries, or null. */
	static ControlStyles getConfiguration(Intent intent) {
		Serializable configuration = intent.getSerializableExtra("CONFIGURATION");
		// An absent extra, or one of another type, gives null.
		return configuration instanceof ControlStyles ? (ControlStyles) configuration : null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system does not restart the service after it kills the process.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
