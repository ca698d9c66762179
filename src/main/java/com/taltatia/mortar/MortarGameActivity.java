/*
 * Hosts the game's native rendering view full screen and ties Android lifecycle, input and intent
 * events to the native game library and to optional services reached by class name through
 * GeneralUtilities. onCreate builds the view, creates the UI-thread Handler stored in
 * Advertising.handler and publishes this activity in sActivity, so the static helpers that post to
 * that handler or queue render-thread work need onCreate to have run first. Key presses, committed
 * soft-keyboard text, focus changes and screen broadcasts are passed on to the view, NativeGameLib
 * or SoundStateManager. A URI that launched or re-launched the activity is held in s_uri and sent
 * to native code on the next onResume. License and update messages use numbered dialogs whose
 * builders are prepared just before showDialog and consumed in onCreateDialog.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.OpenUDID.OpenUDID_manager;

public class MortarGameActivity extends Activity
{
    private static final int MENU_REQUEST_CODE = 69;
    
    /**
     * Set in onCreate; the static helpers QueueEventOnRenderThread and SetScreenResolution reach
     * the view through it.
     */
    public static MortarGameActivity    sActivity   = null;
    /**
     * Each notifier is handed the current activity on every onResume, so entries added before a
     * restart are re-pointed at the new instance.
     */
    public static List<ActivityNotifier> s_activityNotifiers = new ArrayList<ActivityNotifier>();

    /**
     * Snapshot taken by lengthLocalIpAddress and read one character at a time by
     * getLocalIpAddressCharacter; size and index below belong to the same snapshot.
     */
    private static String private_ip;
    private static int private_ip_size = 0;
    private static int private_ip_index = 0;

    /**
     * Created in onCreate; the lifecycle, key and focus handlers all use it without a null check,
     * so they rely on onCreate having run.
     */
    IMortarGameView     mView       = null;
    public FrameLayout  mViewContainer = null;
    boolean             inMenu      = false;
    
    /**
     * URI waiting to be sent to native code; set from the launch or new intent and cleared in
     * onResume after it is sent.
     */
    private static Uri s_uri = null;
    
    // Dialog builders, kept until the matching dialog is created in onCreateDialog()
    // and released right after.
    private AlertDialog.Builder failMarketCheckDialogBuilder = null;
    private AlertDialog.Builder UpdateDialogBuilder = null;
    
    
    /**
     * Re-lays out the view and returns the surface holder to layout-driven sizing, so a fixed size
     * set earlier by SetScreenResolution stops applying after a rotation or other configuration
     * change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.i("Mortar.Taltatia", "OnConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        this.mView.forceLayout();
        this.mView.getHolder().setSizeFromLayout();
    }
    
    /**
     * The runnable runs on the view's render thread, not the caller's; this needs sActivity and
     * its view to exist.
     */
    public static void QueueEventOnRenderThread(Runnable event)
    {
        sActivity.mView.queueEvent(event);
    }

    /**
     * The work is posted to the UI-thread handler because the surface holder is changed there; the
     * call returns before the size is applied.
     */
    public static void SetScreenResolution(final int width, final int height)
    {
        Advertising.handler.post(new Runnable() {
            public void run()
            {
                try
                {
                    // The surface buffer size and the view's own record of the size are updated
                    // together so rendering and input agree; an exception from either is only
                    // logged.
                    sActivity.mView.getHolder().setFixedSize(width, height);
                    sActivity.mView.UpdateScreenSize(width, height);
                }
                catch (Exception e)
                {
                    Log.i("taltatia.Mortar", "Failed to set screen resolution, reason: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * Passes the same result, by class and method name, to each of these five services in this
     * order.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
      
        GeneralUtilities.CallStaticClassMethod(
            "com.taltatia.bricknet.FacebookAndroid", "onActivityResult",
            int.class, int.class, Intent.class,
            requestCode, resultCode, data);
        
        GeneralUtilities.CallStaticClassMethod(
            "com.taltatia.bricknet.GoogleAndroidDelegate", "onActivityResult",
            int.class, int.class, Intent.class,
            requestCode, resultCode, data);
        
        GeneralUtilities.CallStaticClassMethod(
            "com.taltatia.bricknet.GoogleSocialService", "onActivityResult",
            int.class, int.class, Intent.class,
            requestCode, resultCode, data);
        
        GeneralUtilities.CallStaticClassMethod(
            "com.taltatia.bricknet.KakaoAndroid", "onActivityResult",
            int.class, int.class, Intent.class,
            requestCode, resultCode, data);
        
        GeneralUtilities.CallStaticClassMethod(
            "com.taltatia.bricknet.GooglePlayBillingService", "onActivityResult",
            int.class, int.class, Intent.class,
            requestCode, resultCode, data);
    }
    
    /**
     * Posts a marker runnable to the UI handler and blocks until it has run; since the handler
     * runs posts in order, earlier posted work has run by then too.
     */
    public void waitForPendingEvents()
    {
        final Semaphore sema = new Semaphore(0);
        Advertising.handler.post(new Runnable()
        {
            public void run() {
                try
                {
                    sema.release();
                }
                catch (Exception e) {}
            }
        });

        try
        {
            // Waits at most 100 ms; the result of tryAcquire is ignored, so a timeout and a
            // completed wait look the same to the caller.
            sema.tryAcquire(100, TimeUnit.MILLISECONDS);
        }
        catch (Exception e) {}
    }
    
    /**
     * Reads KITKAT and the SYSTEM_UI_FLAG constants by reflection so the code still loads on older
     * SDKs; any missing field or method, or any other failure, leaves the system UI unchanged.
     */
    private void SetImmersiveMode()
    {
        try
        {
            Field FLD_KITKAT = Build.VERSION_CODES.class.getField("KITKAT");
            if (Build.VERSION.SDK_INT >= FLD_KITKAT.getInt(Build.VERSION_CODES.class) 
                && this.mView != null)
            {
                Method method = View.class.getMethod("setSystemUiVisibility", int.class);
                int value = 0;
                // The six flags are ORed into one mask, hiding the navigation and status bars with
                // sticky immersive behavior while keeping the layout stable; the instance argument
                // to getInt is ignored for these static fields.
                value |= View.class.getDeclaredField("SYSTEM_UI_FLAG_IMMERSIVE_STICKY").getInt(this.mView.getSurfaceView());
                value |= View.class.getDeclaredField("SYSTEM_UI_FLAG_LAYOUT_STABLE").getInt(this.mView.getSurfaceView());
                value |= View.class.getDeclaredField("SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION").getInt(this.mView.getSurfaceView());
                value |= View.class.getDeclaredField("SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN").getInt(this.mView.getSurfaceView());
                value |= View.class.getDeclaredField("SYSTEM_UI_FLAG_HIDE_NAVIGATION").getInt(this.mView.getSurfaceView());
                value |= View.class.getDeclaredField("SYSTEM_UI_FLAG_FULLSCREEN").getInt(this.mView.getSurfaceView());
                method.invoke(this.mView.getSurfaceView(), value);
            }
        }
        catch(NoSuchFieldException e) {}
        catch(NoSuchMethodException e) {}
        catch(Exception e) {}
    }
    
    /**
     * Runs on the UI thread so it can be called from any thread.
     */
    public void restartApp() 
    {
        runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Schedules a copy of the launch intent to start the activity again 1000 ms from
                // now, then finishes this instance; FLAG_CANCEL_CURRENT replaces any earlier
                // pending restart.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, PendingIntent.getActivity(MortarGameActivity.this.getBaseContext(), 0, new Intent(getIntent()), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                finish();
            }
        });
    }

    
    /**
     * Returns false for call, end-call, home, volume and menu keys so the system handles them, for
     * example volume changes; every other key, including back, goes to the view and is reported
     * handled.
     */
    protected boolean ProcessKeyEvent(int keyCode, KeyEvent ev)
    {
        boolean handled = false;
        
        switch (keyCode)
        {
        // These keys are left to the system; all others are passed to the game view.
        case KeyEvent.KEYCODE_CALL:
        case KeyEvent.KEYCODE_ENDCALL:
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_MENU:
            break;
            
        default:
            mView.RegisterKeyEvent(ev);
            handled = true;
            break;
        }
        
        return handled;
    }
    
    /**
     * Down and up events take the same path, so a key is either always or never passed to the
     * view.
     */
    public boolean onKeyDown(int keyCode, KeyEvent ev)
    {
        return ProcessKeyEvent(keyCode, ev);
    }

    public boolean onKeyUp(int keyCode, KeyEvent ev)
    {
        return ProcessKeyEvent(keyCode, ev);
    }

    
    /**
     * Order matters: the view must exist before SetImmersiveMode, which checks mView, and
     * Advertising.handler must be created before it is handed to AndroidLocationService.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        //Setup OpenUDID
        OpenUDID_manager.sync(this);

        // Receive Screen on / Off events
        // declare the intent filter
        final IntentFilter ScreenOnOffIntentFilter = new IntentFilter("android.intent.action.SCREEN_ON");
        // SCREEN_ON is registered too, but ScreenReceiver acts only on SCREEN_OFF and
        // USER_PRESENT.
        ScreenOnOffIntentFilter.addAction("android.intent.action.SCREEN_OFF");
        ScreenOnOffIntentFilter.addAction("android.intent.action.USER_PRESENT");
        final ScreenReceiver ScreenOnOffReceiver = new ScreenReceiver();
        registerReceiver(ScreenOnOffReceiver, ScreenOnOffIntentFilter);

        
        //Set audio streams for back/fore-ground.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        Log.i("Version SDK", Build.VERSION.SDK_INT + "");
        // Full screen is set below Honeycomb (API 11) and from Ice Cream Sandwich (API 14) up, so
        // API 11 to 13 keep the window decoration.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            //if is smaller than Honeycomb we activate the full screen
            //if is higher or equals to ich we activate the full screen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            Log.i("Setting", "fullscreen");
        }
        
        // The container holds the surface view and becomes the whole content view.
        mViewContainer = new FrameLayout(getApplication());
        mView          = MortarGameView.Construct(getApplication(), this);
        mViewContainer.addView(mView.getSurfaceView());
        this.setContentView(mViewContainer);
        
        //Will attempt to set any possible device buttons to immersive mode
        SetImmersiveMode();
        
        // Publishes this activity to static holders; the Handler is created here on the UI thread,
        // so runnables posted to it later run on the UI thread.
        Advertising.activity = this;
        PushServiceUtilities.activity = this;
        sActivity = this;
        IDSPlatform.setActivity(this);
        Advertising.handler = new Handler();
        //Setting android location service activity and handler
        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.AndroidLocationService", "setActivity", Activity.class, this);
        // Hands the same UI handler to the location service.
        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.AndroidLocationService", "setHandler", Handler.class, Advertising.handler);
        
        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid",  "setActivity", Activity.class, this);
        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.TwitterAndroid", "setActivity", Activity.class, this);
        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.GoogleAndroidDelegate",  "setActivity", Activity.class, this);
        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.GoogleSocialService",  "setActivity", Activity.class, this);
        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.GoogleDeepLinkService",  "handleDeepLink", Intent.class, this.getIntent());
        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.GooglePlayBillingService",  "setActivity", Activity.class, this);
        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.SkyNet_BricknetIAP",  "setActivity", Activity.class, this);
        GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.GameCircleManager",  "setActivity", Activity.class, this);
        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.KakaoAndroid",  "setActivity", Activity.class, this);
        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid",  "onCreate",
                Bundle.class, Activity.class,
                savedInstanceState, this);
        
        // Only stores the intent's data URI; sending it to native code waits for onResume.
        HandleOpenURL(this.getIntent());
        
        InitLicense();
        mView.EnableSoftInput(true);
        KeyboardTextInputListener keyboard_listener = new KeyboardTextInputListener();
        mView.setTextInputListener(keyboard_listener);
        SoftKeyboard.Prepare(mView);
    }
    
    public static void showLocalIpAddress()
    {
        Log.e("taltatia.Mortar", "Local IP: " + MortarGameActivity.getLocalIpAddress());
    }

    public static int lengthLocalIpAddress()
    {
        private_ip = MortarGameActivity.getLocalIpAddress();
        private_ip_size = 0;
        private_ip_index = 0;
        if (null != private_ip)
        {
            private_ip_size = private_ip.length();
        }
        return private_ip_size;
    }

    /**
     * Returns the next character as an int and advances the shared index; -1 means no snapshot or
     * the end was reached, so lengthLocalIpAddress must be called first to restart.
     */
    public static int getLocalIpAddressCharacter()
    {
        if (null != private_ip)
        {
            if (private_ip_size > 0)
            {
                if (private_ip_index < private_ip_size)
                {
                    return private_ip.charAt(private_ip_index++);
                }
            }
        }
        return -1;
    }

    /**
     * Returns the text of the first non-loopback address found, in interface enumeration order,
     * which may be IPv4 or IPv6; null when there is none or enumeration fails.
     */
    public static String getLocalIpAddress() {
        Log.e("taltatia.Mortar", "getLocalIpAddress");
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {

                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("taltatia.Mortar", ex.toString());
        }
        return null;
    }   
        
    /**
     * Posts finish() to the UI thread so it can be called from any thread.
     */
    public void shutdownApp() 
    {
        runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                finish();
            }
        });
    }
    
    /**
     * The sound manager and view are paused before the native library, and a save is made on every
     * pause, not only on exit.
     */
    @Override
    protected void onPause()
    {
        SoundStateManager.onPause();
        mView.onPause();
        super.onPause();
        
        GeneralUtilities.CallStaticClassMethod(
                "com.taltatia.bricknet.FacebookAndroid", "onPause");
        
        GeneralUtilities.CallStaticClassMethod(
                "com.taltatia.mortar.Provider_AdColonyBackend", "onPause");
        
        NativeGameLib.onPause();
        
        // Save the game whenever the app is paused.
        NativeGameLib.saveOnExit();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        GeneralUtilities.CallStaticClassMethod(
                "com.taltatia.bricknet.FacebookAndroid", "onSaveInstanceState",
                Bundle.class, outState);
    }
    
    /**
     * Runs under the native library's sync object; if the native method is not registered, the
     * resulting Error is caught and the URL is dropped after a log line.
     */
    public static void NotifyHandleOpenURL(Uri launchURI)
    {
        synchronized (NativeGameLib.GetSyncObj())
        {
            // If not running, the native function is not found : fail silently
            try
            {
                // send url over native call
                NotifyHandleOpenURLNative(launchURI.toString());
            }
            catch (java.lang.Error e)
            {
                Log.i("taltatia.mortar", "NotifyHandleOpenURLNative has not been registered natively");
            }
        }
    }
    
    /**
     * Keeps only the latest data URI; a null URI clears any pending one.
     */
    private void HandleOpenURL(Intent intent)
    {
        s_uri = intent.getData();
    }
    
    /**
     * The view is resumed before the pending URI is sent, and each notifier is re-pointed to this
     * instance before sound resumes.
     */
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        mView.onResume();

        GeneralUtilities.CallStaticClassMethod(
                "com.taltatia.bricknet.FacebookAndroid", "onResume");
        
                GeneralUtilities.CallStaticClassMethod(
                "com.taltatia.mortar.Provider_AdColonyBackend", "onResume",
                        Activity.class, this);
          
        // s_uri is cleared once sent, so each URI reaches native code once.
        if(s_uri != null)
        {
            NotifyHandleOpenURL(s_uri);
            s_uri = null;
        }
        
        for(ActivityNotifier notifier : s_activityNotifiers) 
        {
            notifier.setActivity(this);
        }
        
        SoundStateManager.onResume();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        GeneralUtilities.CallStaticClassMethod(
                "com.taltatia.mortar.Provider_FlurryBackend", "onStart");
    }
    
    @Override
    protected void onStop()
    { 
        super.onStop();
        
        GeneralUtilities.CallStaticClassMethod(
                "com.taltatia.mortar.Provider_FlurryBackend", "onStop");
    }
    
    /**
     * The new intent's data URI is stored for the next onResume, and the intent is also checked
     * here for a notification launch or a URL launch.
     */
    @Override
    protected void onNewIntent (Intent intent) 
    {
        HandleOpenURL(intent);
        
        // Notifies Google Play Services in case the deep link belongs to Google 
        GeneralUtilities.CallStaticClassMethod(
                "com.taltatia.bricknet.GoogleDeepLinkService", "handleDeepLink",
                Intent.class, intent);
        
        final Bundle extras = intent.getExtras();
        Log.i("com.taltatia.mortar", "Checking intent for launch from Notification or URL, onNewIntent");

        // Two types of input from the app launch are of interest:
        // 1.  Was the app launched from a notification?
        //      - In this case, notify the C++ to allow for any context specific processing
        //        to be done.
        // 2.  Was the app launched from a custom URL intent?
        //      - Notify the C++ of the URL so it can handle the request
       
        boolean wasLaunchedFromPushNotification = false;
        
        Bundle currentIntentExtras = intent.getExtras();
        if (currentIntentExtras != null) 
        {
            // Any non-null value under this extra marks a notification launch; the whole extras
            // bundle then goes to PushReceived and URL handling is skipped.
            String launchedFromLocalNotification = currentIntentExtras.getString("com.taltatia.mortar.fromNotification");
            if (launchedFromLocalNotification != null)
            {
                Log.i("com.taltatia.mortar", "has fromNotification: " + launchedFromLocalNotification);
                //set the flag indicating this was a launch from push notification
                wasLaunchedFromPushNotification = true;
                // pass extras into PushReceived
                NativeGameLib.PushReceived(extras, false);
            }
            else
            {
                Log.i("com.taltatia.mortar", "fromNotification is null");
            }
           
        }
        //check if the activity has been flagged as being launched from push
        if (!wasLaunchedFromPushNotification)
        {
            // Only when the intent did not come from a notification is its URI passed to
            // LaunchedFromUrl; the same URI was stored above, so it is also sent through
            // NotifyHandleOpenURL on the next onResume.
            Uri launchuri = intent.getData();
            if(launchuri != null)
            {
                Log.i("com.taltatia.mortar", "launchURI is: " + launchuri.toString());
                // pass the uri string into LaunchedFromUrl - so the link can be handled 
                // appropriately
                NativeGameLib.LaunchedFromUrl(launchuri.toString());
            
            }
            else
            {
                Log.i("com.taltatia.mortar", "launchuri is null");
            }
        }
    }
    
    /**
     * Focus gain and loss go to both the native library and the touch handler; immersive mode is
     * reapplied on each gain because the system can restore the bars while focus is away.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {
            NativeGameLib.onFocusRetrieved();
            mView.getTouchInputHandler().onFocusRetrieved();
            
            //Will attempt to set any possible device buttons to immersive mode whenever focus is returned to the App.
            SetImmersiveMode();
        }
        else
        {
            NativeGameLib.onFocusLost();
            mView.getTouchInputHandler().onFocusLost();
        }
    }
    
    @Override
    protected void onDestroy() 
    {
        Log.i("com.taltatia.mortar","onDestroy called");
        super.onDestroy();
        CleanupLicense();
        
        // Kill the process so nothing of it outlives the activity.
        android.os.Process.killProcess(android.os.Process.myPid());  
        
        GeneralUtilities.CallStaticClassMethod(
                "com.taltatia.bricknet.FacebookAndroid", "onDestroy");
    }
    
    /**
     * Returns 0 when either argument is null or no resource of that name and type exists in this
     * package, so 0 marks a missing resource for callers.
     */
    final int getLocalResourceIdentifier(String resourceName, String resourceType)
    {
        if (resourceName != null && resourceType != null)
            return getResources().getIdentifier(resourceName, resourceType, getPackageName());
        else
            return 0;
    }
    
    /**
     * Treats both arguments as string resource names. Example: if messageText names an existing
     * string, the localized dialog is used; otherwise the raw text is shown after a fixed prefix,
     * and the title is localized if it resolves or else shown as given.
     */
    public final void failMarketCheck(String titleName, String messageText)
    {
        Log.e("taltatia.Mortar", "Market check failed, message: " + messageText);
        
        int titleID   = getLocalResourceIdentifier(titleName, "string");
        int messageID = getLocalResourceIdentifier(messageText, "string");
        
        // A resolved message selects the resource-id path, even when the title did not resolve.
        if (messageID != 0/* invalid string resource handle*/)
        {
            failMarketCheck(titleID, messageID);
        }
        else
        {
            // TBD - not localised
            failMarketCheck_RawStrings(titleID != 0 ? getResources().getString(titleID) : titleName, "Unknown license validation error message: " + messageText);
        }
    }
    
    /**
     * Builds a non-cancelable dialog whose only button shuts the app down; the builder is held in
     * a field for onCreateDialog to consume.
     */
    public final void failMarketCheck(int titleDialog, int messageDialog)
    {
        Log.e("taltatia.Mortar", "Market check failed, titleID: " + titleDialog + ", messageID: " + messageDialog);
        
        failMarketCheckDialogBuilder =
            new AlertDialog.Builder(MortarGameActivity.this)
            .setCancelable(false)
            .setMessage(messageDialog)
            .setOnKeyListener(new AlertDialogKeyListener())
            .setPositiveButton(R.string.quit_button, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        shutdownApp();
                    }
                });
        
        if (titleDialog != 0/* invalid string resource handle */)
        {
            failMarketCheckDialogBuilder . setTitle(titleDialog);
        }
        
        // Id 2 makes onCreateDialog create the dialog from the builder just stored.
        showDialog(2);
    }
    
    /**
     * Offers to open Marketplace as a view URI; the second button just closes the dialog and the
     * game continues.
     */
    public final void UpdateDialog(final String Marketplace)
    {           
       UpdateDialogBuilder =
            new AlertDialog.Builder(MortarGameActivity.this)
            .setTitle(R.string.new_version_title)
            .setMessage(R.string.new_version_body)
            .setOnKeyListener(new AlertDialogKeyListener())
            .setCancelable(true)
            .setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A URI with no matching app is logged and the dialog closes without
                        // further action.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Marketplace));
                        try
                        {
                            startActivity(intent);
                        }
                        catch(ActivityNotFoundException ex)
                        {
                            Log.i("taltatia.Mortar", "UpdateDialog: no app for " + Marketplace);
                        }
                    }
                })
            .setNegativeButton(R.string.play_button, new DialogInterface.OnClickListener()
                {
                    // Empty on purpose: the dialog closes when the button is clicked.
                    public void onClick(DialogInterface dialog, int which)
                    {
                    
                    }
                });
        
        // Dialog 3 is built anew, so each call uses its own Marketplace URL.
        removeDialog(3);
        showDialog(3);
    }

    
    /**
     * Same as the resource-id variant but with plain strings; a null title leaves the dialog
     * without a title.
     */
    public final void failMarketCheck_RawStrings(String titleDialog, String messageDialog)
    {
        failMarketCheckDialogBuilder =
            new AlertDialog.Builder(MortarGameActivity.this)
                .setCancelable(false)
                .setMessage(messageDialog)
                .setOnKeyListener(new AlertDialogKeyListener())
                .setPositiveButton(R.string.quit_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            shutdownApp();
                        }
                    });
        
        if (titleDialog != null)
        {
            failMarketCheckDialogBuilder . setTitle(titleDialog);
        }
        
        showDialog(2);
    }
    
    /**
     * Consumes every key except home and back, so stray presses cannot act on the dialog; on a
     * non-cancelable dialog back still does not close it.
     */
    private static class AlertDialogKeyListener implements DialogInterface.OnKeyListener
    {
        /**
         * Returning true marks the key consumed; false leaves home and back to default handling.
         */
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            boolean result = false;
            
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                break;
                
            default:
                result = true;
                break;
            }
            
            return result;
        }
     }
        
    /**
     * Activity calls this only the first time an id is shown, or again after removeDialog, which
     * is why ids 2 and 3 take a builder prepared just before showDialog and then clear the field.
     */
    @Override
    final protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id)
        {
        // Buying opens the store page for this package and shuts the app down; both buttons end
        // the app.
        case 0: // unlicenced dialog
            dialog = new AlertDialog.Builder(MortarGameActivity.this)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(R.string.unlicensed_dialog_body)
                .setCancelable(false)
                .setOnKeyListener(new AlertDialogKeyListener())
                .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                            startActivity(marketIntent);
                            shutdownApp();
                        }
                    })
                .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            shutdownApp();
                        }
                    }).create();
            break;
            
        // Each way out reports back to native code: quit sends true, while play, back or an
        // outside touch send false.
        case 1: // quit confirm
            dialog = new AlertDialog.Builder(MortarGameActivity.this)
                .setTitle(R.string.quit_game_title)
                .setMessage(R.string.quit_game_body)
                .setOnKeyListener(new AlertDialogKeyListener())
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            NativeGameLib.confirmQuitRequest(false);
                        }
                    })
                .setPositiveButton(R.string.quit_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            NativeGameLib.confirmQuitRequest(true);
                        }
                    })
                .setNegativeButton(R.string.play_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            NativeGameLib.confirmQuitRequest(false);
                        }
                    }).create();
            break;
            
        // The builder field is cleared once used, so a new builder must be set before id 2 is
        // created again.
        case 2: // fail market check
            dialog = failMarketCheckDialogBuilder.create();
            failMarketCheckDialogBuilder = null;
            break;
            
        case 3: // update available dialog
            dialog = UpdateDialogBuilder.create();
            UpdateDialogBuilder = null;
            break;
            
        // Other ids are looked up in MortarDialog.sDialogs.
        default:
            {
                Log.i("taltatia.Mortar", "onCreate MortarDialog");

                dialog = MortarDialog.sDialogs.get(id);
                break;
            }
        }
        
        return dialog;
    }

    
    
    
    //--------------------------------------------------------------------------------------------
    // License checking
    //--------------------------------------------------------------------------------------------
    
    /**
     * License checking hooks; they do nothing in this build.
     */
    
    void InitLicense()
    {
    }
    
    public void doLicenseCheck()
    {
    }
    
  
    void CleanupLicense()
    {
    }
    
    
    //--------------------------------------------------------------------------------------------
    // Manages display of web page
    //--------------------------------------------------------------------------------------------
    // subclasses can override the following method to provide scaling or other specific params
    public boolean showWebHtml(String html)
    {
        // Parses its argument as a URI and opens it with ACTION_VIEW; returns false only when no
        // activity can handle it.
        try
        {
            Uri uri = Uri.parse(html);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
            Log.i("taltatia.Mortar", "showWebHtml url" + html);
            startActivity(webIntent);
        }
        catch(ActivityNotFoundException ex)
        {
            Log.i("taltatia.Mortar", "showWebHtml catch");
            return false;
        }
        
        return true;
    }
    
    
    
    
    //--------------------------------------------------------------------------------------------
    // Native interface declarations
    //--------------------------------------------------------------------------------------------
    
    private class KeyboardTextInputListener implements TextInputListener
    {
        /**
         * Sends committed text to native code one character at a time; null text sends nothing,
         * and the result is true either way.
         */
        public boolean onCommitText(final CharSequence text, int newCursorPosition)
        {
            if (text != null)
            {
                final String textString = text.toString();
                final int L = textString.length();
                for (int i=0; i<L; i++)
                {
                    final char c = textString.charAt(i);
                    NativeGameLib.keyboardProcessCharacter(c);
                }
            }
            return true;
        }
    }

    /**
     * Implemented in native code; until it is registered, calls throw an Error that
     * NotifyHandleOpenURL catches.
     */
    private static native void NotifyHandleOpenURLNative(String url);

    /**
     * Receives the screen broadcasts registered in onCreate and forwards screen-off and
     * user-present to the sound state manager.
     */
    public class ScreenReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // SCREEN_ON matches neither branch, so it has no effect here.
            if(intent.getAction().equals("android.intent.action.SCREEN_OFF"))
            {
                SoundStateManager.onRecieveScreenOff();
            }
            else if(intent.getAction().equals("android.intent.action.USER_PRESENT"))
            {
                SoundStateManager.onRecieveUserPresent();
            }
        }
    }
}
