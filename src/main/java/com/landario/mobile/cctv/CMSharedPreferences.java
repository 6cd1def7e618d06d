/*
 * Stores strings in the app's default SharedPreferences; a missing key reads as "", and putString
 * commits synchronously, returning whether the write succeeded.
 */
package com.landario.mobile.cctv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CMSharedPreferences {

    private SharedPreferences prefs;

    public CMSharedPreferences(Context ctx) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public String getString(String key) {
        return this.prefs.getString(key, "");
    }

    public boolean putString(String key, String value) {
        final SharedPreferences.Editor edit;
        edit = this.prefs.edit();
        edit.putString(key, value);
        return edit.commit();
    }
}
