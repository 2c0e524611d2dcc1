/*
 * Saves a language code in private "CommonPrefs" preferences and applies it by setting the default
 * Locale and the application's Resources configuration. loadLocale reads the saved code and passes
 * it to changeLang, so it takes effect for resources loaded afterwards.
 */
package hr.draralia.skytrack.pm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Locale;

public class LanguageManager {

	public static void saveLocale(String lang ,Activity act) {
		String langPref = "language";
		SharedPreferences prefs = act.getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(langPref, lang);
		editor.commit();
	}

	public static void loadLocale(Activity act) {
		String langPref = "language";
		SharedPreferences prefs = act.getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
		String language = prefs.getString(langPref, "");
		Log.d("LanguageManager", "loadLocale: " + language);
		changeLang(language, act);
	}

	/**
	 * An empty code, which is what loadLocale gets when nothing was saved, falls back to "hr"; a
	 * null lang throws here.
	 */
	public static void changeLang(String lang, Activity act) {
		if (lang.equalsIgnoreCase(""))
			lang = "hr";
		Locale myLocale = new Locale(lang);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		// Only the locale is set on the new Configuration. Strings loaded after this call use the
		// new language.
		act.getApplicationContext().getResources().updateConfiguration(config, null);
		Log.d("LanguageManager", "changeLang: " + lang);
		Log.d("LanguageManager", "changeLang: " + myLocale.getLanguage());
	}
}
