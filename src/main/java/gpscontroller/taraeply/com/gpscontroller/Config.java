/*
 * Keeps a few app settings and the last mocked GPS position in one SharedPreferences file,
 * "PREF_APP", reached through the application context in multi-process mode. Each value has a
 * getter and a setter that open the file again on every call. The getters return false or 0 when a
 * key was never written. The setters write with commit(), which is synchronous, so the value is on
 * disk when the call returns.
 */
package gpscontroller.taraeply.com.gpscontroller;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {
    public static final String PREF_NAME = "PREF_APP";
    public static final String PREF_SETTING_FIRST = "PREF_SETTING_FIRST";
    public static final String PREF_START_AD = "PREF_START_AD";
    /**
     * The stored key strings differ from the constant names ("PREF_GPS_LATITUDE", not
     * "PREF_LAST_GPS_LATITUDE"), so changing them orphans positions already saved on devices.
     */
    public static final String PREF_LAST_GPS_LATITUDE = "PREF_GPS_LATITUDE";
    public static final String PREF_LAST_GPS_LONGITUDE = "PREF_GPS_LONGITUDE";

    public static boolean getShowSettingDialogPreference(Context _context) {
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        return  settings.getBoolean(PREF_SETTING_FIRST, false);
    }

    public static void setShowSettingDialogPreference(Context _context, boolean value) {
        SharedPreferences prefs = _context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_SETTING_FIRST, value);
        editor.commit();

    }

    public static long getADStartDatePreference(Context _context) {
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        return  settings.getLong(PREF_START_AD, 0);
    }

    public static void setADStartDatePreference(Context _context, long value) {
        SharedPreferences prefs = _context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_START_AD, value);
        editor.commit();
    }

    /**
     * Returns 0 when nothing was saved, so a caller cannot tell "never stopped" from a real
     * position at latitude 0.
     */
    public static float getLastLatitudePreference(Context _context) {
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        return  settings.getFloat(PREF_LAST_GPS_LATITUDE, 0);
    }

    /**
     * Stored as a float, so a double position loses precision here; near latitude 50, about seven
     * significant digits are kept.
     */
    public static void setLastLatitudePreference(Context _context, float value) {
        SharedPreferences prefs = _context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(PREF_LAST_GPS_LATITUDE, value);
        editor.commit();
    }

    public static float getLastLongitudePreference(Context _context) {
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        return  settings.getFloat(PREF_LAST_GPS_LONGITUDE, 0);
    }

    public static void setLastLongitudePreference(Context _context, float value) {
        SharedPreferences prefs = _context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(PREF_LAST_GPS_LONGITUDE, value);
        editor.commit();
    }

}
