/*
 * The session opens on the sign-in screen's answer alone, so the access token it grants is a
 * random string that Facebook would not accept.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's session, which signs in only against Facebook's servers: it
 * signs in through the stand-in LoginActivity, started for a result with request code 64206. The
 * user's id is made at the app's first sign-in and kept in its preferences.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	static final String EXTRA_PERMISSIONS = "permissions";
	private static final int LOGIN_REQUEST = 64206;
	private static Session sActiveSession;

	private final Context mContext;
	private SessionState mState = SessionState.CREATED;
	private final List<String> mPermissions = new ArrayList<String>();
	private List<String> mAskedPermissions;
	private StatusCallback mCallback;
	private String mAccessToken;
	String mUserId;

	public Session(Context context) {
		mContext = context.getApplicationContext();
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public List<String> getPermissions() {
		return mPermissions;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void openForRead(OpenRequest request) {
		mCallback = request.mCallback;
		signIn(request.mActivity, request.mPermissions);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		signIn(request.mActivity, request.mPermissions);
	}

	private void signIn(Activity activity, List<String> permissions) {
		mAskedPermissions = permissions;
		activity.startActivityForResult(new Intent(activity, LoginActivity.class)
				.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions)), LOGIN_REQUEST);
	}

	/** Takes the sign-in screen's answer; false for results that are not its own. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST || mAskedPermissions == null)
			return false;
		List<String> asked = mAskedPermissions;
		mAskedPermissions = null;
		if (resultCode == Activity.RESULT_OK) {
			for (String permission : asked)
				if (!mPermissions.contains(permission))
					mPermissions.add(permission);
			mAccessToken = UUID.randomUUID().toString();
			SharedPreferences prefs = mContext.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
			// The real SDK's session keeps no user id; here the stored one lets the "me" request
			// answer the same id after every sign-in.
			mUserId = prefs.getString("userId", null);
			if (mUserId == null) {
				mUserId = String.valueOf(System.currentTimeMillis());
				prefs.edit().putString("userId", mUserId).apply();
			}
			mState = SessionState.OPENED;
			mCallback.call(this, mState, null);
		} else {
			closeAndClearTokenInformation();
			mState = SessionState.CLOSED_LOGIN_FAILED;
			mCallback.call(this, mState, new FacebookException("Log in cancelled"));
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		mState = SessionState.CLOSED;
		mAccessToken = null;
		mPermissions.clear();
	}

	public static class OpenRequest {
		final Activity mActivity;
		List<String> mPermissions = new ArrayList<String>();
		StatusCallback mCallback;

		public OpenRequest(Activity activity) {
			mActivity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
			// The stand-in posts nothing, so the audience is not kept.
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final Activity mActivity;
		final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mActivity = activity;
			mPermissions = permissions;
		}
	}
}
