/*
 * Settings screen that edits the default SharedPreferences and forwards some changes to the
 * torrent core through a bound CoreProxyService. onCreateView loads either the about-only
 * preference set or the full set, with its validators and click handlers. onResume binds the
 * service, refreshes the summaries and starts listening for changes, and onPause undoes all three.
 * While the service is connected, a change to any key in coreFieldsMapping is sent with
 * setSetting. A change to refresh_interval restarts the updater, and a change to use_wifi_only
 * re-checks traffic. resetSettings writes the defaults in one commit, then pushes them into the
 * visible widgets and summaries.
 */
package com.calremex.torrent.downloader.fragment;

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
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.benow.transmission.model.TransmissionSession.SessionField;

import com.flurry.android.FlurryAgent;
import com.calremex.torrent.downloader.EditIntegerPreference;
import com.calremex.torrent.downloader.R;
import com.calremex.torrent.downloader.ToastHandler;
import com.calremex.torrent.downloader.VuzeApp;
import com.calremex.torrent.downloader.activity.AboutActivity;
import com.calremex.torrent.downloader.activity.FaqActivity;
import com.calremex.torrent.downloader.activity.FeaturedFeedsActivity;
import com.calremex.torrent.downloader.activity.SettingsSelectFolderActivity;
import com.calremex.torrent.downloader.service.CoreProxyService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {

    private final String FLURRYAGENT_START_EVENT = "STARTED_SETTINGS_SCREEN_FRAGMENT";
    private final String FLURRYAGENT_STOP_EVENT = "STOPPED_SETTINGS_SCREEN_FRAGMENT";

	private View v;
	private CoreProxyService proxyService;
	private SharedPreferences prefs;
	/**
	 * Preference key to core session field. Only these four keys are forwarded by
	 * onSharedPreferenceChanged.
	 */
	private static HashMap<String, SessionField> coreFieldsMapping = new HashMap<String, SessionField>();
	
	static {
		coreFieldsMapping.put("download_limit", SessionField.speedLimitDown);
		coreFieldsMapping.put("upload_limit", SessionField.speedLimitUp);
		coreFieldsMapping.put("incoming_port", SessionField.peerPort);
		coreFieldsMapping.put("download_dir",SessionField.downloadDir);
	}
	

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  v = inflater.inflate(R.layout.settings_layout, container, false);
      prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
      String action = getActivity().getIntent().getAction();
      // The PREFS_ABOUT action loads only the about resource. None of the listeners below are
      // attached, but onResume still binds the service and refreshes summaries over that smaller
      // screen.
      if (action != null && action.equals("com.calremex.torrent.downloader.PREFS_ABOUT")) {
    	  
    	  addPreferencesFromResource(R.xml.preferences_about);
    	  
      } else {
    	  
    	  addPreferencesFromResource(R.xml.preferences);
    	  
    	  // In the free version these two preferences are removed from the category. Later code
    	  // that touches battery_limit is guarded by the same check, because findPreference no
    	  // longer finds it.
    	  if (VuzeApp.isFreeVersion()) {
        	  EditIntegerPreference mBatteryLimit = (EditIntegerPreference) findPreference("battery_limit");
              CheckBoxPreference mPauseCompletedTorrents = (CheckBoxPreference) findPreference("pause_completed_torrents");
              PreferenceCategory mCategory = (PreferenceCategory) findPreference("preference_category_settings");
              mCategory.removePreference(mBatteryLimit);
              mCategory.removePreference(mPauseCompletedTorrents);
    	  }
    	  
    	// Set summary to be the user-description for the selected value
          PreferenceGroup pg = getPreferenceScreen();
          // Summaries are filled once here and refreshed again in onResume and after every change.
          for (int i= 0; i < pg.getPreferenceCount(); i++)
          {
              updateSummary(pg.getPreference(i));
          }

          // Each of these rejects an empty string, so clearing the field leaves the stored value
          // unchanged.
          findPreference("upload_limit").setOnPreferenceChangeListener(new EmptyValidator());
          findPreference("download_limit").setOnPreferenceChangeListener(new EmptyValidator());
          findPreference("incoming_port").setOnPreferenceChangeListener(new EmptyValidator());
          findPreference("refresh_interval").setOnPreferenceChangeListener(new EmptyValidator());
          if (!VuzeApp.isFreeVersion()) findPreference("battery_limit").setOnPreferenceChangeListener(new EmptyValidator());

          DialogPreference resetPref = (DialogPreference) findPreference("reset_settings");
          resetPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

              @Override
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                  // The dialog reports true for confirm. Only then are the settings reset and the
                  // change accepted; cancel rejects it.
                  if ((Boolean)newValue){
                      resetSettings();
                      return true;
                  }

                  return false;
              }

          });

          Preference faqPref = findPreference("pref_faq");
          faqPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
              @Override
              public boolean onPreferenceClick(Preference preference) {
                  Intent i = new Intent(getActivity(), FaqActivity.class);
                  startActivity(i);
                  // Returning false lets the preference's default click handling run after the
                  // activity starts.
                  return false;
              }
          });

          Preference aboutPref = findPreference("pref_about");
          aboutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

              @Override
              public boolean onPreferenceClick(Preference preference) {
                  Intent i = new Intent(getActivity(), AboutActivity.class);
                  startActivity(i);
                  return false;
              }
          });

          Preference featuredFeedsPref = findPreference("pref_featured_feeds");
          featuredFeedsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

              @Override
              public boolean onPreferenceClick(Preference preference) {
                  Intent i = new Intent(getActivity(), FeaturedFeedsActivity.class);
                  startActivity(i);
                  return false;
              }
          });

          Preference downloadDirPref = findPreference("download_dir");
          downloadDirPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

              @Override
              public boolean onPreferenceClick(Preference preference) {
                  Intent i = new Intent(getActivity(), SettingsSelectFolderActivity.class);
                  startActivity(i);
                  return false;
              }
          });

      }

	  return container == null ? null : v;
  }
  
  @Override
  public void onStart() {
      super.onStart();
      if (VuzeApp.isFlurryEnabled && !getActivity().isFinishing() && FlurryAgent.isSessionActive()) {
          FlurryAgent.logEvent(FLURRYAGENT_START_EVENT);
      }
  }
  
  @Override
  public void onStop() {
      if (VuzeApp.isFlurryEnabled && !getActivity().isFinishing() && FlurryAgent.isSessionActive()) {
          FlurryAgent.logEvent(FLURRYAGENT_STOP_EVENT);
      }
      super.onStop();
  }

  @Override
  public void onResume() {
      super.onResume();
      ToastHandler.setVisible(true);
      // Values changed while paused, for example in another activity, are not heard by the
      // listener. They are shown because the summaries are refreshed before listening starts
      // again.
      doBindService();
      updateAllSummaries();
      prefs.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onPause() {
      super.onPause();
      ToastHandler.setVisible(false);
      // Pausing disconnects the service and stops the listener, so changes made in the background
      // are not forwarded from this screen.
      doUnbindService();
      prefs.unregisterOnSharedPreferenceChangeListener(this);
  }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The value is taken raw from getAll, so text preferences reach setSetting as their stored
        // String.
        Map<String, ?> allPrefs = sharedPreferences.getAll();
        // Values are forwarded only while connected. Changes made meanwhile reach the core on the
        // next connect, through syncSettingsWithLocal, and only if the core is running.
        if (coreFieldsMapping.containsKey(key) && proxyService != null) {
            // A commit of several keys, as in bulkUpdatePreferences, calls this once for each
            // changed key. The reset values are therefore forwarded to the core too.
            proxyService.setSetting(coreFieldsMapping.get(key), allPrefs.get(key));
        }
        if (key.equals("refresh_interval") && proxyService != null) {
            // Stopping before starting the updater again makes it pick up the new interval.
            proxyService.stopTorrentUpdater();
            proxyService.runTorrentUpdater();
        }
        if (key.equals("use_wifi_only") && proxyService != null) {
            proxyService.enableOrDisableTraffic();
        }
        // Runs for every key, including keys that are not forwarded.
        updateAllSummaries();
    }

    /**
     * Only the screen's direct children are walked here. updateSummary descends into categories.
     */
    public void updateAllSummaries() {
     // Set summary to be the user-description for the selected value
        PreferenceGroup pg = getPreferenceScreen();
        for (int i= 0; i < pg.getPreferenceCount(); i++)
        {
            updateSummary(pg.getPreference(i));
        }

    }

    protected void updateSummary(Preference pref)
    {
        // Categories have no summary of their own; each child is handled recursively.
        if (pref instanceof PreferenceCategory) {
            PreferenceCategory pc = (PreferenceCategory) pref;
            for( int i = 0; i < pc.getPreferenceCount(); i++) {
                updateSummary(pc.getPreference(i));
            }
        } else {
            if (pref.getKey() != null) {
                if (pref.getKey().equals("download_limit") || pref.getKey().equals("upload_limit")) {
                    EditTextPreference limitPref = (EditTextPreference) pref;
                    // For example, text "250" becomes "250 kB/s".
                    pref.setSummary(limitPref.getText() + " kB/s");
                }
                else if (pref.getKey().equals("incoming_port")) {
                    EditTextPreference portPref = (EditTextPreference) pref;
                    pref.setSummary(portPref.getText());
                }
                else if (pref.getKey().equals("refresh_interval")) {
                    ListPreference intervalPref = (ListPreference) pref;
                    // The stored value is in milliseconds. For example, "1000" is shown as 1 in
                    // seconds through formatTimeInterval.
                    int currentIntervalMs = Integer.valueOf(intervalPref.getValue());
                    pref.setSummary(formatTimeInterval(currentIntervalMs));
                }
                else if (pref.getKey().equals("torrent_on_complete_notification")) {
                    ListPreference completeActionPref = (ListPreference) pref;
                    String currentValue = completeActionPref.getValue();
                    ArrayList<String> actions = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.settings_torrent_completed_actions)));
                    ArrayList<String> actionValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.settings_torrent_completed_action_values)));
                    // The two arrays are parallel. The stored value is looked up in the values
                    // array, and the label at the same index becomes the summary, so the value
                    // must be present there.
                    pref.setSummary(actions.get(actionValues.indexOf(currentValue)));
                }
                else if (pref.getKey().equals("download_dir")) {
                    // The summary comes from the stored string, not from the Preference, with ""
                    // when the key is unset.
                    pref.setSummary(prefs.getString("download_dir", ""));
                }
                else if (pref.getKey().equals("keep_device_awake")) {
                    pref.setSummary(R.string.keep_device_awake_summary);
                }
                else if(!VuzeApp.isFreeVersion() && pref.getKey().equals("battery_limit")) {
                    // Any "%" is stripped before parsing. The summary changes only for values from
                    // 0 to 70; for example "50" gives "50%", while 80 keeps the previous summary.
                    String limit = ((EditTextPreference)pref).getText().replace("%", "");
                    int batteryLimit = Integer.parseInt(limit);
                    if (batteryLimit <= 70 && batteryLimit >= 0) {
                        pref.setSummary(((EditTextPreference)pref).getText() + "%");
                    }
                }
            }
        }
      
    }


    
    /**
     * On connect, proxyService is set, which starts change forwarding, and local settings are
     * pushed to the core if it is running.
     */
    private ServiceConnection proxyConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
          CoreProxyService.CoreProxyBinder binder = (CoreProxyService.CoreProxyBinder) service;
          proxyService = binder.getService();
          
          // Local settings are pushed only when the core is already running. Otherwise the service
          // is just kept for forwarding later changes.
          if (proxyService.isCoreInitializedAndRunning()) {
              proxyService.syncSettingsWithLocal();
          }
          
          proxyIsBound = true;
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
          // Clearing proxyService stops forwarding. proxyIsBound stays true, so doUnbindService
          // still releases the binding.
          proxyService = null;
      }
    };
      
      /**
       * This flag is set by doBindService and cleared by doUnbindService.
       */
      boolean proxyIsBound = false;
      public void doBindService() {
        // The result of bindService is kept. If binding fails, the flag is false and
        // doUnbindService does nothing. The application context is used here and in
        // doUnbindService so that the unbind matches this binding.
        proxyIsBound = getActivity().getApplicationContext().bindService(new Intent(getActivity(),CoreProxyService.class),
                proxyConnection, Context.BIND_AUTO_CREATE);
      }

      void doUnbindService() {
          // A binding is unbound whether or not it has connected yet.
          if (proxyIsBound) {
            getActivity().getApplicationContext().unbindService(proxyConnection);
            proxyIsBound = false;
          }
      }
  
    public String formatTimeInterval(int milliSec){
        // Integer division truncates. 90000 gives "1 min", and 1500 gives 1 with the seconds
        // label.
        if(milliSec >= 1000 * 60) return new DecimalFormat("0").format(milliSec / (1000 * 60)) + " min";
        else return new DecimalFormat("0").format(milliSec / 1000) + " сек.";
    }
   
    /**
     * Widgets keep their own copies of values, so after the one commit below each visible widget
     * is set from the same defaults map.
     */
    protected void resetSettings() {
        
        Map<String, Object> defaultSettings = new HashMap<String, Object>();
        
        defaultSettings.put("download_limit", "0");
        defaultSettings.put("upload_limit", "0");
        // The external storage path plus the downloads folder name from resources.
        String defaultDir = Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.downloads_folder);
        defaultSettings.put("download_dir", defaultDir);
        defaultSettings.put("torrent_on_complete_notification", "1");
        defaultSettings.put("keep_device_awake", true);
        defaultSettings.put("use_wifi_only", false);
        defaultSettings.put("auto_start", false);
        defaultSettings.put("pause_completed_torrents", true);
        defaultSettings.put("refresh_interval", "1000");
        // Stored as an Integer, so bulkUpdatePreferences writes it with putInt, unlike the String
        // values above.
        if (!VuzeApp.isFreeVersion()) defaultSettings.put("battery_limit", 0);

        bulkUpdatePreferences(defaultSettings);
        
        // Only the first entry of the screen is updated, and it is cast to a category. Widgets in
        // other categories keep their old display.
        PreferenceCategory pc = (PreferenceCategory) getPreferenceScreen().getPreference(0);
        

        if (pc != null) {
            for( int i = 0; i < pc.getPreferenceCount(); i++) {
                
                Preference visualPref = pc.getPreference(i);
                String key = visualPref.getKey();
                
                if (key != null) {
                    if (key.equals("download_limit") || key.equals("upload_limit")) {
                        ((EditTextPreference)visualPref).setText(defaultSettings.get(key).toString());
                    } else if (key.equals("download_dir")) {
                        // Only the summary is set for the folder, because its click opens a
                        // separate folder activity.
                        visualPref.setSummary(defaultSettings.get(key).toString());
                    } else if (key.equals("keep_device_awake") || key.equals("use_wifi_only")
                            || key.equals("auto_start") || key.equals("pause_completed_torrents")) {
                        ((CheckBoxPreference)visualPref).setChecked((Boolean)defaultSettings.get(key));
                    } else if (key.equals("refresh_interval") || key.equals("torrent_on_complete_notification")) {
                        ((ListPreference)visualPref).setValue(defaultSettings.get(key).toString());
                    } else if (!VuzeApp.isFreeVersion() && key.equals("battery_limit")) {
                        ((EditIntegerPreference)visualPref).setText(defaultSettings.get(key).toString());
                    }
                }
            }
        }
        
        updateAllSummaries();
    }
      
    /**
     * bulk update preferences instead of one by one
     */
    public void bulkUpdatePreferences(Map<String, Object> source)
    {
        // This reads the same default preferences file as the prefs field.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor e = prefs.edit();
        for(String key: source.keySet()) {
            Object value = source.get(key);
            // Values of any other type are skipped without being written.
            if (value instanceof Integer)
                e.putInt(key, (Integer) value);
            else if(value instanceof Boolean)
                e.putBoolean(key, (Boolean) value);
            else if(value instanceof String)
                e.putString(key, (String) value);
            else if(value instanceof Float)
                e.putFloat(key, (Float) value);
            else if(value instanceof Long)
                e.putLong(key, (Long) value);
        }
        // commit writes synchronously, so the listener and the widget updates that follow see the
        // new values.
        e.commit();
    }
    
    private class EmptyValidator implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The new value is cast to String. Returning false for "" keeps the old value.
            return ((String)newValue).length() != 0;
        }  
    }
    
}
