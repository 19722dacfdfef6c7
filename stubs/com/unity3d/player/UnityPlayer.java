// Stand-in for Unity's player class (com.unity3d.player.UnityPlayer), which Unity supplies when it
// loads the plug-in. It holds only what the plug-in uses: the activity that Unity runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;
}
