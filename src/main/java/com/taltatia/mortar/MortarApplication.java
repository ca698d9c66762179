package com.taltatia.mortar;

import android.app.Application;
import android.content.Context;

/**
 * The game's Application, named in the manifest; keeps the application context for helpers that
 * have no activity at hand.
 */
public class MortarApplication extends Application
{
    /**
     * Null until onCreate; code that runs before it, such as a ContentProvider's onCreate, sees
     * null.
     */
    private static Context sContext = null;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The application context outlives activities, so this static field holds no activity.
        sContext = getApplicationContext();
    }
    
    public static Context getContext()
    {
        return sContext;
    }
}
