/*
 * Application object created once per process. onCreate sets the static instance, builds the
 * shared Preferences and ToastHandler, and starts Flurry when a key is configured. The rest of the
 * app reaches these through getInstance() or by casting the application context. The cast manager
 * and media server are created lazily on first request. Static helpers post notifications that
 * reopen MainActivity.
 */
package com.calremex.torrent.downloader;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.flurry.android.FlurryAgent;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.calremex.torrent.downloader.activity.MainActivity;
import com.calremex.torrent.downloader.activity.VideoCastPlayerActivity;
import com.calremex.torrent.downloader.callback.CastConsumerImpl;
import com.calremex.torrent.downloader.server.VuzeMediaServer;

public class VuzeApp extends Application {

	/** Flurry API key; analytics stay off while it is empty. */
	public static final String FLURRY_API_KEY = "";
	/** Set once the Flurry agent is started with a configured key. */
	public static boolean isFlurryEnabled = false;
	/** Receiver application of the cast device (the default media receiver). */
	public static String CAST_APP_ID = "CC1AD845";

	/**
	 * Null until onCreate runs; getInstance() and isFreeVersion() rely on it.
	 */
	private static VuzeApp instance;
	private Preferences preferences;
	private ToastHandler toastHandler;
	private VuzeMediaServer mediaServer;
	private VideoCastManager castManager;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		preferences = new Preferences(this);
		toastHandler = new ToastHandler(this);
		if (FLURRY_API_KEY.length() > 0) {
			new FlurryAgent.Builder().build(this, FLURRY_API_KEY);
			isFlurryEnabled = true;
		}
	}

	public static VuzeApp getInstance() {
		return instance;
	}

	public Preferences getPreferences() {
		return preferences;
	}

	public SharedPreferences getSharedPreferences() {
		return preferences.getPreferences();
	}

	public ToastHandler getToastHandler() {
		return toastHandler;
	}

	/**
	 * Free unless a purchase confirmed the paid version.
	 */
	public static boolean isFreeVersion() {
		return !instance.getPreferences().isPaidVersion();
	}

	/**
	 * Posts a notification whose tap brings MainActivity up with the given intent action.
	 */
	public static void sendNotification(Context context, int id, String contentLong, String contentShort, String title, String action) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(action);
		// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top and hands it the intent
		// through onNewIntent, instead of starting a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The notification id doubles as the request code, so each id keeps its own PendingIntent,
		// and FLAG_UPDATE_CURRENT refreshes its action on repeat. Posting the same id replaces the
		// earlier notification.
		PendingIntent pIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Shows contentShort when collapsed and contentLong when expanded; auto-cancel removes it
		// on tap.
		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(contentShort)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(contentLong))
				.setContentIntent(pIntent)
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	public static synchronized VideoCastManager getCastManager(Context context) {
		// Assumes the application context is a VuzeApp. The method is synchronized on the class,
		// so only one manager is created and its consumer is added once.
		VuzeApp app = (VuzeApp) context.getApplicationContext();
		if (app.castManager == null) {
			app.castManager = VideoCastManager.initialize(app, CAST_APP_ID, VideoCastPlayerActivity.class, null);
			app.castManager.addVideoCastConsumer(new CastConsumerImpl(app));
		}
		return app.castManager;
	}

	/**
	 * Synchronized on the app, so concurrent first calls still share one server.
	 */
	public synchronized VuzeMediaServer getVuzeMediaServerInstance() {
		if (mediaServer == null) {
			mediaServer = new VuzeMediaServer();
		}
		return mediaServer;
	}

	public String getAppName() {
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	public String getAppVersion() {
		try {
			// Returns null if the package lookup fails.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public String getDeviceId_2() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getDeviceName() {
		return Build.DEVICE;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getDeviceVersion() {
		return Build.VERSION.RELEASE;
	}
}
