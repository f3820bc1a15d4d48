package com.facebook;

/** Stand-in for the Facebook SDK's answer to a request: it holds the error, if any. */
public class Response {

	private final FacebookException mError;

	Response(FacebookException error) {
		mError = error;
	}

	public FacebookException getError() {
		return mError;
	}
}
