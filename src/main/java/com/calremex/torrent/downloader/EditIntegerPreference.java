/*
 * Lets a text-entry preference save and read its value as an int by converting at the two
 * persistence hooks.
 */
package com.calremex.torrent.downloader;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * An EditTextPreference whose value is stored as an int (e.g. battery_limit).
 */
public class EditIntegerPreference extends EditTextPreference {

	public EditIntegerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// A null default becomes 0, while a non-numeric default string makes parseInt throw.
		int def = defaultReturnValue == null ? 0 : Integer.parseInt(defaultReturnValue);
		return String.valueOf(getPersistedInt(def));
	}

	@Override
	protected boolean persistString(String value) {
		// Surrounding spaces are trimmed, so " 42 " stores 42. Text that is not an int stores
		// nothing and returns false.
		try {
			return persistInt(Integer.parseInt(value.trim()));
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
