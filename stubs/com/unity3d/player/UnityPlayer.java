// Stand-in for Unity's UnityPlayer (the engine is not to be had here): the game's view, a plain
// FrameLayout, and the activity the engine runs in.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }
}
