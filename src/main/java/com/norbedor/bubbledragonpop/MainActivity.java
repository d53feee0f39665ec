/*
 * Connects the Unity activity to the engine: on creation it makes itself Native's context and
 * gives its launch intent to Attribution, it passes each later intent to Attribution, and it
 * forwards activity results to the handlers registered with Native.
 */
package com.norbedor.bubbledragonpop;

import android.content.Intent;
import android.os.Bundle;

import com.dranemex.engine.Native;
import com.dranemex.engine.attrib.Attribution;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// From here on the components get this activity as their context.
		Native.onCreate(this);
		Attribution.onCreate(this, getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Attribution.onNewIntent(this, intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Native.onActivityResult(requestCode, resultCode, data);
	}
}
