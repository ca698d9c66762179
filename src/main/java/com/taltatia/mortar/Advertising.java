package com.taltatia.mortar;

import android.os.Handler;

/**
 * The running game activity and the UI-thread handler that MortarGameActivity.onCreate sets, for
 * the helpers that post work to the UI thread.
 */
public class Advertising
{
    /**
     * Null until MortarGameActivity.onCreate runs; read only after it.
     */
    public static MortarGameActivity activity = null;
    public static Handler handler = null;
}
