package com.vellaro.androidframework;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Launches the activity as Android does and reads what the engine stand-in received. */
public abstract class EngineTestBase {

	protected ActivityController<DEAndroidFrameworkActivity> controller;
	protected DEAndroidFrameworkActivity activity;

	@Before
	public void resetProcessState() throws Exception {
		// Static state that only the process kill in onDestroy resets; the tests share one process.
		Field finishCalled = DEAndroidFrameworkActivity.class.getDeclaredField("finishCalled");
		finishCalled.setAccessible(true);
		finishCalled.setBoolean(null, false);
	}

	@After
	public void clearFlags() {
		System.clearProperty("de.globalFlags");
	}

	protected DEAndroidFrameworkActivity launch() {
		controller = Robolectric.buildActivity(DEAndroidFrameworkActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	protected DEAndroidFrameworkViewGLES2 view() {
		return (DEAndroidFrameworkViewGLES2) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Calls a method of the activity that the engine calls through JNI, private ones included. */
	protected Object engineCalls(String name, Object... args) throws Exception {
		for (Method method : DEAndroidFrameworkActivity.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(activity, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The engine's log once every callback queued so far has run on the GL thread. */
	protected List<String> engine() throws InterruptedException {
		CountDownLatch latch = new CountDownLatch(1);
		view().queueEvent(latch::countDown);
		latch.await(5, TimeUnit.SECONDS);
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DEEngine"))
			lines.add(item.msg);
		return lines;
	}

	/** Waits for a call that reaches the engine from another thread. */
	protected String awaitEngine(String prefix) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (String line : engine())
				if (line.startsWith(prefix))
					return line;
			Thread.sleep(50);
		}
		fail("the engine got no " + prefix + ": " + engine());
		return null;
	}

	protected static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}
}
