package com.draderen.library.activity;

import android.app.Application;

import java.util.List;

/**
 * Base application: gives every DraderenActivity the listeners that follow its lifecycle.
 */
public abstract class DraderenApplicationContext extends Application {

	/**
	 * The listeners each DraderenActivity of the app calls; null is taken as none.
	 */
	public abstract List<DraderenActivityListener> getDefaultListeners();
}
