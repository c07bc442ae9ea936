/*
 * Stand-in for React Native's ReactActivity: React Native's runtime needs its native libraries and
 * a JS bundle, which cannot run on the JVM. Only the members that MainActivity calls.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity
{
	protected String getMainComponentName()
	{
		return null;
	}

	protected ReactActivityDelegate createReactActivityDelegate()
	{
		return new ReactActivityDelegate(this, getMainComponentName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		createReactActivityDelegate().loadApp();
	}
}
