/*
 * Shows the preference screen and keeps it in step with the core service. onCreateView loads
 * either the about screen or the main preferences, chosen by the host intent's action, and sets up
 * the validators and the reset dialog. Between onResume and onPause the fragment is bound to
 * CoreProxyService and listens to SharedPreferences. On each change it pushes mapped keys to the
 * service, restarts the updater for refresh_interval or re-evaluates traffic for use_wifi_only,
 * then redraws every summary. resetSettings stores the defaults, mirrors them into the visible
 * widgets and refreshes the summaries.
 */
package com.calremex.torrent.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.benow.transmission.model.TransmissionSession.SessionField;

import com.calremex.torrent.downloader.service.CoreProxyService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {

	private CoreProxyService proxyService;
	boolean proxyIsBound = false;
	private SharedPreferences prefs;

	private View v;
	/**
	 * Maps preference keys to the session fields they set on the core. Keys that are not in this
	 * map, such as refresh_interval and use_wifi_only, are handled separately in
	 * onSharedPreferenceChanged.
	 */
	private static HashMap<String, SessionField> coreFieldsMapping = new HashMap<String, SessionField>();
	static {
		coreFieldsMapping.put("download_limit", SessionField.speedLimitDown);
		coreFieldsMapping.put("upload_limit", SessionField.speedLimitUp);
		coreFieldsMapping.put("incoming_port", SessionField.peerPort);
		coreFieldsMapping.put("download_dir", SessionField.downloadDir);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.settings_layout, container, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// The action is read from the host activity's intent, so one fragment class serves both
		// the about screen and the settings screen.
		String action = getActivity().getIntent().getAction();
		if (action != null && action.equals("com.calremex.torrent.downloader.PREFS_ABOUT")) {
			addPreferencesFromResource(R.xml.preferences_about);
		} else {
			addPreferencesFromResource(R.xml.preferences);

			PreferenceGroup pg = getPreferenceScreen();
			for (int i = 0; i < pg.getPreferenceCount(); i++) {
				updateSummary(pg.getPreference(i));
			}

			// Each validator rejects an empty string, so these four values can never be cleared to
			// nothing.
			findPreference("upload_limit").setOnPreferenceChangeListener(new EmptyValidator());
			findPreference("download_limit").setOnPreferenceChangeListener(new EmptyValidator());
			findPreference("incoming_port").setOnPreferenceChangeListener(new EmptyValidator());
			findPreference("refresh_interval").setOnPreferenceChangeListener(new EmptyValidator());

			DialogPreference resetPref = (DialogPreference) findPreference("reset_settings");
			resetPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean result = false;
					// newValue is the dialog's answer. Only a positive answer resets the settings.
					// Returning false keeps Android from storing the value.
					if ((Boolean) newValue) {
						resetSettings();
						result = true;
					}
					return result;
				}
			});
		}

		return container == null ? null : v;
	}

	/**
	 * Binding and listener registration here pair with their removal in onPause, so changes made
	 * while paused are never pushed to the service.
	 */
	public void onResume() {
		super.onResume();
		ToastHandler.setVisible(true);
		doBindService();
		updateAllSummaries();
		prefs.registerOnSharedPreferenceChangeListener(this);
	};

	public void onPause() {
		super.onPause();
		ToastHandler.setVisible(false);
		doUnbindService();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Map<String, ?> allPrefs = sharedPreferences.getAll();
		// The stored value is passed through unconverted. For these keys it is text, because both
		// the edit fields and resetSettings store Strings.
		if (coreFieldsMapping.containsKey(key) && proxyService != null)
			proxyService.setSetting(coreFieldsMapping.get(key), allPrefs.get(key));
		if (key.equals("refresh_interval") && proxyService != null) {
			// The updater is stopped and then started again rather than changed in place.
			proxyService.stopTorrentUpdater();
			proxyService.runTorrentUpdater();
		}
		if (key.equals("use_wifi_only") && proxyService != null) {
			proxyService.enableOrDisableTraffic();
		}
		// Summaries are redrawn for every key, including keys that have no summary.
		updateAllSummaries();
	}

	public void updateAllSummaries() {
		PreferenceGroup pg = getPreferenceScreen();
		for (int i = 0; i < pg.getPreferenceCount(); i++) {
			updateSummary(pg.getPreference(i));
		}
	}

	/**
	 * Updates a single Preference summary with its corresponding preference
	 * value
	 * 
	 * @param pref
	 *            the preference you want to update
	 */
	protected void updateSummary(Preference pref) {
		// Categories are walked recursively, so preferences nested at any depth are reached. Other
		// preferences are matched by key, and unknown keys are left as they are.
		if (pref instanceof PreferenceCategory) {
			PreferenceCategory pc = (PreferenceCategory) pref;
			for (int i = 0; i < pc.getPreferenceCount(); i++) {
				updateSummary(pc.getPreference(i));
			}
		} else {
			if (pref.getKey() == null) {
				return;
			} else if (pref.getKey().equals("download_limit") || pref.getKey().equals("upload_limit")) {
				// For example, the text "250" shows as "250 kB/s".
				pref.setSummary(((EditTextPreference) pref).getText() + " kB/s");
			} else if (pref.getKey().equals("incoming_port")) {
				pref.setSummary(((EditTextPreference) pref).getText());
			} else if (pref.getKey().equals("refresh_interval")) {
				// The list value is milliseconds stored as text, and Integer.valueOf throws if it
				// is not numeric. For example, "1000" shows as "1 sec".
				int interval = Integer.valueOf(((ListPreference) pref).getValue());
				pref.setSummary(formatTimeInterval(interval));
			} else if (pref.getKey().equals("torrent_on_complete_notification")) {
				String currentValue = ((ListPreference) pref).getValue();
				ArrayList<String> actions = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
						R.array.settings_torrent_completed_actions)));
				ArrayList<String> actionValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
						R.array.settings_torrent_completed_action_values)));
				// The label is found by position: the value's index in the values array picks the
				// same index in the labels array, so both arrays must stay in the same order. A
				// value missing from the array gives index -1, and get then throws.
				pref.setSummary(actions.get(actionValues.indexOf(currentValue)));
			} else if (pref.getKey().equals("download_dir")) {
				// The value is read from the stored preferences, not from the widget, and is empty
				// when unset.
				pref.setSummary(prefs.getString("download_dir", ""));
			} else if (pref.getKey().equals("keep_device_awake")) {
				pref.setSummary(R.string.keep_device_awake_summary);
			}
		}
	}

	/*
	 * We bind to the service. Once connected, the settings are synced with the
	 * local preferences.
	 */
	public void doBindService() {
		// proxyIsBound records whether bindService accepted the request, before any connection
		// arrives. onServiceConnected later sets it to true again.
		proxyIsBound = getActivity().getApplicationContext().bindService(new Intent(getActivity(), CoreProxyService.class),
				proxyConnection, Context.BIND_AUTO_CREATE);
	}

	/* We unbind from the service */
	void doUnbindService() {
		// proxyIsBound is true from doBindService on, so a binding that has not connected yet is
		// unbound too.
		if (proxyIsBound) {
			// Unbinds through the same application context that was used to bind.
			getActivity().getApplicationContext().unbindService(proxyConnection);
			proxyIsBound = false;
		}
	}

	/**
	 * Connection to the core proxy service
	 */
	private ServiceConnection proxyConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			CoreProxyService.CoreProxyBinder binder = (CoreProxyService.CoreProxyBinder) service;
			proxyService = binder.getService();
			// Local preferences are sent to the service only when its core is running. Otherwise
			// nothing is synced at this point.
			if (proxyService.isCoreInitializedAndRunning())
				proxyService.syncSettingsWithLocal();
			proxyIsBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the reference is cleared. proxyIsBound stays true, so onPause still unbinds.
			proxyService = null;
		}

	};

	/**
	 * Integer division truncates: 90000 ms gives "1 min", 59000 ms gives "59 sec" and 500 ms gives
	 * "0 sec".
	 */
	public String formatTimeInterval(int ms) {
		if (ms >= 60000) {
			return new DecimalFormat("0").format(ms / 60000) + " min";
		} else {
			return new DecimalFormat("0").format(ms / 1000) + " sec";
		}
	}

	protected void resetSettings() {
		Map<String, Object> defaultSettings = new HashMap<String, Object>();
		// Integer values are stored with putInt, Strings with putString. The Java type chosen here
		// fixes the stored type, and the limits are read as text.
		defaultSettings.put("download_limit", "0");
		defaultSettings.put("upload_limit", "0");
		// The default directory is the external storage root followed by the downloads_folder
		// string.
		String defaultDir = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ getResources().getString(R.string.downloads_folder);
		defaultSettings.put("download_dir", defaultDir);
		defaultSettings.put("torrent_on_complete_notification", "1");
		defaultSettings.put("keep_device_awake", false);
		defaultSettings.put("use_wifi_only", false);
		defaultSettings.put("auto_start", false);
		// Stored in milliseconds, so the summary shows "1 sec".
		defaultSettings.put("refresh_interval", "1000");

		// While the listener is registered, each key whose value changes fires
		// onSharedPreferenceChanged, so mapped defaults also reach the service.
		bulkUpdatePreferences(defaultSettings);
		// Only the screen's first item is walked, cast to a category, to bring the widgets up to
		// date.
		PreferenceCategory pc = (PreferenceCategory) getPreferenceScreen().getPreference(0);

		if (pc != null) {
			for (int i = 0; i < pc.getPreferenceCount(); i++) {
				Preference visualPref = pc.getPreference(i);
				String key = visualPref.getKey();
				if (key == null)
					continue;
				// Widgets keep their own copy of the value, so each one is set explicitly to match
				// what was just stored. For download_dir only the summary text is set.
				if (key.equals("download_limit") || key.equals("upload_limit"))
					((EditTextPreference) visualPref).setText(defaultSettings.get(key).toString());
				else if (key.equals("download_dir"))
					visualPref.setSummary(defaultSettings.get(key).toString());
				else if (key.equals("keep_device_awake") || key.equals("use_wifi_only") || key.equals("auto_start"))
					((CheckBoxPreference) visualPref).setChecked((Boolean) defaultSettings.get(key));
				else if (key.equals("refresh_interval") || key.equals("torrent_on_complete_notification"))
					((ListPreference) visualPref).setValue(defaultSettings.get(key).toString());

			}
		}
		// Runs after the widgets have changed, so the summaries reflect the new values.
		updateAllSummaries();
	}

	/**
	 * @param source
	 *            Expects a map of String keys and typed values.
	 */
	public void bulkUpdatePreferences(Map<String, Object> source) {
		// Uses the same default SharedPreferences as prefs, reached through the activity instead
		// of the application context.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		SharedPreferences.Editor e = sp.edit();
		for (String key : source.keySet()) {
			Object value = source.get(key);
			// Values of any other type, and nulls, fall through every branch and are not written.
			if (value instanceof Integer)
				e.putInt(key, (Integer) value);
			else if (value instanceof Boolean)
				e.putBoolean(key, (Boolean) value);
			else if (value instanceof String)
				e.putString(key, (String) value);
			else if (value instanceof Float)
				e.putFloat(key, (Float) value);
			else if (value instanceof Long)
				e.putLong(key, (Long) value);
		}
		// commit writes synchronously before returning, and listeners are notified of the changed
		// keys.
		e.commit();
	}

	private class EmptyValidator implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// A value that is not a String throws ClassCastException here. An empty string returns
			// false, so the old value is kept.
			String text = (String) newValue;
			return text.length() != 0;
		}
	}
}
