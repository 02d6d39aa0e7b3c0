/*
 * Sets up process-wide state when the app starts. It keeps the first Application instance in a
 * static field used by getInstance and getUriTree, writes recording defaults on first launch, and
 * applies any saved language to the default locale and the app's resources.
 */
package com.dallavan.callrecorder;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;

import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.Logger;

import java.util.Locale;

public class MyApplication extends Application {
	private static MyApplication instance;

	public static Context getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		if (instance == null) {
			instance = this;
		}

		SharedPreferences prefs = AppUtils.getPreferences(this);
		// first_launch defaults to true and is written false here, so this block runs once per
		// install. It turns on recording of incoming and outgoing calls, the icon and the
		// notification.
		if (prefs.getBoolean("first_launch", true)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("first_launch", false);
			editor.putBoolean("enable_record", true);
			editor.putBoolean("enable_record_incoming", true);
			editor.putBoolean("enable_record_outgoing", true);
			editor.putBoolean("show_icon_enable", true);
			editor.putBoolean("show_notification", true);
			editor.apply();
		}

		// The language chosen in Settings takes effect here, when the app starts again.
		String language = prefs.getString("language", null);
		// With no saved language, the system locale stays in effect.
		if (language != null) {
			Locale locale = new Locale(language);
			Locale.setDefault(locale);
			Configuration config = getResources().getConfiguration();
			config.setLocale(locale);
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
	}

	/**
	 * Reads the default SharedPreferences through the static instance, so it relies on onCreate
	 * having run; it returns null until a uri_tree value is stored.
	 */
	public static String getUriTree() {
		Logger.debug("getUriTree " + instance);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		return prefs.getString("uri_tree", null);
	}
}
