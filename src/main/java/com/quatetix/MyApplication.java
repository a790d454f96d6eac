/*
 * Keeps the running Application in a static field when the process creates it, so code without a
 * context can reach it.
 */
package com.quatetix;

import android.app.Application;

/**
 * The application object; ConfigInfo and Update reach the context through getInstance().
 */
public class MyApplication extends Application {

	private static MyApplication instance = null;

	/**
	 * Returns null until onCreate has run.
	 */
	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
