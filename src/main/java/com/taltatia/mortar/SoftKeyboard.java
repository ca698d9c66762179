package com.taltatia.mortar;

/**
 * Keeps the view that the soft keyboard types into.
 */
public class SoftKeyboard
{
    /**
     * Null until Prepare runs.
     */
    static IMortarGameView sView = null;
    
    public static void Prepare(IMortarGameView view)
    {
        sView = view;
    }
}
