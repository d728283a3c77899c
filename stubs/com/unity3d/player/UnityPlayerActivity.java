// Stand-in for Unity's UnityPlayerActivity: makes the game's view, shows it as content and sets
// UnityPlayer.currentActivity, as the engine does when the game starts.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
