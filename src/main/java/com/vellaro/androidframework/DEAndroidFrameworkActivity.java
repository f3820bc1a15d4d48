/*
 * Hosts a native engine inside one Android activity: it loads the native library, asks it for
 * startup flags, shows a GL view and then relays lifecycle, touch, key, text-input and focus
 * events into static native methods. The native side calls back into the public methods here to
 * open the keyboard, read the clipboard, list files, start purchases, log into Facebook, pick
 * avatar pictures and show ads. Work that touches views or SDKs is posted to the UI thread with
 * runOnUiThread. Asynchronous results such as pictures, logins, purchases and ad outcomes go back
 * to native through mView.queueEvent. Each result carries the long callback pointer that native
 * handed in with its request, passed through unchanged; the camera and gallery flows park it in
 * mAppCallbackPointer across startActivityForResult and reset it to 0 once used.
 */
package com.vellaro.androidframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.vellaro.iap.general.StarInAppPurchase;
import com.vellaro.pushnotifications.general.StarPushNotification;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DEAndroidFrameworkActivity extends Activity {
	
	/**
	 * Gates LogMessage; while it is false, only the direct Log.e and Log.d calls reach the log.
	 */
	private final boolean DEBUG_MESSAGES = false;

	/**
	 * Static, so it outlives one activity instance; the CallNative helpers and the focus handling
	 * all reach the view through it.
	 */
	private static DEAndroidFrameworkViewGLES2 mView = null;
	
	/**
	 * Bit flags tested against the value deGetGlobalFlags returns; onCreate tests landscape before
	 * portrait, so a value with both bits set, 0b11, requests sensor landscape.
	 */
	public static final int DE_APP_FORCE_LANDSCAPE = 0b1;
	public static final int DE_APP_FORCE_PORTRAIT = 0b10;
	public static final int DE_APP_LOCK_ORIENTATION = 0b100;
	public static final int DE_APP_USE_DEPTHBUFFER = 0b1000;
	/**
	 * Request codes that onActivityResult uses to tell the camera and gallery results apart from
	 * results it only passes on.
	 */
	private static final int CAMERA_REQUEST = 1888; 
	private static final int GALLERY_REQUEST = 1889;
	private static final int FB_REQUEST = 64206; // Facebook SDK request code
	
	public static final String ADCOLONY_CLIENT_OPTIONS_GOOGLE = "version:1.0,store:google";
	
	private RelativeLayout applicationLayout = null;
	
	/**
	 * Hidden text field created lazily by showVKB; while it holds focus, key and touch events are
	 * kept away from the native side.
	 */
	private EditText mTextInputWidget;
	private AlertDialog mTextInputDialog;
	/**
	 * Created once in onCreate and reused by openWebViewWithURL; its default user agent is read
	 * into mUserAgent at creation.
	 */
	private WebView webview;
	private StarInAppPurchase mStarInAppPurchase = null;
	private StarPushNotification mStarPushNotification = null;
	private ClipboardManager mClipboardManager = null;
	
	/**
	 * Native callback pointer for the one pending camera or gallery request, with 0 meaning none
	 * is pending; a second request made before the first result arrives overwrites it.
	 */
	private long mAppCallbackPointer=0;
	
	/**
	 * Set when onPause or onStop finds the screen off; onStart or onResume, whichever runs first,
	 * clears it and gives focus back to native.
	 */
	private boolean mScreenOffOnPause = false;
	
	/**
	 * Static copy of getAssets() that is handed to native in onCreate and that getFilesOrDirs
	 * lists from.
	 */
	private static AssetManager assetManager;
	
	static {
		 // Runs when the class loads, before any native method here can be called; the library
		 // name comes from Global.app_name.
		 System.loadLibrary(Global.app_name);
	}
	
	/**
	 * Startup flags returned by deGetGlobalFlags, tested against the DE_APP_ constants.
	 */
	public int mGlobalFlags = 0;
	
    /**
     * Touch entry points take the Android pointer id and coordinates truncated to whole pixels;
     * onTouchEvent also sends id -1 after the last finger lifts.
     */
    private static native boolean deTouchDown(int pointerId, int posx, int posy);
    private static native boolean deTouchDrag(int pointerId, int posx, int posy);
    private static native boolean deTouchUp(int pointerId, int posx, int posy);
    public static native void deFocusChanged(int focus);
    private static native boolean deFlip(Bitmap preloadBitmap);
    private static native void deShutdown();
    /**
     * Callback entry points receive back the pointer native handed in with its request, so native
     * can find the caller that is waiting.
     */
    private static native void saAvatarImageChosen(byte[] data,long pointer);
    private static native void saFacebookCredentials(boolean success, boolean bBind,String userName,String token,long facebookCallbackPointer);
    private static native void saFacebookFriendRequestComplete(final long appCallbackPointer);
    private static native void deAndroidStartApp();
    public static native void deConfigurationChanged(int view_width, int view_height);
    private static native boolean deKeyDown(int keycode, int unicode);
    private static native boolean deKeyUp(int keycode, int unicode);
    private static native boolean deChar(int unicode);
    private static native void deLicenseResult(int errorcode);
    private static native int deGetGlobalFlags( DEAndroidFrameworkActivity theactivity, AssetManager theassetmanager);
    private static native void deGotSensorData(float x, float y, float z);
    
    /**
     * Receives the item list from the purchase helper as a raw ArrayList, along with its size and
     * the helper's shop type.
     */
    private static native void saOnItemDetails(int shopType, ArrayList list, int listcount, long appCallbackPointer);
    private static native void saHasOnScreenMenuBar(ViewConfiguration vconfig, float densityDpi);
    private static native void saPurchaseComplete(boolean success, long appCallbackPointer);
    private static native void saOperaFullscreenAdDone(int type, boolean success, long appCallbackPointer);
	
	public static boolean INMOBI_ENABLED = false;

	public String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	public String getBundleId() {
		return getApplicationContext().getPackageName();
	}
	
	public static int getAppIconId() {
		return Global.appIcon;
	}
	
	/**
	 * Returns the registration id held by the push helper, or an empty string when that helper is
	 * null.
	 */
	public String getPushNotificationToken(){
		final String identifier;
		if (mStarPushNotification != null){
			LogMessage("DE", "getPushNotificationToken -- Returning notification id to native: "+mStarPushNotification.GetPushNotificationRegisterationId());
			identifier = mStarPushNotification.GetPushNotificationRegisterationId();
		}else{
			LogMessage("DE", "getPushNotificationToken -- Error, no push notification service found, returning empty string to native");
			identifier = "";
		}
		return identifier;
	}
	
	private String mUserAgent;
	
	/**
	 * Holds the WebView's default user agent captured in onCreate; it is null before onCreate has
	 * run.
	 */
	private String getUserAgent() {
		return mUserAgent;
	}
	
	private int getAPILevel() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * Attaches the single webview from onCreate inside a new layout on every call, taking it out of
	 * the previous one first, since a view can have only one parent at a time.
	 */
	private void openWebViewWithURL(int x, int y, int width, int height, final String url) {
		final Activity activity = this;
		this.runOnUiThread(new Runnable() {
            public void run() {
                LogMessage("DE", "AndroidActivity: Opening webview with url=" + url);
                LinearLayout layout = new LinearLayout(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                		LinearLayout.LayoutParams.WRAP_CONTENT,
                		LinearLayout.LayoutParams.MATCH_PARENT);
                if (webview.getParent() != null)
                	((ViewGroup) webview.getParent()).removeView(webview);
                layout.addView(webview);
                // addContentView places the new layout on top of the GL view already set as
                // content rather than replacing it.
                addContentView(layout, layoutParams);
                webview.loadUrl(url);
              }
            });
	}
    
    /**
     * No expansion file name is provided; callers always get an empty string.
     */
    public String getAPKExpansionFilename() {
    	return "";
    }
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	// Hides title bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	// Hides notification bar
		LogMessage("DE", String.format("AndroidActivity: onCreate -- Thread id = %d", Thread.currentThread().getId()));
		
		// Stored before deGetGlobalFlags because that native call receives it, and getFilesOrDirs
		// lists from it later.
		assetManager = getAssets();
		
		// Native is asked for its flags before the view exists, so the orientation request below
		// is in place before the first surface is made.
		mGlobalFlags = deGetGlobalFlags(this, assetManager);
		if ((mGlobalFlags & DE_APP_FORCE_LANDSCAPE) == DE_APP_FORCE_LANDSCAPE)
		{
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else if ((mGlobalFlags & DE_APP_FORCE_PORTRAIT) == DE_APP_FORCE_PORTRAIT)
		{
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		// Created only after the flags and orientation are settled.
		mView = new DEAndroidFrameworkViewGLES2(getApplication(), this);
		
		setContentView(mView);
		
		
		// Keeps the display awake for as long as the GL view is shown.
		mView.setKeepScreenOn(true);
		
		// Very important! On phones with on-screen hw buttons and android above 4 the view height will get modified by android. This informs the native side if that is happening
	    if (getAPILevel() >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		    ViewConfiguration viewConfig = ViewConfiguration.get(getApplication());
		    float densityDpi = getApplication().getResources().getDisplayMetrics().densityDpi;
		    saHasOnScreenMenuBar(viewConfig, densityDpi);
	    }
		
		// JavaScript is enabled for the pages that openWebViewWithURL loads later.
		webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		mUserAgent = webview.getSettings().getUserAgentString();
		
		// Reset on each create because the field is static and would otherwise carry over from an
		// earlier instance.
		INMOBI_ENABLED  = false;
		mStarInAppPurchase = new StarInAppPurchase(this,Global.publicKey);
		mStarPushNotification = new StarPushNotification(this);
		mClipboardManager = (ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE);
		
		// The banner view is made here but only requests ads after initAdOperaAds sets its
		// listener and RequestNewAd(0) is called; the lifecycle methods below forward start,
		// resume, pause, stop and destroy to it.
		adMarvelView = new AdMarvelView(this);
		adMarvelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// set the current activity to AdMarvelView
		adMarvelView.updateCurrentActivity(this);
	}
	
	@Override
	public void onStart(){
		LogMessage("DE", "AndroidActivity: onStart");
		
		// Pairs with onPause and onStop; because the flag is cleared on use, focus 1 is sent only
		// once per screen-off pause, by whichever of onStart and onResume runs first.
		if (mScreenOffOnPause) {
			mScreenOffOnPause = false;
			CallNativeFocusChanged(1);
		}
		
		if (adMarvelView != null)
			adMarvelView.start(this);
		
		super.onStart();
	}
	
	@Override
	public void onRestart(){
		LogMessage("DE", "AndroidActivity: onRestart");
		
		super.onRestart();
	}
	
	@Override
	public void onResume(){
		if (mScreenOffOnPause) {
			mScreenOffOnPause = false;
			CallNativeFocusChanged(1);
		}
		
		if (mStarInAppPurchase != null)
			mStarInAppPurchase.onResume();
		
		if (mStarPushNotification != null)
			mStarPushNotification.onResume();
		
		if (adMarvelView != null)
			adMarvelView.resume(this);
		
		super.onResume();
	}
	
	@Override
	public void onPause(){
		// Only a pause with the screen off takes focus away from native; an ordinary pause with
		// the screen on leaves native focus unchanged.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();
	    LogMessage("DE", "AndroidActivity: onPause. ScreenOn:"+isScreenOn);
	    if (!isScreenOn) {
	    	mScreenOffOnPause = true;
		    CallNativeFocusChanged(0);
		}
	    
	    if (mStarPushNotification != null)
	    	mStarPushNotification.onPause();
		
	    if (adMarvelView != null)
	    	adMarvelView.pause(this);
	    
		super.onPause();
	}
	
	@Override
	public void onStop(){
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();
	    LogMessage("DE", "AndroidActivity: onStop. ScreenOn:"+isScreenOn);
	    // Repeats the check from onPause because the screen may have gone off between pause and
	    // stop; if it was already off at pause, native receives focus 0 from both methods.
	    if (!isScreenOn) {
	    	mScreenOffOnPause = true;
		    CallNativeFocusChanged(0);
		}
	    
	    if (adMarvelView != null)
        	adMarvelView.stop(this);
	    
		super.onStop();
	}
	
	/**
	 * Static flag shared by doFlip and onDestroy so that doFlip calls finish at most once;
	 * isExiting reports it.
	 */
	private static boolean finishCalled = false;
	
	@Override
	public void onDestroy() {
		// Set first so that a doFlip arriving during teardown does not call finish again.
		finishCalled = true;
		LogMessage("DE", "AndroidActivity: onDestroy");
		
		if (INMOBI_ENABLED) {
			
		}
		
		if (mStarInAppPurchase != null)
			mStarInAppPurchase.DeInitialize();
		mStarInAppPurchase = null;
		
		if (adMarvelView != null) {
			adMarvelView.destroy();
			adMarvelView = null;
		}
		
		webview.destroy();
		
		// Native shutdown runs after the purchase helper, the banner view and the webview are
		// released, and before the process is ended below.
		deShutdown();
		
		super.onDestroy();
		
		// Ends the whole process after destroy, so static state here such as mView, finishCalled
		// and INMOBI_ENABLED never reaches a later launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Callback pointer saved by showAd and handed back to native when the full screen ad closes or
	 * fails to show.
	 */
	long mAppData = 0;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
		LogMessage("DE", "AndroidActivity: onActivityResult requestCode: " + requestCode + " resultCode : " + resultCode);
	    // The camera returns a small bitmap in the "data" extra instead of a file, so only that
	    // thumbnail is used.
	    if ((requestCode == CAMERA_REQUEST) && (resultCode == Activity.RESULT_OK) && (data != null)) {
	    	byte[] byteArray = null;
	    	Bitmap thumbnail = null;
	    	try {
	    		thumbnail = (Bitmap) data.getExtras().get("data");
	    		
	    		int width = thumbnail.getWidth();
	    		int height = thumbnail.getHeight();
	    		
	    		// Scales so the longer side becomes 200 px, which also enlarges small thumbnails:
	    		// a 160x120 thumbnail gets scale 1.25 and becomes 200x150.
	    		float scale = 200 / (float) Math.max(width, height);
	    		Matrix m = new Matrix();
	    		m.postScale(scale, scale);
	    		thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, width, height, m, false); 		
	    	}
	    	catch (Exception e)
	    	{
	    		// Throw away the system error and null out the bitmap, which will skip the native callback
	    		Log.e("DE", "AndroidActivity: onActivityResult CAMERA_REQUEST Exception: " + e.toString());
	    		thumbnail = null;
	    	}
	    	catch (OutOfMemoryError e)
	    	{
	    		// Throw away the error and null out the thumbnail, which will skip the native callback
	    		Log.e("DE", "AndroidActivity: onActivityResult CAMERA_REQUEST OOM: " + e.toString());
	    		thumbnail = null;
	    	}
	    	// On any failure native is not called; the stored pointer is reset so a later result
	    	// cannot be matched to this request.
	    	if (thumbnail == null)
	    	{
	    		setAppCallbackPointer(0);
	    		return;
	    	}
	    	
	    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    	// Encodes as JPEG at quality 85; the bytes go to native and the bitmap is freed
	    	// afterwards.
	    	thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, stream);
	    	byteArray = stream.toByteArray();
	    	
	    	// The pointer is read here before it is cleared on the next line; the queued runnable
	    	// captures this value, not the field.
	    	CallNativeAvatarImageChosen(byteArray,getAppCallbackPointer());   
	    	setAppCallbackPointer(0);
	    	thumbnail.recycle();
	    } else if ((requestCode == GALLERY_REQUEST) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            
	    	Uri imageUri = data.getData();
	    	String[] filePathColumn = {MediaStore.Images.Media.DATA};
	    	
	    	// Asks the content provider for the file path column, so the image can then be opened
	    	// as a plain file by ExifInterface and decodeFile.
	    	Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
	    	String imagePath = null;
	    	if (cursor != null)
	    	{
	    		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	    		if (columnIndex >= 0 && cursor.moveToFirst())
	    			imagePath = cursor.getString(columnIndex);
	    		cursor.close();
	    	}
	    	
	    	// With no cursor, no data column or no path in it, the URI's own path is tried as a file path.
	    	if (imagePath == null)
	    	{
	    		Log.e("DE","Filepath was empty! fallbackking to uri path");
	    		imagePath = imageUri.getPath();
	    	}
	    		    	
	    	// Rotation taken from the EXIF orientation tag is applied when the smaller bitmap is
	    	// made, so the picture reaches native upright; a read error leaves the identity
	    	// matrix, so no rotation is applied.
	    	Matrix m = new Matrix();
			try
			{
				ExifInterface exif = new ExifInterface(imagePath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				{
					m.postRotate(90);
				}
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				{
					m.postRotate(180);
				}
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				{
					m.postRotate(270);
				}
			}
			catch (IOException e)
			{
				Log.e("DE", "AndroidActivity: onActivityResult GALLERY_REQUEST IOException: " + e.toString());
			}

	    	
	    	byte[] byteArray = null;
	    	Bitmap smallerImageBitmap = null;
	    	try 
	    	{
	    		// Read the bounds first to pick a sample size for the scaled decode
	    		BitmapFactory.Options o = new BitmapFactory.Options();
	    		o.inJustDecodeBounds = true;
	    		// With inJustDecodeBounds set, no pixels are decoded; only outWidth and outHeight
	    		// are filled in, so even a large image costs little here.
	    		BitmapFactory.decodeFile(imagePath, o);

	    		int outWidth = o.outWidth;
	    		int outHeight = o.outHeight;
	    		
	    		// The target keeps the aspect ratio with the longer side at 200 px: a 4000x3000
	    		// image gives scale 0.05 and a target of 200x150.
	    		float scale = 200 / (float) Math.max(outWidth, outHeight);
	    		
	    		outWidth = (int)(outWidth*scale);
	    		outHeight = (int)(outHeight*scale);
	    		
	    		o.inSampleSize = calculateInSampleSize(o, outWidth, outHeight);

				o.inJustDecodeBounds = false;

				// After the second decode, outWidth and outHeight hold the sampled size, so the
				// whole sampled image is rotated; for the 4000x3000 example with sample size 16
				// that is about 250x188 rather than exactly the 200x150 target.
				smallerImageBitmap = Bitmap.createBitmap(BitmapFactory.decodeFile(imagePath, o), 0, 0, o.outWidth, o.outHeight, m, true);
	    	}
	    	catch (Exception e)
	    	{
	    		// Throw away the system error and null out the bitmap, which will skip the native callback
	    		Log.e("DE", "AndroidActivity: onActivityResult GALLERY_REQUEST Exception: " + e.toString());
	    		smallerImageBitmap = null;
	    	}
	    	catch (OutOfMemoryError e)
	    	{
	    		// Throw away the error and null out the bitmap, which will skip the native callback
	    		Log.e("DE", "AndroidActivity: onActivityResult GALLERY_REQUEST OOM: " + e.toString());
	    		smallerImageBitmap = null;
	    	}
	    	if (smallerImageBitmap == null)
	    	{
	    		setAppCallbackPointer(0);
	    		return;
	    	}
	    	
	    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    	smallerImageBitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
	    	byteArray = stream.toByteArray();

	    	CallNativeAvatarImageChosen(byteArray,getAppCallbackPointer());   
	    	setAppCallbackPointer(0);
	    	smallerImageBitmap.recycle();
	    } else if (requestCode == FB_REQUEST && Session.getActiveSession() != null) {
	    	LogMessage("DE_FACEBOOK",  "AndroidActivity: onActivityResult FB_REQUEST "+requestCode+", "+resultCode+" - passing result to active session");
	    	Session.getActiveSession().onActivityResult(this,requestCode, resultCode, data);
	    }
	    
	    // Every result is also offered to the purchase helper, whatever its request code.
	    if (mStarInAppPurchase != null)
			mStarInAppPurchase.onActivityResult(requestCode,resultCode,data);
	}
	
	
	
	/**
	 * Returns the largest power of two that keeps both halved raw sides above the requested size,
	 * or 1 when the image already fits. Example: raw 4000x3000 and a request of 200x150 give
	 * halves 2000 and 1500; these stay above 200 and 150 at divisors 1, 2, 4 and 8, so the value
	 * keeps doubling, and 1500/16 = 93 fails, so 16 is returned.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    if (height > reqHeight || width > reqWidth) {
	
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	
	        // Choose the largest power of two that keeps both halved
	        // dimensions larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	
	    return inSampleSize;
	}
	
	/**
	 * Called from the native layer to flip the frame. Finishes the activity when native side wants to exit.
	 * Returns null so native code never uses or releases a bitmap from here.
	 */
	public Bitmap doFlip(){
		if(!deFlip(null))
		{
			if(!finishCalled)
			{
				finish();
				// Note: we can just do finish as it is called from native side, no need to re-call native over here
				finishCalled = true;
			}
		}
		return null;
	}
	
	public boolean isExiting(){
		return finishCalled;
	}
	
	private boolean mbInitCalled = false;
	/**
	 * Native start runs only on the first call; every later call does nothing.
	 */
	public void startEngineApplication() {
		// Initializing engines
		if (!mbInitCalled){
			deAndroidStartApp();
			mbInitCalled = true;
		}
	}
    
    @Override
    public void onBackPressed() {
    	// The default back action would finish the activity, so it is swallowed here; the back key
    	// itself still reaches native through onKeyDown and onKeyUp.
    	return;
    }
    
    private void LogMessage(String debugLevel, String message) {
    	if (DEBUG_MESSAGES)
    		Log.v(debugLevel, message);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the hidden text field has focus, keys go to the field and its TextWatcher instead
		// of native, so characters are not delivered twice.
		if (mTextInputWidget != null && mTextInputWidget.isFocused()) { 
			 return super.onKeyDown(keyCode, event);
		}else{
			LogMessage("DE", String.format("AndroidActivity: OnKeyDown -- Thread id = %d", Thread.currentThread().getId()));
			// getUnicodeChar returns 0 for keys that produce no character, such as arrow keys.
			deKeyDown(keyCode,event.getUnicodeChar());
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mTextInputWidget != null && mTextInputWidget.isFocused()) { 
			 return super.onKeyUp(keyCode, event);
		}else{
			LogMessage("DE", String.format("AndroidActivity: OnKeyUp -- Thread id = %d", Thread.currentThread().getId()));
			deKeyUp(keyCode,event.getUnicodeChar());
			return super.onKeyUp(keyCode, event);
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event){
		// While typing, a touch only drops the text field's focus; that fires its focus listener,
		// which sends a newline to native and hides the keyboard, and the touch itself is
		// consumed.
		if (mTextInputWidget != null && mTextInputWidget.isFocused()) { 
			// This will remove focus from textbox, which should lead into vkb going down
			mTextInputWidget.clearFocus();
			return true;
		} else {
			// The masked action together with the action index tells which pointer went down or up
			// in multi-touch events.
			final int action = event.getActionMasked();
			final int ptrIndex = event.getActionIndex();
			final int ptrID = event.getPointerId(ptrIndex);
			
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
				deTouchDown(ptrID,(int)event.getX(ptrIndex),(int)event.getY(ptrIndex));
			}
			
			if (action == MotionEvent.ACTION_MOVE) {
				// Move events are not tied to a single pointer, so the position of every active
				// pointer is sent.
				for (int i = 0; i < event.getPointerCount(); i++) {
					final int p_id = event.getPointerId(i);
					deTouchDrag(p_id,(int)event.getX(i),(int)event.getY(i));
				}
			}
			
			if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL){
				deTouchUp(ptrID,(int)event.getX(ptrIndex),(int)event.getY(ptrIndex));
			}

			// The last finger up is sent for its own id and then once more with id -1.
			if (action == MotionEvent.ACTION_UP) {
				deTouchUp(ptrID,(int)event.getX(ptrIndex),(int)event.getY(ptrIndex));
				deTouchUp(-1,(int)event.getX(ptrIndex),(int)event.getY(ptrIndex));
			}
		}
		return super.onTouchEvent(event);
	}
	
	public void deStartActivity(Intent intent) {
		startActivity(intent);
	}
	
	public void showVKB(String title, String initialText, boolean isPassword){
		final Activity activity = this;
		
		this.runOnUiThread(new Runnable() {
			public void run() { 
				// Create the hidden text field on first use
				if (mTextInputWidget == null) {
					// Created once and then reused; later calls only reset its input type, text
					// and focus.
					mTextInputWidget = new EditText(activity);
					mTextInputWidget.setId(101);
					mTextInputWidget.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
					
					TextWatcher tw = new TextWatcher() {
						@Override
						public void afterTextChanged(Editable s) { }

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) { }

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							// Only edits made while the field is focused are forwarded; setText
							// calls made while it is unfocused, such as the resets in showVKB and
							// activateVKB, send nothing to native.
							if(mTextInputWidget.isFocused())
							{
								// Only the growth is forwarded, starting after the replaced span.
								// For example, if "he" is replaced by "hello", then start 0,
								// before 2 and count 5 give 3 new chars at indexes 2, 3 and 4.
								int changedamount = count - before;
								
								if (changedamount > 0)
								{
									// add chars
									for(int jj = 0; jj < changedamount; jj++)
									{
										int currentindex = start + before + jj;
										if(s.length()>currentindex)
										{
											deChar(s.charAt(currentindex));
										}
										
									}
								}else if(changedamount < 0)
								{
									// remove chars
									int removedCount = -1 * changedamount;
									
									for (int jj = 0; jj < removedCount; jj++)
									{
										deChar('\b');
									}
								}
							}
						}
					};
					
					mTextInputWidget.addTextChangedListener(tw);
					mTextInputWidget.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				            boolean handled = false;
				            // Hardware Enter and back arrive with a key event, while soft keyboard
				            // actions arrive with a null event and an IME action id, so both paths
				            // close the keyboard.
				            if (event != null) {
				                if(event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
				                	activateVKB(false);
				                	handled = true;
				                }
				            } else {
				            	int action = (actionId & EditorInfo.IME_MASK_ACTION);
			                	if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_NEXT) {
			                		activateVKB(false);
			                        handled = true;
			                    }
				            }
				            return handled;
				        }
				    });
					
					mTextInputWidget.setOnFocusChangeListener (new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Gaining focus shows the keyboard; losing it through a touch, an
							// editor action or a new showVKB call sends a newline to native to
							// mark the end of input.
							if (hasFocus) {
								activateVKB(true);
							} else {
								deChar('\n');
								activateVKB(false);
							}
						}
					});
					
					// A 1x1 view is enough to hold focus and receive IME input while staying
					// practically invisible over the GL view.
					activity.addContentView(mTextInputWidget, new ViewGroup.LayoutParams(1, 1));
				} 
				// Clear the text field's state
				if(mTextInputWidget.isFocused()){
					mTextInputWidget.clearFocus();
				}
				if(isPassword){
					mTextInputWidget.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}else{
					mTextInputWidget.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				mTextInputWidget.setText(initialText);
				// Moves the cursor to the end so typing appends to the initial text.
				mTextInputWidget.setSelection(mTextInputWidget.getText().length());
				mTextInputWidget.setFocusable(true);
				mTextInputWidget.setFocusableInTouchMode(true);
				// requestFocus fires the focus listener, which is what shows the keyboard.
				mTextInputWidget.requestFocus();
			}
		});
	}
	
	private void activateVKB(final boolean activate) {        
		this.runOnUiThread(new Runnable() {
			public void run() { 
			    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    try{
			    	if (activate) {
			    		imm.showSoftInput(mTextInputWidget, InputMethodManager.SHOW_FORCED);
			    	} else {
			    		mTextInputWidget.clearFocus();
			    		// Making the field unfocusable keeps it from taking focus again until
			    		// showVKB re-enables it; the text is cleared while unfocused, so the
			    		// watcher sends no backspaces.
			    		mTextInputWidget.setFocusable(false);
			    		mTextInputWidget.setFocusableInTouchMode(false);
			    		mTextInputWidget.setText("");
			    		imm.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(), 0);
			    		// Hiding the keyboard can bring the system bars back, so the immersive
			    		// flags are applied again.
			    		setViewFlags();
			    	}
			    } catch (Exception ex) {
			    	Log.e("DE Editor", "AndroidActivity: Exception in activateVKB: " + ex.toString());
			    }
			}
		});
	}
	
	// Returns true if something is set on clipboard. Does not try to parse values.
	public boolean clipboardHasText() {
		boolean result = false;
		LogMessage("DE ClipBoard","Checking if clipboard has text");
		if(mClipboardManager != null){
			LogMessage("DE ClipBoard","Checking if we have primary clip");
			if(mClipboardManager.hasPrimaryClip()){
				LogMessage("DE ClipBoard","We have primary clip, some data available");
				// Primary clip here might still be null if there is no items on clipboard
				ClipData dataOnClip = mClipboardManager.getPrimaryClip();
				if(dataOnClip != null){
					// Only the first item is examined; an item without text, such as a bare URI,
					// counts as no text.
					ClipData.Item item = dataOnClip.getItemAt(0);
					CharSequence clipText = item.getText();
					String clip = clipText != null ? clipText.toString() : null;
					if(clip != null){
						result = true;
						LogMessage("DE ClipBoard","Text found from clipboard: "+clip);
					}else{
						LogMessage("DE ClipBoard","No text at clipboard, return false");
					}
				}else{
					LogMessage("DE ClipBoard","No primary clip on clipboard.");
				}
			}else{
				LogMessage("DE ClipBoard","No primary clip on clipboard.");
			}
		}
		return result;
	}
	
	// Tries to read clipboard text and parse it to string.
	public String getClipboardText(){
		// Every no-text case returns an empty string, never null, so native always receives a
		// usable string.
		String result = "";
		LogMessage("DE ClipBoard","Getting text from clipboard");
		if(mClipboardManager == null){
			// No clipboard service, return empty string
		}else if(mClipboardManager.hasPrimaryClip()){
			LogMessage("DE ClipBoard","We have primary clip, some data available");
			ClipData dataOnClip = mClipboardManager.getPrimaryClip();
			// Primary clip here might still be null if there is no items on clipboard
			if(dataOnClip != null){
				ClipData.Item item = dataOnClip.getItemAt(0);
				CharSequence clipText = item.getText();
				result = clipText != null ? clipText.toString() : null;
				if(result == null){
					LogMessage("DE ClipBoard","Text not found from the first item. Replace string as empty string");
					result = "";
				}
			}else{
				// Defensive check in case hasPrimaryClip reported a clip that is not there
				LogMessage("DE ClipBoard","Some reason primary clip was empty. Replace string as empty string");
				result = "";
			}
		}else{
			LogMessage("DE ClipBoard","No items on clipboard. Replace string as empty string");
			result = "";
		}
		
		return result;
	}

	
	/**
	 * Queued on mView instead of being called here, so native receives the bytes on the thread
	 * that runs mView's queued events rather than on the UI thread that delivers onActivityResult.
	 */
	private void CallNativeAvatarImageChosen(final byte[] _imageBytes,final long appCallbackPointer) {
    	mView.queueEvent(new Runnable() {
    		public void run() {
    			saAvatarImageChosen(_imageBytes,appCallbackPointer);
    		}
    	});
	}
	
	public String getLocaleCode(){
		Locale systemLocale = Locale.getDefault();
		// Returns the language code only, for example "en" for an English-US locale.
		return systemLocale.getLanguage();
	}
	
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    
	    // Returns false both when there is no active network and when one exists but is not yet
	    // connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	public void CallNativeFocusChanged(final int focus) {
		LogMessage("DE", "CallNativeFocusChanged to value "+focus);
		//If we are removing the focus on application, we want to hide the native view
		if (mView != null) {
			// Focus 1 shows the view and any other value hides it, before native is told through
			// the queue.
			if (focus == 1)
				mView.setVisibility(View.VISIBLE);
			else
				mView.setVisibility(View.INVISIBLE);
			
			mView.queueEvent(new Runnable() {
	    		public void run() {
	    			deFocusChanged(focus);
	    		}
	    	});
		}
	}
	
	/**
	 * Splits the template on '*' and looks for each piece in order, each search starting after the
	 * previous match, with no anchoring at either end. Example: "a*b" against "xaYb" finds "a" at
	 * index 1 and then "b" in "Yb", so it passes, while against "ba" it fails. A trailing '*'
	 * yields no piece, and an empty template yields one empty piece that matches any name.
	 */
	private boolean wildcardCheck(String filename, String template) {
		boolean bPassed = true;
		
		String delimiter = "\\*";
		String[] tokens = template.split(delimiter);
		for(String token : tokens) {
			int searchPos = filename.indexOf(token);
			if(searchPos != -1) {
				bPassed = true;
				filename = filename.substring(searchPos+token.length());
			} else {
				bPassed = false;
				break;
			}
		}
		return bPassed;
	}
	/**
	 * Lists names under path from the APK assets first, and falls back to the file system only
	 * when the asset list is missing or empty. Both branches return an array as long as the full
	 * listing, with matches packed at the front and null in the remaining slots; null is returned
	 * when neither source lists anything.
	 */
	public String[] getFilesOrDirs(String path, String template, boolean getDirs) {
		String files[] = null;
		try {
			files = assetManager.list(path);
		} catch (Exception ex) {
			LogMessage("DE", "getFilesInDir exception " + ex.toString());
		}
		
		// Failed to get assets from apk, lets check if file system has them
		if(files == null || files.length == 0) {
			files = null;
			File f = new File(path);
			if(f != null) {
				File[] list = f.listFiles();
				if (list != null && list.length > 0) {
					int fileCount = 0;
					files = new String[list.length];
					for (File file : list) {
						String filename = file.getName();
						
						// On the file system, directories are told apart with File.isDirectory.
						if(wildcardCheck(filename, template) && getDirs == file.isDirectory())
							files[fileCount++] = filename;
					}
				}
			}
		} else {
			// Get files/dirs matched with template
			String[] tempFiles = new String[files.length];
			int fileCount = 0;
			for(String filename : files) {

				// Asset listings carry no type, so a name without a dot counts as a directory and
				// a name with one counts as a file.
				if(	wildcardCheck(filename, template) &&
					getDirs == (filename.indexOf(".") == -1))
					tempFiles[fileCount++] = filename;
			}

			files = tempFiles;
		}

		return files;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-applied each time the window regains focus, since the system can clear these flags
		// while focus is elsewhere, such as behind a dialog.
		if(hasFocus && mView != null){
			setViewFlags();
		}
	}
	
	private void setViewFlags() {
		if(mView != null){
			// Below KitKat only low-profile dimmed bars are requested; from KitKat on, sticky
			// immersive mode hides both the status and navigation bars.
			int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			if(getAPILevel() >= android.os.Build.VERSION_CODES.KITKAT){
				flags =  (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LOW_PROFILE
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
			mView.setSystemUiVisibility(flags);
		}
	}
		
	// helper functions
	// FB
	private void doFacebookBind(boolean bBindAccount, long appCallbackPointer)
	{
		final Activity activity = this;
		
		this.runOnUiThread(new Runnable() {
    		public void run() {
    			LogMessage("DE_FACEBOOK: ","Accessing active facebook session");
    			Session tempSession = Session.getActiveSession();
    			List<String> READ_PERMISSIONS = Arrays.asList("email");
    			
    			List<String> OPEN_PERMISSIONS = Arrays.asList("email");
    			List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
    			
    			if(tempSession != null){
    				LogMessage("DE_FACEBOOK: ","We already have session, we can use it");
    				// A session that exists but is closed is dropped and replaced, so only an
    				// already open session skips the login flow.
    				if(!tempSession.isOpened()){
    					LogMessage("DE_FACEBOOK: ","Existing session is not open. Lets create new one");
    					tempSession = null;
    				}
    			}
    			
    			if(tempSession == null){
    				// The new session becomes the active one before opening, so onActivityResult
    				// can route FB_REQUEST results to it.
    				tempSession = new Session(activity);
    				Session.setActiveSession(tempSession);
    				
    				Session.OpenRequest request = new Session.OpenRequest(activity);
        			request.setCallback(new Session.StatusCallback() {
        				// callback when session changes state
        				@Override
        				public void call(Session session, SessionState state, Exception exception){
        					LogMessage("DE_FACEBOOK: ","Open request callback");
        					if(state != null)
        						LogMessage("DE_FACEBOOK: ","Open request state: " + state.toString());
        					if(exception != null){
        						LogMessage("DE_FACEBOOK: ","Open request exception: " + exception.toString());
        						LogMessage("DE_FACEBOOK: ","Unfortunately we got error while opening the facebook connection, call native we failed and return");
    							CallNativeFacebookCredentials(false,bBindAccount,"","",appCallbackPointer);
    						}else{
	        					if(session == null){
	        						Log.e("DE_FACEBOOK: ","Facebook session is null");
	        					}else{
	        						if (session.isOpened()) {
	        							 // logged in so we can do stuff with graph API like user name etc
	        							LogMessage("DE_FACEBOOK: ","Facebook session is open");
	        							// Make sure the email permission has been granted
	        							if(!session.getPermissions().contains("email")){
	        								LogMessage("DE_FACEBOOK: ","requesting facebook read permissions");
	        								// When the grant finishes, the session changes state
	        								// and this callback runs again, this time reaching the
	        								// branch that fetches user data.
	        								session.requestNewReadPermissions(new Session.NewPermissionsRequest(activity, READ_PERMISSIONS));
	        							}else{
	        								// User has all permissions needed, get the user Info from user
	        								LogMessage("DE_FACEBOOK: ","Facebook session contains all required permissions, request user data");
	        								getFacebookUserData(session,bBindAccount,appCallbackPointer);
	        							}
	        						}
	        					}
    						}
        				}
        			});
        			request.setPermissions(OPEN_PERMISSIONS);
        			request.setDefaultAudience(SessionDefaultAudience.FRIENDS);
        			LogMessage("DE_FACEBOOK: ","Open for read");
        			tempSession.openForRead(request); 
    				
    			}else{
    				// We already have active session, no need to create one, just get the user data
    				LogMessage("DE_FACEBOOK: ","Facebook session is open, permissions should be correct");
    				getFacebookUserData(tempSession,bBindAccount,appCallbackPointer);
    			}
    		}
		});
	}
	
	/**
	 * Shows an app request dialog and tells native when it closes; the listener ignores both of
	 * its arguments, so completion is reported for cancels and errors too.
	 */
	private void doFacebookFriendRequests(long appCallbackPointer)
	{
		final Activity activity = this;
		
		this.runOnUiThread(new Runnable() {
	    		public void run() {
	    			LogMessage("DE_FACEBOOK: ","doFacebookFriendRequests enters");
	    			Bundle params = new Bundle();
	    			params.putString("message", "Challenge friends!");
	    			params.putString("title", "Challenge!");
	    			boolean active = false;
	    			Session currentSession = Session.getActiveSession();
	    			
	    			WebDialog.Builder requestsBuilder;
	    			if(currentSession != null)
	    				active = currentSession.isOpened();
	    			
	    			// Without an open session the dialog is built from the app id in Global.id
	    			// instead of from a session.
	    			if (active) {
	    				LogMessage("DE_FACEBOOK: ","doFacebookFriendRequests Session was open, creating using current session");
	    				requestsBuilder = new WebDialog.Builder(activity,Session.getActiveSession(),"apprequests",params);
	    			} else {
	    				LogMessage("DE_FACEBOOK: ","doFacebookFriendRequests Session is not open, creating using new session");
	    				requestsBuilder = new WebDialog.Builder(activity, Global.id, "apprequests", params);
	    			}
	    			
	    			requestsBuilder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
	        			@Override
	        			public void onComplete(Bundle values, FacebookException error) {
	        				LogMessage("DE_FACEBOOK: ", " WebDialog onCompleteListener");
	        				
	        				CallNativeFacebookFriendRequestComplete(appCallbackPointer); 
	        			}
	    			});
	    			
	    			WebDialog dialog = requestsBuilder.build();
	    			
	    			LogMessage("DE_FACEBOOK: ", "doFacebookFriendRequests dialog show");
	    			dialog.show();
	    	}
		});
	}	
		
	/**
	 * Runs the Graph "me" request asynchronously; on success the user's id, not a display name,
	 * goes out in the userName argument together with the session's access token.
	 */
	private void getFacebookUserData(final Session session, final boolean bBind, final long appCallbackPointer) { 
		LogMessage("DE_FACEBOOK: ", "getFacebookUserData: Requesting facebook user data");
		// Make an API call to get user data and define a 
		// new callback to handle the response.
		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {

				// If the response is successful
				if (user != null)
				{
					String fb_access_token = session.getAccessToken();
						
					String fb_id = (String)(user.asMap().get("id"));
					CallNativeFacebookCredentials(true, bBind, fb_id, fb_access_token,appCallbackPointer); 
				}else
				{
					Log.e("DE_FACEBOOK: ", "Facebook user is null");
					CallNativeFacebookCredentials(false, bBind, "", "",appCallbackPointer);
				}
			}
		});
	}
	
	/**
	 * The userName parameter carries whatever id getFacebookUserData passes in; failures send
	 * empty strings for both the name and the token.
	 */
	private void CallNativeFacebookCredentials(final boolean success, final boolean bind, final String userName, final String token,final long appCallbackPointer) {
    	mView.queueEvent(new Runnable() {
    		public void run() {
    			if (success)
    				LogMessage("DE_FACEBOOK: ","CallNativeFacebookCredentials: success, "+userName+", "+token);
				else 
					Log.e("DE_FACEBOOK: ","CallNativeFacebookCredentials: failed");
    			
    			saFacebookCredentials(success, bind, userName, token,appCallbackPointer);
    		}
    	});
	}
	
	private void CallNativeFacebookFriendRequestComplete(final long appCallbackPointer)
	{
		mView.queueEvent(new Runnable() {
    		public void run() {
    			saFacebookFriendRequestComplete(appCallbackPointer);
    		}
    	});
	}
	
	/**
	 * closeAndClearTokenInformation also drops the cached token, so the next doFacebookBind starts
	 * a fresh login.
	 */
	private void clearFacebookData()
	{
		this.runOnUiThread(new Runnable() {
	    		public void run() {
	    			Session activeSession = Session.getActiveSession();
	    			if(activeSession != null){
	    				LogMessage("DE_FACEBOOK: ","clearFacebookData - closing session");
	    				activeSession.closeAndClearTokenInformation();
	    			}else
	    				Log.d("DE_FACEBOOK: ", "clearFacebookData - no active session");
	    		}
	    	});
	}
	
	
	
	public void enableInMobi() {
		LogMessage("DE_INMOBI", "ENABLE INMOBI SERVICES");
		if (!INMOBI_ENABLED){
			
		}
					
	}
	
	
	public void initializeInAppPurchase()
	{
		LogMessage("DE_InAppPurchase","initializeInAppPurchase");
		if(mStarInAppPurchase != null)
			mStarInAppPurchase.Initialize();
	}
	
	/**
	 * The lookup starts on the UI thread; its result list is handed to native through mView's
	 * queue together with the shop type and the caller's pointer.
	 */
	public void getItemDetails(final long appCallbackPointer, final ArrayList itemList)
	{
		LogMessage("DE_InAppPurchase","getItemDetails called with "+itemList.size()+" items");
		if(mStarInAppPurchase != null)
		{
		      this.runOnUiThread(new Runnable() {
		    	  	public void run() {
		    	  		mStarInAppPurchase.GetItemDetailsAsync(itemList, new StarInAppPurchase.OnGetItemDetailsListener()
				      {
							public void OnItemDetails(final ArrayList items) {
	
								mView.queueEvent(new Runnable() {
									public void run() {
										Log.d("DE_InAppPurchase","OnItemDetails with "+items.size()+" items");
								    	saOnItemDetails(mStarInAppPurchase.GetShopType(),items,items.size(),appCallbackPointer);
									}
								});
							}
				      });
		    	  	}
		      });
		}
	}
	
	/**
	 * Returns true as soon as the purchase is posted to the UI thread, not when it completes; the
	 * outcome arrives later through saPurchaseComplete. False means the helper is missing or
	 * reports purchases as unsupported.
	 */
	public boolean sendPurchaseRequest(String strId, final String relId, final String userId,final long appCallbackPointer)
	{
		boolean startingPurchase=false;
		LogMessage("DE_InAppPurchase","sendPurchaseRequestuying: "+strId);
		if(mStarInAppPurchase == null)
			Log.e("DE_InAppPurchase","InAppPurchase not initialized!");
		else if(mStarInAppPurchase.InAppPurchaseSupported() == false)
			Log.e("DE_InAppPurchase","InAppPurchase not supported!");
		else
		{
			// The payload joins the two ids with a colon: relId "r1" and userId "u9" give "r1:u9".
			final String extraPayload = relId+":"+userId;
		    
		    this.runOnUiThread(new Runnable() {
	    	  	public void run() {
	    	  		mStarInAppPurchase.PurchaseProduct(strId, extraPayload, new StarInAppPurchase.OnPurchaseCompleteListener()
		      {
						public void OnPurchaseComplete(boolean success, String strReceipt) {
							LogMessage("DE_InAppPurchase", "OnPurchaseComplete (Final call just before calling to native) Success value: " + success);
							CallNativePurchaseComplete(success,appCallbackPointer);
						}
		      });
	    	  	}
	      });
			startingPurchase = true;
		}
		return startingPurchase;
	}
	
    private void CallNativePurchaseComplete(final boolean success, final long appCallbackPointer) {
		LogMessage("DE_InAppPurchase", "CallNativePurchaseComplete " + success);
    	mView.queueEvent(new Runnable() {
    		public void run() {
    			LogMessage("DE_InAppPurchase", "Purchase complete: "+ success);
    			saPurchaseComplete(success,appCallbackPointer);
    		}
    	});
    }

	public void openApplicationRating() {
		if(mStarInAppPurchase == null)
			Log.e("DE_Application rating","InAppPurchase not initialized! Can't open ratings");
		else
			mStarInAppPurchase.OpenRating(this);
	}
   
    // Marvel Ad stuff:
	AdMarvelInterstitialAds adMarvelInterstitialAds = null;
	/**
	 * Set by the interstitial listener when the SDK launches its ad activity or video activity;
	 * onCloseInterstitialAd finishes whichever is set and uses that to choose between reporting
	 * success and failure.
	 */
	AdMarvelActivity adMarvelInterstitialActivity = null;
	AdMarvelVideoActivity adMarvelVideoActivity = null;
	AdMarvelView adMarvelView = null;
	
	/**
	 * The playing flag is true from an ad activity's launch until the close callback; the ready
	 * flags are true from a received ad until the next request, failure or show.
	 */
	boolean adMarvelInterstitialAdsPlaying = false;
	boolean adBannerReady = false;
	boolean adFullScreenReady = false;
	
	// State flags
	AdMarvelUtils.SDKAdNetwork adCurrentNetwork = null;
	/**
	 * The network, site and ad from the last received interstitial, passed back to
	 * displayInterstitial in showAd and cleared on each new request or failure.
	 */
	AdMarvelAd adCurrentAdvertisement = null;
	String adCurrentSite = "";
	
	/**
	 * Initialization and the first full screen request run on the UI thread; if an exception
	 * leaves the interstitial object unset, later full screen calls do nothing and readiness reads
	 * false.
	 */
	public void initAdOperaService() {
		LogMessage("DE_OPERASDK", "Initializing opera sdk services");
		final DEAndroidFrameworkActivity activity = this;
		//Initialize the SDK
		this.runOnUiThread(new Runnable() {
			public void run() {
				try 
				{
					Map<AdMarvelUtils.SDKAdNetwork, String> publisherCredentialsMap = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
					publisherCredentialsMap.put(AdMarvelUtils.SDKAdNetwork.ADCOLONY, "2.32:YES|ADCOLONY_APP_ID|ADCOLONY_ZONE_ID");		

					LogMessage("DE_OPERASDK", "publisher ids: " + publisherCredentialsMap);
						
					AdMarvelUtils.initialize(activity, publisherCredentialsMap);
					
					AdMarvelUtils.enableLogging(false);
												
					initAdOperaAds();
				} 
				catch (Exception e) 
				{
					LogMessage("DE_OPERASDK", "Something when wrong when initializing the OperaSDK");
				}	
			}
		});
	}
	
	private void initAdOperaAds() {
		LogMessage("DE_OPERASDK", "initAdOperaAds");
		// Guarded so a repeated service initialization does not register listeners or request ads
		// a second time.
		if (adMarvelInterstitialAds == null) {
			adMarvelInterstitialAds = new AdMarvelInterstitialAds(this, 0, 0x726D6D, 0xff00, 0);
			
			// The interstitial listener is set through a static method on the class rather than on
			// the instance made above.
			AdMarvelInterstitialAds.setListener(new AdMarvelInterstitialAds.AdMarvelInterstitialAdListener() {
				@Override
				public void onRequestInterstitialAd() {
					LogMessage("DE_OPERASDK", "onRequestInterstitialAd");
					adFullScreenReady = false;
				}
				
				// Full screen ad loaded
				@Override
				public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String site, AdMarvelAd advertisement) {
					LogMessage("DE_OPERASDK", "onReceiveInterstitialAd for network " + sdkAdNetwork);
					adFullScreenReady = true;
					adCurrentNetwork = sdkAdNetwork;
					adCurrentSite = site;
					adCurrentAdvertisement = advertisement;
				}
				
				@Override
				public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String site, int siteId, AdMarvelUtils.ErrorReason errorReason) {
					LogMessage("DE_OPERASDK", "onFailedToReceiveInterstitialAd, Error reason:       " + errorReason);
					LogMessage("DE_OPERASDK", "onFailedToReceiveInterstitialAd, Error SDKAdNetwork: " + sdkAdNetwork);
					LogMessage("DE_OPERASDK", "onFailedToReceiveInterstitialAd, Error :             " + site);
					LogMessage("DE_OPERASDK", "onFailedToReceiveInterstitialAd, Error :             " + siteId);
					
					adCurrentNetwork = null;
					adCurrentSite = "";
					adCurrentAdvertisement = null;
					adFullScreenReady = false;
				}
				
				@Override
				public void onCloseInterstitialAd() {
					LogMessage("DE_OPERASDK", "onCloseInterstitialAd");
					adMarvelInterstitialAdsPlaying = false;
					adFullScreenReady = false;
					boolean removeView = false;
					// A close with no launched ad activity is reported to native as a failure; in
					// both cases a fresh full screen ad is requested so the slot fills again.
					if (adMarvelInterstitialActivity != null) {
						adMarvelInterstitialActivity.finish();
						adMarvelInterstitialActivity = null;
						removeView = true;
					}
					if (adMarvelVideoActivity != null) {
						adMarvelVideoActivity.finish();
						adMarvelVideoActivity = null;
						removeView = true;
					}
						
					if (removeView) {
						CallNativeAdFinished(1, mAppData);
					} else {
						CallNativeAdFailed(1, "Ad was instantly closed, no activity found", mAppData);
					}
					
					RequestNewAd(1);
		    	}
				
				@Override
				public void onClickInterstitialAd(String clickedUrl) {
					LogMessage("DE_OPERASDK", "onClickInterstitialAd");
				}
				
				@Override
				public void onAdmarvelActivityLaunched(AdMarvelActivity launchedActivity) {
					LogMessage("DE_OPERASDK", "onAdmarvelActivityLaunched");
					adMarvelInterstitialActivity = launchedActivity;
					adMarvelInterstitialAdsPlaying = true;
				}
				
				@Override
				public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity launchedActivity) {
					LogMessage("DE_OPERASDK", "onAdMarvelVideoActivityLaunched");
					adMarvelInterstitialAdsPlaying = true;
					adMarvelVideoActivity = launchedActivity;
				}
			});
			// Banner callbacks only track readiness; a failure leaves adBannerReady false, as set
			// when the request began.
			adMarvelView.setListener(new AdMarvelView.AdMarvelViewListener() {
				
		        public void onRequestAd(AdMarvelView adMarvelView) {
		        	LogMessage("DE_OPERASDK", "onRequestAd");
		    		adBannerReady = false;
		        }
		        
		        public void onReceiveAd(AdMarvelView adMarvelView) {
		        	LogMessage("DE_OPERASDK", "onReceiveAd");
		        	adBannerReady = true;
		        }
		        
		        public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorID, AdMarvelUtils.ErrorReason errorReason) {
		        	LogMessage("DE_OPERASDK", "onFailedToReceiveAd Error reason: " + errorReason);
		        }
		        
		        public void onExpand() {
		        	LogMessage("DE_OPERASDK", "onExpand");
		        }
		        
		        public void onClose() {
		        	LogMessage("DE_OPERASDK", "onClose");
		        }
		        
		        public void onClickAd(AdMarvelView view, String clickedUrl) {
		        	LogMessage("DE_OPERASDK", "onClickAd");
		        }
		    });
			
			LogMessage("DE_OPERASDK", "Requesting full screen");
			RequestNewAd(1);
		}
	}
	
	// type 1 is the full screen ad, type 0 the banner
	public void RequestNewAd(int type) {		
		// Type 1 clears the stored ad details before requesting; types other than 0 and 1 are
		// ignored.
		if ((type == 1) && (adMarvelInterstitialAds != null)) {
			adCurrentNetwork = null;
			adCurrentSite = "";
			adCurrentAdvertisement = null;
			
			Map<String, Object> targetParams = new HashMap<String, Object>();
			adMarvelInterstitialAds.requestNewInterstitialAd(this, targetParams, "ADMARVEL_PARTNER_ID", "ADMARVEL_INTERSTITIAL_SITE_ID");
		} else if ((type == 0) && (adMarvelView != null)) {
			Map<String, Object> targetParams = new HashMap<String, Object>();
			adMarvelView.requestNewAd(targetParams, "ADMARVEL_PARTNER_ID", "ADMARVEL_BANNER_SITE_ID");
		}
	}
	
	public boolean isAdReadyForSlot(int type){
		// Check if ad is ready for slot, and then lets get it for user
		LogMessage("DE_OPERASDK", "Checking the zone");
		// Returns false for unknown types and for slots whose SDK object has not been created yet.
		if(type == 0){
			if(adMarvelView != null) {
				LogMessage("DE_OPERASDK", "Banner IsReady: " + adBannerReady);
				return adBannerReady;
			}
		}else if(type == 1){
			if(adMarvelInterstitialAds != null) {
				LogMessage("DE_OPERASDK", "Interstitial ad is at state: " + AdMarvelInterstitialAds.getInterstitialAdsState());
				LogMessage("DE_OPERASDK", "Interstitial IsReady: " + adFullScreenReady);
				
				return adFullScreenReady;
			}else{
				LogMessage("DE_OPERASDK", "Interstitial ad is not initialized");
			}
		}
		
		return false;
	}
	
	public void showAd(int type, long appData){
		// Only the full screen ad can be shown from here
		LogMessage("DE_OPERASDK", "Starting the Ad");
		// Stored on every call, even when nothing is shown; the close callback later reports to
		// native with this value.
		mAppData = appData;
		if(type == 1){
			if(adMarvelInterstitialAds != null) {
				if (adFullScreenReady) {
					// Cleared before displaying so the same stored ad cannot be shown twice.
					adFullScreenReady = false;
					adMarvelInterstitialAds.displayInterstitial(this, adCurrentNetwork, adCurrentSite, adCurrentAdvertisement);
				} else {
					CallNativeAdFailed(type, "Ad not ready", mAppData);
				}
			}
		}
	}
	
	public void hideAd(int type) {
	}
	
	/**
	 * Reports the given type to native as a successful full screen ad.
	 */
	private void CallNativeAdFinished(final int type, final long appCallbackPointer){
		mView.queueEvent(new Runnable() {
    		public void run() {
    			LogMessage("DE_OPERASDK", "CallNativeAdFinished: " + type);
    			saOperaFullscreenAdDone(type, true, appCallbackPointer);
    		}
    	});
	}
	
	private void CallNativeAdFailed(final int type, final String reason, final long appCallbackPointer) {
    	mView.queueEvent(new Runnable() {
    		public void run() {
    			Log.e("DE_OPERASDK", "CallNativeAdFailed: " + reason);
    			saOperaFullscreenAdDone(type, false, appCallbackPointer);
    		}
    	});
	}
		
	// Checks if ads are playing
	public boolean isAdPlaying() {
		if(adMarvelInterstitialAdsPlaying) {
			LogMessage("DE_OPERASDK", "isVideoAdPlaying -- TRUE");
			return true;
		} else {
			LogMessage("DE_OPERASDK", "isVideoAdPlaying -- FALSE");
			return false;
		}
	}
	
	// Take profile picture with camera and pass it to native side
	public void takeProfilePicture(long appCallbackPointer)
	{
		final DEAndroidFrameworkActivity activity = this;
		
	    this.runOnUiThread(new Runnable() {
    		public void run() {
    			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// The pointer is stored before the camera starts so onActivityResult can pass it
				// back with the picture; a later picture request overwrites it.
				activity.setAppCallbackPointer(appCallbackPointer);	
				
		        // Start the activity we started above
		        activity.startActivityForResult(cameraIntent, CAMERA_REQUEST);

			}
    	});
	}
	
	// Open gallery for user and pass the chosen picture to native side
	public void selectPictureFromGallery(long appCallbackPointer)
	{
			final DEAndroidFrameworkActivity activity = this;
			this.runOnUiThread(new Runnable() {
		    		public void run() {
				
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			    photoPickerIntent.setType("image/*");
			    
			    // From Honeycomb on, the picker is asked to offer only images already on the
			    // device.
			    if(getAPILevel() >= android.os.Build.VERSION_CODES.HONEYCOMB)
			    {
			    	Log.d("DE","Adding extra Local only to intent opener");
				    photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			    }
				    
			    activity.setAppCallbackPointer(appCallbackPointer);	
			    activity.startActivityForResult(photoPickerIntent, GALLERY_REQUEST);
		    		}
		    	});
    }
		    
	public void setAppCallbackPointer(long _pointer)
	{
		mAppCallbackPointer = _pointer;
	}
	
	public long getAppCallbackPointer()
	{
		return mAppCallbackPointer;
	}


}
