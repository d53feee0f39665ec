// Stand-in for Unity's player activity. Unity is the host engine and is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;

/** A plain Activity in place of the one that runs the Unity player. */
public class UnityPlayerActivity extends Activity {
}
