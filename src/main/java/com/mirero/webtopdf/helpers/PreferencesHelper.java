/*
 * Stores and reads the chosen save-folder path as one string in the app's default shared
 * preferences. getFolderToSave returns null until a path has been set.
 */
package com.mirero.webtopdf.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirero.webtopdf.Constants;

public class PreferencesHelper {

    public static String getFolderToSave(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Constants.PREF_FOLDER_TO_SAVE, null);
    }

    public static void setFolderToSave(Context context, String path) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following read already sees the new path.
        preferences.edit()
                .putString(Constants.PREF_FOLDER_TO_SAVE, path)
                .apply();
    }
}
