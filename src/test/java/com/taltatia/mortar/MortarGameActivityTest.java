/*
 * Robolectric tests for MortarGameActivity and its game view, checking what reaches the native
 * engine, the dialogs, system services and static hooks. Engine messages are read from
 * EngineLog.told(), a list of strings. EngineLog.await waits for messages sent from the render
 * thread, and Android log lines are read from ShadowLog. launch keeps the ActivityController in a
 * field so that tests can later pause, resume, deliver new intents or change window focus. Several
 * classes keep static state (notifiers, engine dialogs, sound state), and tearDown resets it after
 * each test so that the next test starts from the same point.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.OpenUDID.OpenUDID_manager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MortarGameActivityTest {
    /**
     * Holds the controller of the activity launched most recently. Each launch overwrites it, so
     * lifecycle calls always go to the latest activity.
     */
    private ActivityController<MortarGameActivity> controller;

    private MortarGameActivity launch(Intent intent) {
        // setup runs create, start, post-create, resume and visible. When launch returns, the
        // activity is on screen and its onResume work has run.
        controller = Robolectric.buildActivity(MortarGameActivity.class, intent).setup();
        return controller.get();
    }

    private MortarGameActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    private static void idle() {
        // Runs main-looper work posted by broadcasts, dialog clicks and static calls, which
        // Robolectric's paused looper would otherwise hold back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The notifier list and the engine dialog map are static and would carry over into the
        // next test. SoundStateManager is reset by reporting the user as present and then pausing,
        // so a lock-screen state left by one test cannot keep sound off in the next.
        MortarGameActivity.s_activityNotifiers.clear();
        MortarDialog.sDialogs.clear();
        SoundStateManager.onRecieveUserPresent();
        SoundStateManager.onPause();
    }

    @Test
    public void launchPutsFullScreenGameViewInContainerAndPreparesServices() throws Exception {
        // The launch intent carries a view URI, so the resume check at the end of this test has a
        // launch URI to pass on.
        MortarGameActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("mortar://open/level1")));

        // The hierarchy runs from the content root to mViewContainer, and the game view's surface
        // is the container's first child.
        assertSame(activity.mView.getSurfaceView(), activity.mViewContainer.getChildAt(0));
        assertSame(activity.mViewContainer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Several services receive the activity through static fields set during launch, and each
        // must hold this same instance.
        assertSame(activity, MortarGameActivity.sActivity);
        assertSame(activity, Advertising.activity);
        assertSame(activity, PushServiceUtilities.activity);
        assertNotNull(Advertising.handler);
        assertSame(activity.mView, SoftKeyboard.sView);
        // Launch also stores an OpenUDID in private preferences under the library's key, so the
        // value is non-null after setup.
        assertNotNull(activity.getSharedPreferences(OpenUDID_manager.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(OpenUDID_manager.PREF_KEY, null));
        // The kept launch URI goes to native code on resume, once; with no native library it is logged.
        controller.pause().resume();
        // By now two resumes have happened, one inside setup and one here, and exactly one
        // matching log line is expected.
        assertEquals(1, logged("taltatia.mortar", "NotifyHandleOpenURLNative has not been registered natively"));
    }

    @Test
    public void absentServicesAreSkippedAndPresentOnesCalled() {
        // When the class is not on the classpath, CallStaticClassMethod returns null instead of
        // failing, so optional services can be skipped.
        assertNull(GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid", "onPause"));
        // The trailing arguments give the parameter type and the value. They select
        // parseInt(String), and its boxed result 42 is returned.
        assertEquals(42, GeneralUtilities.CallStaticClassMethod("java.lang.Integer", "parseInt", String.class, "42"));
        // A method that throws, such as parseInt on "x", also yields null, and so does a method
        // name that does not exist.
        assertNull(GeneralUtilities.CallStaticClassMethod("java.lang.Integer", "parseInt", String.class, "x"));
        assertNull(GeneralUtilities.CallStaticClassMethod("java.lang.Integer", "noSuchMethod"));
    }

    @Test
    public void gameKeysReachTheViewAndSystemKeysDoNot() throws Exception {
        MortarGameActivity activity = launch();

        // The activity consumes both events, BACK included, and forwards them to the engine.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // The message format is keyEvent, the action, the key code and the character. KEYCODE_A
        // down gives 0, 29 and 97 ('a'); BACK up gives 1, 4 and 0, since it has no character.
        // await is used because the messages arrive from the render thread.
        EngineLog.await("keyEvent 0 29 97");
        EngineLog.await("keyEvent 1 4 0");

        int[] systemKeys = {KeyEvent.KEYCODE_CALL, KeyEvent.KEYCODE_ENDCALL, KeyEvent.KEYCODE_HOME,
                KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_MENU};
        // These keys return false, so Android keeps handling calls, home, volume and menu itself.
        for (int key : systemKeys) {
            assertFalse(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        // The sleep gives the render thread time to deliver any system key that was forwarded, so
        // the exact count of 2 would catch it.
        Thread.sleep(100);
        assertEquals(2, countStartingWith("keyEvent"));
    }

    @Test
    public void committedTextReachesTheEngineOneCharacterAtATime() throws Exception {
        MortarGameActivity activity = launch();
        MortarGameView view = (MortarGameView) activity.mView;

        assertTrue(view.onCheckIsTextEditor());
        // While soft input is on, the view reports itself as a text editor and supplies an input
        // connection. Committing "ok!" sends each of its three characters as a separate
        // keyboardProcessCharacter message, and the count is taken with no wait.
        assertTrue(view.onCreateInputConnection(new EditorInfo()).commitText("ok!", 1));
        assertEquals(3, countStartingWith("keyboardProcessCharacter"));
        assertTrue(EngineLog.told().containsAll(Arrays.asList(
                "keyboardProcessCharacter o", "keyboardProcessCharacter k", "keyboardProcessCharacter !")));

        // Turning soft input off makes the view stop claiming to be an editor, and it returns no
        // connection for a keyboard to attach to.
        view.EnableSoftInput(false);
        assertFalse(view.onCheckIsTextEditor());
        assertNull(view.onCreateInputConnection(new EditorInfo()));
    }

    @Test
    public void touchesReachTheEngineOnTheRenderThread() throws Exception {
        MortarGameActivity activity = launch();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 34f, 0);
        // The touch goes to the surface view. The engine message carries the action and the point
        // 12,34 and comes from the render thread, hence await.
        assertTrue(activity.mView.getSurfaceView().dispatchTouchEvent(down));
        EngineLog.await("touchEvent 0 0 1 12.0,34.0");
    }

    @Test
    public void lifecycleAndFocusReachTheEngineAndNotifiers() throws Exception {
        // A one-element array lets the anonymous notifier hand back the activity it received.
        final Activity[] notified = new Activity[1];
        // The notifier is registered before launch, so creating the activity passes the new
        // instance to it.
        MortarGameActivity.s_activityNotifiers.add(new ActivityNotifier() {
            public void setActivity(Activity activity) {
                notified[0] = activity;
            }
        });
        MortarGameActivity activity = launch();
        assertSame(activity, notified[0]);
        // Launch and each lifecycle step add new sound messages, so only the latest
        // setSoundEnabled message counts.
        assertEquals("setSoundEnabled true", lastSound());

        controller.pause();
        // Pausing tells the engine to pause and to save, and it turns sound off.
        assertTrue(EngineLog.told().containsAll(Arrays.asList("onPause", "saveOnExit")));
        assertEquals("setSoundEnabled false", lastSound());

        controller.resume();
        assertEquals("setSoundEnabled true", lastSound());

        // Losing or regaining focus sends two messages each: one to the engine and one to touch
        // handling.
        controller.windowFocusChanged(false);
        assertTrue(EngineLog.told().containsAll(Arrays.asList("onFocusLost", "touchFocusChanged false")));
        controller.windowFocusChanged(true);
        assertTrue(EngineLog.told().containsAll(Arrays.asList("onFocusRetrieved", "touchFocusChanged true")));
    }

    @Test
    public void soundStaysOffUnderTheLockScreenUntilUserPresent() {
        MortarGameActivity activity = launch();
        // Screen off turns sound off at once. A later pause and resume does not turn it back on
        // until the user is present.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals("setSoundEnabled false", lastSound());

        controller.pause();
        controller.resume();
        assertEquals("setSoundEnabled false", lastSound());

        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertEquals("setSoundEnabled true", lastSound());

        // The user present while paused: the sound waits for the resume.
        controller.pause();
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertEquals("setSoundEnabled false", lastSound());
        controller.resume();
        assertEquals("setSoundEnabled true", lastSound());
    }

    @Test
    public void newIntentFromNotificationOrUrlReachesTheEngine() {
        MortarGameActivity activity = launch();

        // The fromNotification extra marks the intent as a push, and its data URI is then ignored,
        // so no LaunchedFromUrl message is sent.
        Intent push = new Intent().putExtra("com.taltatia.mortar.fromNotification", "1")
                .setData(Uri.parse("mortar://ignored"));
        controller.newIntent(push);
        assertEquals(1, countStartingWith("PushReceived"));
        assertEquals(0, countStartingWith("LaunchedFromUrl"));

        // A VIEW intent is passed on as LaunchedFromUrl with its URI text.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mortar://shop")));
        assertTrue(EngineLog.told().contains("LaunchedFromUrl mortar://shop"));

        // An intent with neither the notification extra nor data sends nothing, so both counts
        // stay unchanged.
        controller.newIntent(new Intent().putExtra("other", "x"));
        assertEquals(1, countStartingWith("PushReceived"));
        assertEquals(1, countStartingWith("LaunchedFromUrl"));
    }

    @Test
    public void quitConfirmButtonsAndCancelReachTheEngine() {
        MortarGameActivity activity = launch();
        // Dialog id 1 is the quit confirmation.
        AlertDialog quit = show(activity, 1);
        assertEquals("Quit game", shadowOf(quit).getTitle().toString());
        assertEquals("Do you want to quit the game?", shadowOf(quit).getMessage().toString());

        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(EngineLog.told().contains("confirmQuitRequest true"));

        // showDialog reuses the instance already created for id 1, so the buttons of the same quit
        // object are clicked again.
        activity.showDialog(1);
        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        activity.showDialog(1);
        quit.cancel();
        idle();
        // Pressing No and cancelling both count as refusals, so two false answers are expected in
        // total.
        assertEquals(2, Collections.frequency(EngineLog.told(), "confirmQuitRequest false"));
    }

    @Test
    public void unlicensedDialogBuyOpensTheMarketAndQuits() {
        MortarGameActivity activity = launch();
        // Dialog id 0 is the unlicensed dialog.
        AlertDialog dialog = show(activity, 0);
        assertEquals("Application not licensed", shadowOf(dialog).getTitle().toString());
        assertEquals("Buy", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Buy starts a view intent for the game's market page and also finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://market.android.com/details?id=com.taltatia.mortar", market.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failMarketCheckByResourceNameAndByRawText() {
        MortarGameActivity activity = launch();
        // Arguments that match string resource names are replaced by the text of those resources.
        activity.failMarketCheck("unlicensed_dialog_title", "quit_game_body");
        AlertDialog byName = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Application not licensed", shadowOf(byName).getTitle().toString());
        assertEquals("Do you want to quit the game?", shadowOf(byName).getMessage().toString());

        MortarGameActivity other = launch();
        // Names that match no resource are shown unchanged as the title, and the message gets a
        // fixed prefix.
        other.failMarketCheck("No such title", "code 7");
        AlertDialog raw = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No such title", shadowOf(raw).getTitle().toString());
        assertEquals("Unknown license validation error message: code 7", shadowOf(raw).getMessage().toString());

        // The positive button of this dialog finishes the second activity, which is the one the
        // controller now holds.
        raw.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void updateDialogOpensTheMarketUrlItWasGiven() {
        MortarGameActivity activity = launch();
        // The dialog opens, with ACTION_VIEW, exactly the URL passed to UpdateDialog.
        activity.UpdateDialog("market://details?id=game");
        AlertDialog update = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version available", shadowOf(update).getTitle().toString());
        assertEquals("Update", update.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=game", market.getDataString());
    }

    @Test
    public void engineDialogsAreShownByTheirId() {
        MortarGameActivity activity = launch();
        Dialog engineDialog = new AlertDialog.Builder(activity).setMessage("from engine").create();
        // Ids other than the activity's own 0 and 1 are looked up in MortarDialog.sDialogs, so the
        // engine's dialog is shown for id 17.
        MortarDialog.sDialogs.put(17, engineDialog);
        activity.showDialog(17);
        assertTrue(engineDialog.isShowing());
    }

    @Test
    public void screenResolutionAndRenderThreadEvents() throws Exception {
        MortarGameActivity activity = launch();
        // The resolution change is posted to the main looper, which is idled before waiting for
        // the render thread's resize message.
        MortarGameActivity.SetScreenResolution(640, 360);
        idle();
        EngineLog.await("resize 640x360");

        final CountDownLatch ran = new CountDownLatch(1);
        final Thread[] on = new Thread[1];
        // The latch waits up to five seconds for the runnable, and the thread check shows that it
        // did not run on the main thread.
        MortarGameActivity.QueueEventOnRenderThread(new Runnable() {
            public void run() {
                on[0] = Thread.currentThread();
                ran.countDown();
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertFalse(on[0] == Looper.getMainLooper().getThread());
    }

    @Test
    public void waitForPendingEventsReturnsOnceEarlierEventsRan() throws Exception {
        final MortarGameActivity activity = launch();
        final AtomicBoolean earlier = new AtomicBoolean();
        // This is work queued on the main looper before the wait starts, and it must have run by
        // the time waitForPendingEvents returns.
        Advertising.handler.post(new Runnable() {
            public void run() {
                earlier.set(true);
            }
        });
        final AtomicBoolean sawEarlier = new AtomicBoolean();
        // waitForPendingEvents blocks, so it runs on a separate thread while the loop below keeps
        // idling the main looper. The wait can only end after queued main-thread work has run.
        Thread caller = new Thread() {
            public void run() {
                activity.waitForPendingEvents();
                sawEarlier.set(earlier.get());
            }
        };
        caller.start();
        while (caller.isAlive()) {
            idle();
            // A short join timeout lets the loop idle again while the caller is still blocked.
            caller.join(5);
        }
        assertTrue(sawEarlier.get());
    }

    @Test
    public void restartAppSetsAnAlarmAndFinishes() {
        MortarGameActivity activity = launch(new Intent(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // restartApp schedules an alarm whose PendingIntent relaunches this activity class, and
        // then it finishes the current activity.
        activity.restartApp();
        idle();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The intent saved in the alarm's PendingIntent is read back to check which component it
        // targets.
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MortarGameActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shutdownAppFinishes() {
        MortarGameActivity activity = launch();
        activity.shutdownApp();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showWebHtmlOpensTheUrlOrAnswersFalse() {
        MortarGameActivity activity = launch();
        // showWebHtml returns true after starting a view intent for the URL.
        assertTrue(activity.showWebHtml("http://127.0.0.1/news"));
        assertEquals("http://127.0.0.1/news", shadowOf(activity).getNextStartedActivity().getDataString());

        // With checkActivities(true), startActivity fails when no activity resolves the intent.
        // showWebHtml then returns false instead of throwing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(activity.showWebHtml("nothing-handles-this:x"));
    }

    @Test
    public void localIpAddressIsReadOneCharacterAtATime() {
        // The address is exposed as a length plus one character per call, ending with -1. A null
        // address reads as length 0 with no characters.
        String ip = MortarGameActivity.getLocalIpAddress();
        int length = MortarGameActivity.lengthLocalIpAddress();
        assertEquals(ip == null ? 0 : ip.length(), length);
        StringBuilder read = new StringBuilder();
        for (int c; (c = MortarGameActivity.getLocalIpAddressCharacter()) != -1; ) {
            read.append((char) c);
        }
        assertEquals(ip == null ? "" : ip, read.toString());
        // lengthLocalIpAddress starts the reading again.
        assertEquals(length, MortarGameActivity.lengthLocalIpAddress());
        if (length > 0) {
            // After the restart, the first character comes back again.
            assertEquals(ip.charAt(0), MortarGameActivity.getLocalIpAddressCharacter());
        }
    }

    /**
     * Shows a dialog by id and returns the latest AlertDialog Robolectric has seen, which is the
     * one just shown.
     */
    private static AlertDialog show(MortarGameActivity activity, int id) {
        activity.showDialog(id);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns the last setSoundEnabled message, or null if there is none.
     */
    private static String lastSound() {
        String last = null;
        for (String message : EngineLog.told()) {
            if (message.startsWith("setSoundEnabled")) {
                last = message;
            }
        }
        return last;
    }

    /**
     * Counts the engine messages that begin with prefix.
     */
    private static int countStartingWith(String prefix) {
        int count = 0;
        for (String message : EngineLog.told()) {
            if (message.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts the log items under tag whose text equals message exactly.
     */
    private static int logged(String tag, String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                count++;
            }
        }
        return count;
    }
}
