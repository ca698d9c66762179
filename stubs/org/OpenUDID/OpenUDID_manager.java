package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * STAND-IN for the OpenUDID library, which no package registry serves. sync makes a device id
 * once and keeps it in the app's preferences, where later syncs find it.
 */
public class OpenUDID_manager
{
    public static final String PREFS_NAME = "openudid_prefs";
    public static final String PREF_KEY = "openudid";
    
    private static String sOpenUDID = null;
    
    public static void sync(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sOpenUDID = prefs.getString(PREF_KEY, null);
        if (sOpenUDID == null)
        {
            sOpenUDID = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREF_KEY, sOpenUDID).commit();
        }
    }
}
