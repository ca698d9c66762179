package com.taltatia.mortar;

/**
 * Keeps the game's sound off while the activity is paused or the screen is off or locked. Sound
 * comes back only when the activity is resumed and the user is present: a resume under the lock
 * screen stays silent until USER_PRESENT. The engine is told each time the state changes.
 */
public class SoundStateManager
{
    private static boolean sResumed = false;
    private static boolean sLocked = false;
    /**
     * Starts off to match sResumed, so the first onResume turns sound on.
     */
    private static boolean sSoundOn = false;
    
    public static synchronized void onPause()
    {
        sResumed = false;
        update();
    }
    
    public static synchronized void onResume()
    {
        sResumed = true;
        update();
    }
    
    public static synchronized void onRecieveScreenOff()
    {
        sLocked = true;
        update();
    }
    
    public static synchronized void onRecieveUserPresent()
    {
        // Clearing the lock does not turn sound on while the activity is paused.
        sLocked = false;
        update();
    }
    
    /**
     * Called only with the class lock held, so the engine hears each change in order.
     */
    private static void update()
    {
        boolean soundOn = sResumed && !sLocked;
        // Only changes reach the engine: a second pause in a row calls nothing.
        if (soundOn != sSoundOn)
        {
            sSoundOn = soundOn;
            NativeGameLib.setSoundEnabled(soundOn);
        }
    }
}
