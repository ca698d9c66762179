/*
 * Tests HBSupport's static helpers, each test starting from a freshly set-up MortarGameActivity.
 * Robolectric shadows supply package features, accounts, audio state and secure settings, which a
 * test sets before calling the helper it checks. The default locale is saved before each test and
 * restored after it, because one test changes it. Reflection reaches a private cache field and a
 * private dialog method.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HBSupportTest {
    private MortarGameActivity activity;
    private Locale locale;

    @Before
    public void startGame() {
        // Saved before any test changes the JVM-wide default, so restore() can put it back.
        locale = Locale.getDefault();
        activity = Robolectric.buildActivity(MortarGameActivity.class).setup().get();
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
    }

    @Test
    public void encryptThenDecryptGivesTheTextBackWithTheKeyGivenToInit() throws Exception {
        // Init takes two 16-character strings; the last step of the test shows that changing only
        // the first breaks decryption.
        HBSupport.Init("0123456789abcdef", "fedcba9876543210");
        byte[] sealed = HBSupport.Encrypt("sävé dätä 17");
        // The 12-character text is 16 bytes in UTF-8 because its four accented letters take two
        // bytes each, yet the sealed result is expected to be 32 bytes.
        assertEquals(32, sealed.length);
        assertFalse(new String(sealed, "UTF-8").contains("dätä"));
        byte[] opened = HBSupport.Decrypt(sealed);
        // Decrypt is expected to return the text's bytes followed by zeros up to the sealed
        // length, not the trimmed text.
        assertArrayEquals(Arrays.copyOf("sävé dätä 17".getBytes(), 32), opened);

        // After Init with a different first string, the same sealed bytes no longer decrypt to the
        // text.
        HBSupport.Init("another key 0000", "fedcba9876543210");
        assertFalse(Arrays.equals(opened, HBSupport.Decrypt(sealed)));
    }

    @Test
    public void preferencesAreSetReadAndExist() {
        // A key that was never set is absent and reads as false.
        assertFalse(HBSupport.PreferenceKeyExists("tutorial_done"));
        assertFalse(HBSupport.GetBoolPreference("tutorial_done"));
        HBSupport.SetBoolPreference("tutorial_done", true);
        assertTrue(HBSupport.PreferenceKeyExists("tutorial_done"));
        assertTrue(HBSupport.GetBoolPreference("tutorial_done"));
    }

    @Test
    public void uuidIsStableAndSurvivesANewProcess() throws Exception {
        String id = HBSupport.GetUUID();
        assertEquals(id, HBSupport.GetUUID());
        // The id is stored as the entire content of the INSTALLATION file in the activity's files
        // directory.
        assertEquals(id, new String(Files.readAllBytes(new File(activity.getFilesDir(), "INSTALLATION").toPath())));

        // Clearing the static sID cache by reflection acts like a new process, so the id must then
        // come back from the file.
        Field cached = HBSupport.class.getDeclaredField("sID");
        cached.setAccessible(true);
        cached.set(null, null);
        assertEquals(id, HBSupport.GetUUID());

        cached.set(null, null);
        // With both the cache and the file gone, a new id is made.
        new File(activity.getFilesDir(), "INSTALLATION").delete();
        assertNotEquals(id, HBSupport.GetUUID());
    }

    @Test
    public void deviceFacts() {
        // Locale.TAIWAN gives language zh and country TW, joined with a hyphen; a locale with no
        // country gives only the language.
        Locale.setDefault(Locale.TAIWAN);
        assertEquals("zh-TW", HBSupport.GetDeviceLocale());
        assertEquals("TW", HBSupport.GetCountry());
        assertEquals("zh", HBSupport.GetDeviceLanguage());
        Locale.setDefault(new Locale("fr"));
        assertEquals("fr", HBSupport.GetDeviceLocale());

        assertEquals("com.taltatia.mortar", HBSupport.GetPackageName());
        assertEquals("1", HBSupport.GetPackageVersion());
        assertEquals(Build.MODEL, HBSupport.GetModel());
        assertEquals(Build.MANUFACTURER, HBSupport.GetManufacturer());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), HBSupport.GetAndroidVersion());
        // 160 is the mdpi density Robolectric uses by default, and that default screen does not
        // count as a tablet.
        assertEquals(160, HBSupport.GetDensityDPIType());
        assertEquals(0, HBSupport.IsDeviceTablet());

        // ANDROID_ID is read from the secure settings behind the activity's content resolver.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", HBSupport.GetAndroidID());
    }

    @Test
    public void largeScreenIsATablet() {
        // The qualifiers are set before the activity is rebuilt so its configuration sees the
        // 1280x800 dp screen.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
        activity = Robolectric.buildActivity(MortarGameActivity.class).setup().get();
        assertEquals(1, HBSupport.IsDeviceTablet());
    }

    @Test
    public void touchCapabilitiesReportTheBestFeature() {
        PackageManager pm = activity.getPackageManager();
        String[] features = {PackageManager.FEATURE_TOUCHSCREEN, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH,
                PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND};
        for (String feature : features) {
            shadowOf(pm).setSystemFeature(feature, false);
        }
        assertEquals(-1, HBSupport.GetTouchscreenCapabilities());
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        // Basic touch alone gives 0, adding distinct multitouch gives 2 even with plain multitouch
        // still off, and jazzhand gives 3, so the highest feature present decides the value.
        assertEquals(0, HBSupport.GetTouchscreenCapabilities());
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, true);
        assertEquals(2, HBSupport.GetTouchscreenCapabilities());
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND, true);
        assertEquals(3, HBSupport.GetTouchscreenCapabilities());
    }

    @Test
    public void accountsAreListedAndTheGoogleOneFound() {
        // With no accounts, both calls give empty strings.
        assertEquals("", HBSupport.GetAccountEmails());
        assertEquals("", HBSupport.GetGoogleAccount());
        AccountManager accounts = AccountManager.get(activity);
        shadowOf(accounts).addAccount(new Account("player@mail.example", "com.other"));
        shadowOf(accounts).addAccount(new Account("player@gmail.example", "com.google"));
        // Emails are joined with commas in the order the accounts were added, and only the account
        // of type com.google is returned by GetGoogleAccount.
        assertEquals("player@mail.example,player@gmail.example", HBSupport.GetAccountEmails());
        assertEquals("player@gmail.example", HBSupport.GetGoogleAccount());
    }

    @Test
    public void keepScreenOnIsSetOnTheGameView() {
        // The main looper is idled before the check, because the change is expected to land there.
        HBSupport.SetKeepScreenOn(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mView.getSurfaceView().getKeepScreenOn());
        HBSupport.SetKeepScreenOn(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.mView.getSurfaceView().getKeepScreenOn());
    }

    @Test
    public void musicVolumesAndHeadphones() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        assertEquals(4, HBSupport.GetMusicStreamVolume());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), HBSupport.GetMusicStreamMaxVolume());
        // 0 means no wired headset and 1 means one is on.
        assertEquals(0, HBSupport.AreHeadphonesConnected());
        audio.setWiredHeadsetOn(true);
        assertEquals(1, HBSupport.AreHeadphonesConnected());
    }

    @Test
    public void homeOutStartsTheHomeScreen() {
        HBSupport.HomeOut();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void showUpdateDialogOpensTheUpdateDialog() throws Exception {
        // ShowUpdateDialog is private, so it is reached by reflection; idling the looper lets the
        // dialog appear before it is read.
        Method show = HBSupport.class.getDeclaredMethod("ShowUpdateDialog", String.class);
        show.setAccessible(true);
        show.invoke(null, "market://details?id=game");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog update = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        assertEquals("A new version of the game is available. Update now?", shadowOf(update).getMessage().toString());
    }
}
