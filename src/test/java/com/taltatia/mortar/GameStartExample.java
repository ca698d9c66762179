/*
 * Launches MortarGameActivity with a launcher intent, gives it window focus, and prints its title,
 * whether the fullscreen flag is set, and the view tree under the content root. It then opens
 * dialog 1 and prints its title, message and button labels. It presses the negative button and
 * idles the main looper so the click is handled. Finally it pauses, stops and destroys the
 * activity and prints each message logged under NativeGameLib.
 */
package com.taltatia.mortar;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Start: launches MortarGameActivity as the launcher would, takes it through its lifecycle and
 * prints what the screen holds and what the engine stand-in was told.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartExample {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MortarGameActivity> controller =
                Robolectric.buildActivity(MortarGameActivity.class, launch).setup();
        // Focus is given separately because setup() stops once the activity is resumed and
        // visible.
        controller.windowFocusChanged(true);
        MortarGameActivity activity = controller.get();

        System.out.println("Screen of " + activity.getTitle() + ", full screen: "
                + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0));
        print(activity.findViewById(android.R.id.content), "  ");

        activity.showDialog(1);
        // The cast expects dialog 1 to be an AlertDialog; getLatestAlertDialog returns the one
        // just shown.
        AlertDialog quit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(quit).getTitle() + " / " + shadowOf(quit).getMessage()
                + " [" + quit.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                + quit.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Teardown runs in the normal lifecycle order, so the engine log printed next covers
        // pause, stop and destroy.
        controller.pause().stop().destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeGameLib")) {
            System.out.println("Engine told: " + item.msg);
        }
    }

    /**
     * Prints the tree depth-first, two more spaces per level, and adds the text for any TextView.
     */
    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text + " "
                + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
