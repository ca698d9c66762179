package com.taltatia.mortar;

import android.os.Bundle;
import android.util.Log;

/**
 * STAND-IN for the native game library (the C++ engine loaded through JNI), which can't be had
 * here. It holds the calls that the Java layer makes into the engine and only logs, under the tag
 * "NativeGameLib", what each one was told; it runs no game.
 */
public class NativeGameLib
{
    private static final String TAG = "NativeGameLib";
    private static final Object sSyncObj = new Object();
    
    private static void told(String what)
    {
        Log.i(TAG, what);
    }
    
    public static Object GetSyncObj()
    {
        return sSyncObj;
    }
    
    public static void PushReceived(Bundle extras, boolean whileRunning)
    {
        told("PushReceived " + (extras == null ? null : extras.keySet()) + " " + whileRunning);
    }
    
    public static void LaunchedFromUrl(String url)
    {
        told("LaunchedFromUrl " + url);
    }
    
    public static void onFocusRetrieved()
    {
        told("onFocusRetrieved");
    }
    
    public static void onFocusLost()
    {
        told("onFocusLost");
    }
    
    public static void confirmQuitRequest(boolean quit)
    {
        told("confirmQuitRequest " + quit);
    }
    
    public static void keyboardProcessCharacter(char c)
    {
        told("keyboardProcessCharacter " + c);
    }
    
    public static void onPause()
    {
        told("onPause");
    }
    
    public static void saveOnExit()
    {
        told("saveOnExit");
    }
    
    public static void surfaceCreated()
    {
        told("surfaceCreated");
    }
    
    public static void resize(int width, int height)
    {
        told("resize " + width + "x" + height);
    }
    
    public static void step()
    {
    }
    
    public static void keyEvent(int action, int keyCode, int unicodeChar)
    {
        told("keyEvent " + action + " " + keyCode + " " + unicodeChar);
    }
    
    public static void touchEvent(int action, int actionPointerId, int[] pointerIds, float[] xs, float[] ys)
    {
        told("touchEvent " + action + " " + actionPointerId + " " + pointerIds.length + " " + xs[0] + "," + ys[0]);
    }
    
    public static void touchFocusChanged(boolean hasFocus)
    {
        told("touchFocusChanged " + hasFocus);
    }
    
    public static void setSoundEnabled(boolean enabled)
    {
        told("setSoundEnabled " + enabled);
    }
}
