package com.vellaro.androidframework;

public class Global {
	/** Name of the engine's native library (lib<app_name>.so), loaded by DEAndroidFrameworkActivity. */
	public static final String app_name = "deengine";

	public static final int appIcon = R.drawable.icon;

	/** The game's key from the store's developer console; fill it in before a release. */
	public static final String publicKey = "";

	/** The game's Facebook app id; fill it in before a release. */
	public static final String id = "";
}
