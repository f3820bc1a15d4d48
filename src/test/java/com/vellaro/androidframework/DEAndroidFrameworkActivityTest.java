/*
 * Robolectric tests of the activity's bridge to the native engine, checked through the entries it
 * logs: launch flags and orientation, renderer callbacks, the back key and the lifecycle, touch
 * and key input, the soft keyboard field, the clipboard, file listing, the web view and device
 * facts. Each launch logs deGetGlobalFlags and saHasOnScreenMenuBar first, so later checks start
 * at index 2.
 */
package com.vellaro.androidframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DEAndroidFrameworkActivityTest extends EngineTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void launchAsksFlagsLocksOrientationAndShowsTheGlView() throws Exception {
		// Sets both force flags. Landscape must win, and the combined flags must be logged as 3 in
		// the first engine call.
		System.setProperty("de.globalFlags", String.valueOf(DEAndroidFrameworkActivity.DE_APP_FORCE_LANDSCAPE | DEAndroidFrameworkActivity.DE_APP_FORCE_PORTRAIT));
		launch();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertNotNull(view());
		List<String> engine = engine();
		assertEquals("deGetGlobalFlags 3", engine.get(0));
		assertTrue(engine.get(1), engine.get(1).startsWith("saHasOnScreenMenuBar "));
		// The user agent handed to the engine must equal what a WebView reports.
		assertEquals(new WebView(activity).getSettings().getUserAgentString(), engineCalls("getUserAgent"));
	}

	@Test
	public void portraitFlagAloneLocksPortrait() {
		System.setProperty("de.globalFlags", String.valueOf(DEAndroidFrameworkActivity.DE_APP_FORCE_PORTRAIT));
		launch();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void rendererStartsTheEngineOnceReportsSizeAndFlips() throws Exception {
		launch();
		// Two surface creations start the app only once. The size report and one flip then follow,
		// in that order, at log entries 2 to 4.
		view().onSurfaceCreated(null, null);
		view().onSurfaceCreated(null, null);
		view().onSurfaceChanged(null, 800, 480);
		view().onDrawFrame(null);
		assertEquals(Arrays.asList("deAndroidStartApp", "deConfigurationChanged 800 480", "deFlip true"), engine().subList(2, 5));
		assertFalse(activity.isFinishing());
		assertFalse(activity.isExiting());
	}

	@Test
	public void backIsSwallowedAndQuitsThroughDeFlipOnce() throws Exception {
		launch();
		// The back key pair is swallowed without finishing. The next frame logs deFlip false,
		// finishes the activity and marks it as exiting, and a further frame logs false again.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		view().onDrawFrame(null);
		assertTrue(activity.isFinishing());
		assertTrue(activity.isExiting());
		view().onDrawFrame(null);
		assertEquals(Arrays.asList("deFlip false", "deFlip false"), engine().subList(4, 6));
	}

	@Test
	public void screenOffHidesTheViewUntilStartAndDestroyShutsDown() throws Exception {
		launch();
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		// With the screen off, stopping hides the GL view, and starting shows it again. The log
		// gets two focus losses and then one gain.
		shadowOf(pm).setIsInteractive(false);
		controller.pause().stop();
		assertEquals(View.INVISIBLE, view().getVisibility());
		shadowOf(pm).setIsInteractive(true);
		controller.start().resume();
		assertEquals(View.VISIBLE, view().getVisibility());
		assertEquals(Arrays.asList("deFocusChanged 0", "deFocusChanged 0", "deFocusChanged 1"), engine().subList(2, 5));
		// Destroy must log deShutdown last, mark the activity as exiting and kill the process.
		controller.pause().stop().destroy();
		// The GL thread has ended with the view, so the log is read as it stands.
		List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("DEEngine");
		assertEquals("deShutdown", log.get(log.size() - 1).msg);
		assertTrue(activity.isExiting());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/**
	 * Builds a MotionEvent from triples of pointer id, x and y. The pointer count is the number of
	 * whole triples, and all pointers share one timestamp.
	 */
	private static MotionEvent touch(int action, int... idsAndPositions) {
		int count = idsAndPositions.length / 3;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = idsAndPositions[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = idsAndPositions[3 * i + 1];
			coords[i].y = idsAndPositions[3 * i + 2];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void twoFingerGestureReachesTheEngineWithPointerIds() throws Exception {
		launch();
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20));
		// The pointer index in the action bits picks pointer 1 as the one going down or up.
		// POINTER_DOWN and POINTER_UP report only that pointer, while MOVE reports every pointer.
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 10, 20, 1, 30, 40));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 1, 31, 41));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 11, 21, 1, 31, 41));
		// ACTION_UP reports the pointer and then an extra deTouchUp with id -1 at the same spot.
		// CANCEL is logged as a plain up for its pointer, with no -1 entry.
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 12, 22));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 5, 5));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 6, 6));
		assertEquals(Arrays.asList("deTouchDown 0 10 20", "deTouchDown 1 30 40", "deTouchDrag 0 11 21", "deTouchDrag 1 31 41",
				"deTouchUp 1 31 41", "deTouchUp 0 12 22", "deTouchUp -1 12 22", "deTouchDown 0 5 5", "deTouchUp 0 6 6"),
				engine().subList(2, 11));
	}

	@Test
	public void keysReachTheEngineWithTheirChar() throws Exception {
		launch();
		// KEYCODE_A is 29, and it is sent along with its character 'a', 97.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertEquals(Arrays.asList("deKeyDown 29 97", "deKeyUp 29 97"), engine().subList(2, 4));
	}

	@Test
	public void keysAreNotSentWhileTheTextFieldHasFocus() throws Exception {
		launch();
		// Once showVKB has focused the text field, key presses no longer reach the engine, so the
		// log keeps only its two launch entries.
		activity.showVKB("Name", "", false);
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertEquals(2, engine().size());
	}

	@Test
	public void windowFocusSetsImmersiveFullScreen() {
		launch();
		// Gaining window focus must set the immersive sticky, fullscreen and hide-navigation flags
		// on the GL view. Other flags are masked out of the check.
		activity.onWindowFocusChanged(true);
		int flags = view().getSystemUiVisibility();
		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
				flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
	}

	@Test
	public void deviceFacts() throws Exception {
		launch();
		assertEquals(Build.VERSION.RELEASE, activity.getOsVersion());
		assertEquals("com.vellaro.androidframework", activity.getBundleId());
		assertEquals(R.drawable.icon, DEAndroidFrameworkActivity.getAppIconId());
		// getAPILevel is not public, so the test reaches it through engineCalls.
		assertEquals(35, engineCalls("getAPILevel"));
		assertEquals("en", activity.getLocaleCode());
		// With no expansion file, the name is empty.
		assertEquals("", activity.getAPKExpansionFilename());
		assertTrue(activity.isNetworkAvailable());
		setNetwork(false);
		assertFalse(activity.isNetworkAvailable());
	}

	@Test
	public void webViewShowsThePageEachTime() throws Exception {
		launch();
		// The web view field is private, so reflection fetches it. After two opens in a row it
		// stays attached and holds the second page.
		Field field = DEAndroidFrameworkActivity.class.getDeclaredField("webview");
		field.setAccessible(true);
		WebView web = (WebView) field.get(activity);
		engineCalls("openWebViewWithURL", 0, 0, 100, 100, "https://example.com/help");
		engineCalls("openWebViewWithURL", 0, 0, 100, 100, "https://example.com/news");
		assertTrue(web.isAttachedToWindow());
		assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());
	}

	private EditText textField() {
		// The soft keyboard's EditText is looked up by id 101.
		return (EditText) activity.findViewById(101);
	}

	@Test
	public void softKeyboardFieldSendsTypedCharsAndNewlineOnDone() throws Exception {
		launch();
		// The field starts with "he", so only the appended chars are sent, l, l and o as 108, 108
		// and 111. Done then sends a newline, 10, and drops focus.
		activity.showVKB("Name", "he", false);
		assertTrue(textField().isFocused());
		assertEquals(InputType.TYPE_CLASS_TEXT, textField().getInputType());
		textField().getText().append("llo");
		textField().onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(textField().isFocused());
		assertEquals(Arrays.asList("deChar 108", "deChar 108", "deChar 111", "deChar 10"), engine().subList(2, 6));
		assertEquals(6, engine().size());
	}

	@Test
	public void editsSendTheInsertedCharsOrABackspacePerRemovedCharAndATouchCloses() throws Exception {
		launch();
		activity.showVKB("Name", "hllo", false);
		// Inserting "e" sends 101. Deleting three chars sends one backspace, 8, for each char. A
		// touch elsewhere then closes the field and sends a newline, 10.
		textField().getText().insert(1, "e");
		textField().getText().delete(2, 5);
		assertEquals(Arrays.asList("deChar 101", "deChar 8", "deChar 8", "deChar 8"), engine().subList(2, 6));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 5, 5));
		assertFalse(textField().isFocused());
		assertEquals(Arrays.asList("deChar 10"), engine().subList(6, engine().size()));
	}

	@Test
	public void passwordFieldHidesItsText() {
		launch();
		// The password flag adds the password variation to plain text input.
		activity.showVKB("Password", "", true);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, textField().getInputType());
	}

	@Test
	public void clipboardText() {
		launch();
		assertFalse(activity.clipboardHasText());
		assertEquals("", activity.getClipboardText());
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("code", "ABC123"));
		assertTrue(activity.clipboardHasText());
		assertEquals("ABC123", activity.getClipboardText());
		// A clip holding a Uri rather than text counts as no text and reads as empty.
		clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("content://x/1")));
		assertFalse(activity.clipboardHasText());
		assertEquals("", activity.getClipboardText());
	}

	@Test
	public void filesComeFromTheAppsAssets() {
		launch();
		// A relative path lists the app's assets, and the array holds two null slots after its one
		// match.
		assertEquals(Arrays.asList("one.png", null, null), Arrays.asList(activity.getFilesOrDirs("data", "*.png", false)));
	}

	@Test
	public void fileSystemListingFiltersByTemplateAndKind() throws Exception {
		launch();
		folder.newFile("level1.map");
		folder.newFile("level2.map.bak");
		folder.newFile("intro.txt");
		folder.newFolder("levels");
		String root = folder.getRoot().getPath();
		List<String> maps = Arrays.asList(activity.getFilesOrDirs(root, "level*.map", false));
		// level2.map.bak also matches level*.map, so the pattern is not anchored at its end. The
		// two names are followed by nulls, the first of them at index 2, which makes four slots.
		assertEquals(4, maps.size());
		assertTrue(maps.containsAll(Arrays.asList("level1.map", "level2.map.bak")));
		assertEquals(2, maps.indexOf(null));
		// With dirs set to true, only the folder is listed. A directory that does not exist yields
		// null.
		assertEquals("levels", activity.getFilesOrDirs(root, "*", true)[0]);
		assertNull(activity.getFilesOrDirs(new File(root, "none").getPath(), "*", false));
	}

	@Test
	public void startsOtherActivitiesAndForwardsFocus() throws Exception {
		launch();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"));
		// deStartActivity passes the intent on unchanged. CallNativeFocusChanged(0) hides the view
		// and logs the focus loss.
		activity.deStartActivity(intent);
		assertEquals(intent, shadowOf(activity).getNextStartedActivity());
		activity.CallNativeFocusChanged(0);
		assertEquals(View.INVISIBLE, view().getVisibility());
		assertEquals("deFocusChanged 0", engine().get(2));
	}
}
