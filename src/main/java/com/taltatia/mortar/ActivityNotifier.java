package com.taltatia.mortar;

import android.app.Activity;

/**
 * Registered in MortarGameActivity.s_activityNotifiers; given the activity after every resume.
 */
public interface ActivityNotifier
{
    /**
     * Called again on each resume, so it must allow repeated calls.
     */
    void setActivity(Activity activity);
}
