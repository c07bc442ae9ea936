/*
 * Stand-in for React Native's ReactActivityDelegate: instead of running the JS component, its root
 * view is a text naming the component that would be loaded.
 */
package com.facebook.react;

import android.app.Activity;
import android.widget.TextView;

public class ReactActivityDelegate
{
	private final Activity activity;
	private final String mainComponentName;

	public ReactActivityDelegate(Activity activity, String mainComponentName)
	{
		this.activity = activity;
		this.mainComponentName = mainComponentName;
	}

	void loadApp()
	{
		TextView rootView = new TextView(activity);
		rootView.setText(mainComponentName);
		activity.setContentView(rootView);
	}
}
