package com.facebook.model;

import java.util.Map;

/** Stand-in for the Facebook SDK's signed-in user, as fields by name ("id"). */
public interface GraphUser {
	Map<String, Object> asMap();
}
