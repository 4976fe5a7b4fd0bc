/*
 * Base for the screen presenters: it holds the activity and the typed view that subclasses reach
 * as mActivity and mView. Its lifecycle hooks only log the subclass's simple name, and subclasses
 * can override them.
 */
package com.tallavik.cux.presenter;

import android.app.Activity;
import android.util.Log;

public class Presenter<T>
{
	protected Activity mActivity;
	protected T mView;

	public Presenter(Activity activity, T view) {
		mActivity = activity;
		mView = view;
	}

	public void onCreate() {
		Log.v(this.getClass().getSimpleName(), "onCreate");
	}

	public void onResume() {
		Log.v(this.getClass().getSimpleName(), "onResume");
	}

	public void onPause() {
		Log.v(this.getClass().getSimpleName(), "onPause");
	}

	public void onDestroy() {
		Log.v(this.getClass().getSimpleName(), "onDestroy");
	}

}
