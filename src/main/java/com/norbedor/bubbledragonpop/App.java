/*
 * Passes the application to Native.onCreate right after the base class's own startup.
 */
package com.norbedor.bubbledragonpop;

import androidx.multidex.MultiDexApplication;

import com.dranemex.engine.Native;

public class App extends MultiDexApplication
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		Native.onCreate(this);
	}
}
