/*
 * Static helpers that expose device, locale, account, screen, network and audio queries, simple
 * preferences, an AES cipher and a per-installation ID as single calls returning ints or strings.
 * Encrypt and Decrypt share the static key and IV strings that Init replaces, and GetUUID caches
 * its ID in sID after the first file read. Most methods reach the system through
 * Advertising.activity or MortarGameActivity.sActivity, so those must be set before any call.
 */
package com.taltatia.mortar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HBSupport
{
	/**
	 * Key and IV text shared by Encrypt and Decrypt. Their byte lengths must suit AES, 16, 24 or
	 * 32 key bytes and exactly 16 IV bytes, or cipher.init throws.
	 */
	private static String keyString = "KEY_PLACEHOLDER0";
	private static String initializationvectorString = "IV_PLACEHOLDER00";
	/**
	 * Call before Encrypt or Decrypt so both use the new pair; the two strings are replaced
	 * together.
	 */
	public static void Init ( String _keyString, String _initializationvectorString ) { keyString = _keyString; initializationvectorString = _initializationvectorString; }

	/**
	 * NoPadding means src must be a multiple of 16 bytes or doFinal throws. The output has the
	 * same length and keeps any trailing zero bytes that Encrypt added.
	 */
	public static byte[] Decrypt ( final byte[] src )throws Exception 
	{ 
		// getBytes uses the default charset, so both sides must run with the same one for the keys
		// to match.
		byte[] key_bytes = keyString.getBytes();
		byte[] iv_bytes = initializationvectorString.getBytes();
		
		IvParameterSpec iv = new IvParameterSpec(iv_bytes);

		SecretKeySpec skeySpec = new SecretKeySpec(key_bytes, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);	
		return cipher.doFinal(src);
	}

	public static byte[] Encrypt ( final String src )throws Exception 
	{	
		byte[] key_bytes = keyString.getBytes();
		byte[] iv_bytes = initializationvectorString.getBytes();
		IvParameterSpec iv = new IvParameterSpec(iv_bytes);
		byte[] src_bytes = src.getBytes();
		// Rounds up to the next multiple of 16 and always adds at least one byte: 5 bytes become
		// 16 (5 + 11), and 16 bytes become 32, with the extra bytes left as zeros.
		byte[] data = new byte[src_bytes.length + (16 - (src_bytes.length % 16))] ;
		System.arraycopy(src_bytes, 0, data, 0, src_bytes.length);
		
		SecretKeySpec skeySpec = new SecretKeySpec(key_bytes, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);	
		return cipher.doFinal(data);
	}
	
	public static String GetAndroidID()
	{
		// An absent value comes back as null and is turned into an empty string.
		String ret_val = android.provider.Settings.Secure.getString(MortarApplication.getContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
		if( ret_val == null )
			ret_val = "";
		return ret_val;
	}
	
	public static boolean PreferenceKeyExists(String key) 
	{
		// All three preference methods use the same private file name, so keys written by
		// SetBoolPreference are the ones the other two see.
		SharedPreferences settings = Advertising.activity.getSharedPreferences("MortarGameActivity", Context.MODE_PRIVATE);
		return settings.contains(key);
	}

	public static boolean GetBoolPreference(String key) 
	{
		SharedPreferences settings = Advertising.activity.getSharedPreferences("MortarGameActivity", Context.MODE_PRIVATE);
		// A missing key reads as false; use PreferenceKeyExists to tell that apart from a stored
		// false.
		return settings.getBoolean(key, false);
	}

	public static void SetBoolPreference(String key, boolean value) 
	{
		SharedPreferences settings = Advertising.activity.getSharedPreferences("MortarGameActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);

		// commit writes to storage before returning, unlike apply.
		editor.commit();
	}

	public static void SetKeepScreenOn( final boolean value ) 
	{ 
		// View flags must be changed on the UI thread, so the change is posted there and may
		// happen after this method returns.
		MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
			public void run() { 
				MortarGameActivity.sActivity.mView.getSurfaceView().setKeepScreenOn(value);
			}
		} );
	}
	
	public static int GetTouchscreenCapabilities()
	{
		// -1 means no touchscreen feature at all.
		int iCap = -1;

		if( Advertising.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
		{
			iCap = 0;
			Log.i("taltatia.mortar", "Reporting touchscreen");
		}

		// Each later check overwrites iCap, so the last feature found wins: a device that reports
		// distinct multitouch but not jazzhand gives 2.
		if( Advertising.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
		{
			iCap = 1;
			Log.i("taltatia.mortar", "Reporting multitouch");
		}

		if( Advertising.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT))
		{
			iCap = 2;
			Log.i("taltatia.mortar", "Reporting distinct touch");
		}

		if( Advertising.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND))
		{
			iCap = 3;
			Log.i("taltatia.mortar", "Reporting jazzhand distinct multitouch");
		}

		return iCap;
	}
	
	public static int GetPhysicalScreenSizeTypeMask()
	{
		// Returns the raw screenLayout bits; callers must mask them, for example with
		// Configuration.SCREENLAYOUT_SIZE_MASK, to get the size class.
		return Advertising.activity.getResources().getConfiguration().screenLayout;
	}
	
	public static int GetDensityDPIType()
	{
		DisplayMetrics metrics = new android.util.DisplayMetrics();
		Advertising.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi;
	}
	
	public static String GetAccountEmails()
	{
		// Names are joined with a comma after each one, then the last comma is cut off: accounts a
		// and b give "a,b,", which becomes "a,b".
		String szEmails = "";
		Account[] arr = AccountManager.get(Advertising.activity).getAccounts();
		for( int i = 0, len = arr.length; i < len; ++i )
			szEmails = szEmails + arr[i].name + ',';
		if( szEmails.length() == 0 )
			return "";
		return szEmails.substring(0, szEmails.length()-1);
	}
	
	public static  String GetGoogleAccount()
	{
		String szEmail = "";
		// Only the first account of the "com.google" type is returned; none gives an empty string.
		Account[] arr = AccountManager.get(Advertising.activity).getAccountsByType("com.google");
		if( 0 < arr.length )
			szEmail = arr[0].name;
		return szEmail;
	}

	public static String GetAndroidVersion()
	{
		// API level as a decimal string, for example "19".
		return Integer.toString(Build.VERSION.SDK_INT);
	}
	
	public static String GetPackageName()
	{
		return Advertising.activity.getPackageName();
	}
	
	public static String GetManufacturer()
	{
		return android.os.Build.MANUFACTURER;
	}
	
	public static String GetModel()
	{
		return android.os.Build.MODEL;
	}

	public static int GetWifi()
	{
		ConnectivityManager connManager = 
                (ConnectivityManager) Advertising.activity.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = 
                connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // 1 only when a Wi-Fi NetworkInfo exists and is connected; a null info counts as 0.
        return mWifi != null && mWifi.isConnected() ? 1 : 0;

	}
	
	public static String GetCountry()
	{
		String country = Locale.getDefault().getCountry();
		Log.i("taltatia.Mortar", "Country is " + country );
		return country;
	}
	
	public static void HomeOut()
	{
		// Starts the home screen, which sends the game to the background without finishing it.
		Intent intent = new Intent(Intent.ACTION_MAIN);    
		intent.addCategory(Intent.CATEGORY_HOME);    
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
		MortarGameActivity.sActivity.startActivity(intent);
	}

	public static String GetPackageVersion()
	{
		// Stays "-1" when the package lookup throws; the error is only logged.
		String ret_val = "-1";

		Context ctx = Advertising.activity;

		try
		{
			PackageManager pm = ctx.getPackageManager();
			String name = ctx.getPackageName();
			ret_val = Integer.toString(pm.getPackageInfo(name,
					PackageManager.GET_META_DATA).versionCode);
		}
		catch (Exception e)
		{
			Log.e("taltatia.Mortar", e.toString() );
		}

		return ret_val;

	}

	public static String GetDeviceID()
	{
		Context context = Advertising.activity;		 
		TelephonyManager manager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
		
		// A missing telephony service or a null ID both give an empty string.
		if (manager == null)
			return "";
		
		String deviceID = manager.getDeviceId();
		
		if (deviceID == null)
			return "";
		
		return deviceID;
	} 	

	public static String GetDeviceLanguage()
	{		
		Locale currentLocale = Locale.getDefault();		 
		return currentLocale.getLanguage();
	}
	

	public static String GetDeviceLocale()
	{		
		Locale currentLocale = Locale.getDefault();	
		String language = currentLocale.getLanguage();

		// The country part is added only when present: "en" and "US" give "en-US", while a locale
		// with no country gives "en".
		if (currentLocale.getCountry().length() > 0)
		{
			language = language.concat("-").concat(currentLocale.getCountry());	
		}

		return language;
	}
	
	// Shows the update dialog on the UI thread.
	private static void ShowUpdateDialog(final String marketplace)
	{
	    Advertising.activity.runOnUiThread(new Runnable()
	    {
	    	public void run()
	    	{
	    		Advertising.activity.UpdateDialog(marketplace);
	    	}
	    });
	}
	
	/**
	 * Holds the installation ID once read; GetUUID is synchronized so only one caller can create
	 * and read the file.
	 */
	private static String sID = null;  
	  
	private static final String INSTALLATION = "INSTALLATION";  
	  
	/** 
	 * Returns a unique identifier for this installation.  
	 * If the identifier has not been requested before, then it's generated. 
	 */  
	public synchronized static String GetUUID() 
	{  
	    // On the first call, the file in the private files directory is created if it is missing
	    // and then read back. Later calls return the cached value, so the ID stays the same across
	    // launches while the file exists. Any I/O failure is rethrown unchecked.
	    if (sID == null) 
	    {    
	        File installation = new File(Advertising.activity.getFilesDir(), INSTALLATION);  
	     
	        try 
	        {  
	            if (!installation.exists())  
	            {
	                writeInstallationFile(installation);  
	            }
	            sID = readInstallationFile(installation); 
	        } 
	        catch (Exception e) 
	        {  
	            throw new RuntimeException(e);  
	        }  
	    }  
	    return sID;  
	}  
	
	
	public static int IsDeviceTablet()
	{
		DisplayMetrics metrics = new android.util.DisplayMetrics();
		Advertising.activity.getWindowManager().getDefaultDisplay().
			getMetrics(metrics);
		
		double w = metrics.widthPixels; //width in pixels
		double h = metrics.heightPixels; //height in pixels
		double d = metrics.densityDpi; //screen density in dots per inch
		
		// The diagonal in pixels divided by dots per inch gives inches: 1280x800 at 160 dpi gives
		// sqrt(2278400)/160 ≈ 9.4, which returns 1, while 1920x1080 at 480 dpi gives about 4.6,
		// which returns 0.
		double diagonalInches = Math.sqrt(
				(w * w) + (h * h)   ) / d;
		
		if (diagonalInches > 6.5)
		{
			return 1;
		}
		
		return 0;
	}

	public static int GetMusicStreamMaxVolume()
	{
		AudioManager audio = (AudioManager)MortarGameActivity.sActivity.getSystemService(Context.AUDIO_SERVICE);  
		if( audio != null )
		{
			// Current volume from GetMusicStreamVolume lies between 0 and this maximum, so the
			// pair gives a fraction; a missing AudioManager gives 0 for both.
			return audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		return 0;
	}
	
	public static int GetMusicStreamVolume()
	{
		AudioManager audio = (AudioManager)MortarGameActivity.sActivity.getSystemService(Context.AUDIO_SERVICE);  
		
		if( audio != null )
		{
			return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		return 0;
	}
	
	public static int AreHeadphonesConnected()
	{
		AudioManager audio = (AudioManager)MortarGameActivity.sActivity.getSystemService(Context.AUDIO_SERVICE);  
		if( audio != null )
		{
			// Only a wired headset is checked here.
			return audio.isWiredHeadsetOn() ? 1 : 0;
		}
		
		return 0;
	}
	
	
	private static String readInstallationFile(File installation) throws IOException 
	{  
	    RandomAccessFile f = new RandomAccessFile(installation, "r");  
	    // Reads the whole file into one array; the String uses the default charset, the same one
	    // the writer's getBytes used.
	    byte[] bytes = new byte[(int) f.length()];  
	    f.readFully(bytes);  
	    f.close();  
	    return new String(bytes);  
	}  
	  
	private static void writeInstallationFile(File installation) throws IOException 
	{  
	    FileOutputStream out = new FileOutputStream(installation);  
	    // The random UUID is stored as its 36-character text form.
	    String id = UUID.randomUUID().toString();  
	    out.write(id.getBytes());  
	    out.close();  
	} 
	
	
}
