package com.facebook;

/** Stand-in for the Facebook SDK's audience of posts; the stand-in posts nothing. */
public enum SessionDefaultAudience { FRIENDS }
