package com.vellaro.androidframework;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The OpenGL ES 2 view the engine draws into; its renderer callbacks run on the GL thread, where
 * the activity also queues every native callback.
 */
public class DEAndroidFrameworkViewGLES2 extends GLSurfaceView implements GLSurfaceView.Renderer {

	private final DEAndroidFrameworkActivity mActivity;

	public DEAndroidFrameworkViewGLES2(Context context, DEAndroidFrameworkActivity activity) {
		super(context);
		mActivity = activity;
		setEGLContextClientVersion(2);
		setEGLConfigChooser((activity.mGlobalFlags & DEAndroidFrameworkActivity.DE_APP_USE_DEPTHBUFFER) != 0);
		setRenderer(this);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mActivity.startEngineApplication();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		DEAndroidFrameworkActivity.deConfigurationChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		mActivity.doFlip();
	}
}
