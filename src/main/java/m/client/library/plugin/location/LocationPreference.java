package m.client.library.plugin.location;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The location plugin's settings (such as the user's answer to the GPS question), kept in its own
 * preferences file.
 */
public class LocationPreference {

    private final SharedPreferences prefs;

    public LocationPreference(Activity activity) {
        this.prefs = activity.getSharedPreferences("location_plugin", Context.MODE_PRIVATE);
    }

    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
