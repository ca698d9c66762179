package com.taltatia.mortar;

import android.app.Activity;

/**
 * The activity that push notifications are delivered to; set by MortarGameActivity.onCreate.
 */
public class PushServiceUtilities
{
    /**
     * Null until MortarGameActivity.onCreate sets it.
     */
    public static Activity activity = null;
}
