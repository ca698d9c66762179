package com.taltatia.mortar;

import android.app.Dialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialogs that the engine builds, by dialog id; MortarGameActivity.onCreateDialog shows the one
 * stored under an id other than 0 to 3.
 */
public class MortarDialog
{
    /**
     * Not synchronized: fill it and read it from one thread.
     */
    public static final Map<Integer, Dialog> sDialogs = new HashMap<Integer, Dialog>();
}
