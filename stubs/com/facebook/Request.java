package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's graph requests, which can't reach Facebook here: the "me"
 * request answers the user the sign-in stand-in signed in.
 */
public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/** Answers on the main thread: the signed-in user, or no user when the session is not open. */
	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (session.isOpened()) {
					final Map<String, Object> fields = Collections.<String, Object>singletonMap("id", session.mUserId);
					callback.onCompleted(new GraphUser() {
						public Map<String, Object> asMap() {
							return fields;
						}
					}, new Response());
				} else {
					callback.onCompleted(null, new Response());
				}
			}
		});
	}
}
