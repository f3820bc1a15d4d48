package com.facebook;

/** Stand-in for the Facebook SDK's answer to a request; the activity reads nothing from it. */
public class Response {
}
