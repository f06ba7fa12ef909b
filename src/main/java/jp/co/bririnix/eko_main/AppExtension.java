/*
 * Extends the Unity player activity; its static create and resume methods are empty.
 */
package jp.co.bririnix.eko_main;

import android.content.Context;

import com.unity3d.player.UnityPlayerActivity;

public class AppExtension extends UnityPlayerActivity {

	public static void create(Context context) {}

	public static void resume(Context context) {}

}
