// Stand-in for Unity's player class, which the Unity host app provides; compiled for the build, not packaged.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
