/*
 * Keeps string and boolean values by key in the private preferences file "PersistantKeyStorage",
 * opened from MainActivity's context when an instance is made; missing keys read as null or false.
 */
package co.jalvenor.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.bratazo.bratazo.MainActivity;

public class PersistantKeyStorage {

    private final SharedPreferences preferences =
            MainActivity.getmContext().getSharedPreferences("PersistantKeyStorage", Context.MODE_PRIVATE);

    public String getStringValue(String key) {
        return preferences.getString(key, null);
    }

    public void setStringValue(String key, String value) {
        // apply() writes to disk later, but reads see the value at once.
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBooleanValue(String key) {
        return preferences.getBoolean(key, false);
    }
}
