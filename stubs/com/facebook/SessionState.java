package com.facebook;

/** Stand-in for the Facebook SDK's session states, as the sign-in stand-in moves through them. */
public enum SessionState { CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED }
