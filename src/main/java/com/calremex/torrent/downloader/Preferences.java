/*
 * Wraps the default shared preferences with typed getters and setters for purchase state, SD card
 * detection results and the GCM token. Every setter goes through setPreference, which writes one
 * key per call.
 */
package com.calremex.torrent.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's own values, kept in the default shared preferences beside the settings.
 */
public class Preferences {
	private final SharedPreferences prefs;

	public Preferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public SharedPreferences getPreferences() {
		return prefs;
	}

	/**
	 * The stored string, or null when the key is not set.
	 */
	public String getString(String key) {
		return prefs.getString(key, null);
	}

	/**
	 * Stores a Long or Boolean as such, anything else as its string; null removes the key.
	 */
	public void setPreference(String key, Object value) {
		// Types other than Long and Boolean become strings, so an Integer 5 is stored as "5" and
		// must be read back with getString. Reading a key with a getter of another type throws
		// ClassCastException.
		SharedPreferences.Editor e = prefs.edit();
		if (value == null) e.remove(key);
		else if (value instanceof Long) e.putLong(key, (Long) value);
		else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else e.putString(key, value.toString());
		// commit writes to disk before returning; its success result is ignored.
		e.commit();
	}

	public String getGcmToken() {
		return getString("gcm_token");
	}

	public boolean isPaidVersion() {
		// Defaults to false, so an unset key means the free version.
		return prefs.getBoolean("paid_version", false);
	}

	public void setPaidVersion(boolean paid) {
		setPreference("paid_version", paid);
	}

	public void setLastDateForQueryPurchase(long time) {
		// The long is boxed to a Long, so it is stored with putLong rather than as a string.
		setPreference("last_date_query_purchase", time);
	}

	public boolean hasSDCard() {
		return prefs.getBoolean("has_sdcard", false);
	}

	public void setHasSDCard(boolean has) {
		setPreference("has_sdcard", has);
	}

	public boolean isWritableSDCard() {
		return prefs.getBoolean("sdcard_writable", false);
	}

	public void setWritableSDCard(boolean writable) {
		setPreference("sdcard_writable", writable);
	}

	/**
	 * The card's root folder, or null when no card was found.
	 */
	public String getExternalSDCardRootDir() {
		return getString("sdcard_root_dir");
	}

	public void setExternalSDCardRootDir(String dir) {
		setPreference("sdcard_root_dir", dir);
	}

	/**
	 * The app's own download folder on the card (always writable), or null.
	 */
	public String getVuzeSDCardRootDir() {
		return getString("sdcard_vuze_root_dir");
	}

	public void setVuzeSDCardRootDir(String dir) {
		setPreference("sdcard_vuze_root_dir", dir);
	}
}
