/*
 * Stand-in for Unity's UnityPlayerActivity: the activity Unity's engine runs in. The engine is not
 * rebuilt here, so this is a plain android.app.Activity; Eko and AppExtension extend it and call
 * only the Activity members they inherit.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
