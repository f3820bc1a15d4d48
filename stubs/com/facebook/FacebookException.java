package com.facebook;

/** Stand-in for the Facebook SDK's error, raised by the sign-in stand-in and its dialogs. */
public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
