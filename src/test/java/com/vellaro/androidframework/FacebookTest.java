/*
 * Tests the activity's Facebook calls. Binding signs in through the SDK's login activity and
 * reports credentials with the caller's value, and an open session is reused. The friend request
 * dialog completes on either button, and clearing the data forces a new sign-in. Each test starts
 * with no active session.
 */
package com.vellaro.androidframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.facebook.LoginActivity;
import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends EngineTestBase {

	@Before
	public void noSession() {
		Session.setActiveSession(null);
	}

	/** Binds, answers the sign-in screen with resultCode and returns what the engine got. */
	private String bind(int resultCode) throws Exception {
		// The main looper is idled after the result so the session callback runs before the log is
		// read.
		engineCalls("doFacebookBind", true, 5L);
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(64206, login.requestCode);
		shadowOf(activity).receiveResult(login.intent, resultCode, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		return engine().get(engine().size() - 1);
	}

	@Test
	public void signInSendsTheCredentialsAndAnOpenSessionIsReused() throws Exception {
		launch();
		String first = bind(Activity.RESULT_OK);
		// The second flag echoes the boolean passed to doFacebookBind. It is followed by a quoted
		// numeric id, a quoted 36-char token and the caller's value.
		assertTrue(first, first.matches("saFacebookCredentials true true \"\\d+\" \"[0-9a-f-]{36}\" 5"));
		engineCalls("doFacebookBind", false, 6L);
		// With the session already open, no login screen starts. The reply repeats the first one
		// except for the echoed flag and the value 6.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(first.replace("true true", "true false").replace(" 5", " 6"), engine().get(engine().size() - 1));
	}

	@Test
	public void cancelledSignInFails() throws Exception {
		launch();
		assertEquals("saFacebookCredentials false true \"\" \"\" 5", bind(Activity.RESULT_CANCELED));
	}

	@Test
	public void friendRequestDialogCompletesOnSendAndCancel() throws Exception {
		launch();
		// The positive button sends and the negative one cancels. Both complete, each with its own
		// value.
		engineCalls("doFacebookFriendRequests", 9L);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		engineCalls("doFacebookFriendRequests", 10L);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("saFacebookFriendRequestComplete 9", "saFacebookFriendRequestComplete 10"), engine().subList(2, 4));
	}

	@Test
	public void clearedDataMakesTheNextBindSignInAgain() throws Exception {
		launch();
		bind(Activity.RESULT_OK);
		// After clearFacebookData, the next bind opens the login screen again, which bind asserts.
		engineCalls("clearFacebookData");
		assertTrue(bind(Activity.RESULT_OK).startsWith("saFacebookCredentials true true"));
	}
}
