/*
 * Stand-in for the Unity engine's player view, which no registry serves. It renders nothing:
 * each call it gets is written to the log under the tag "UnityPlayer", so a run shows what
 * reached the player.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static final String TAG = "UnityPlayer";

    public UnityPlayer(Context context)
    {
        super(context);
        Log.i(TAG, "create");
    }

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        // No game object receives anything here, whereas Unity's player calls the named method on
        // the named object in the scene.
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }

    public void pause() { Log.i(TAG, "pause"); }

    public void resume() { Log.i(TAG, "resume"); }

    public void destroy() { Log.i(TAG, "destroy"); }

    public void lowMemory() { Log.i(TAG, "lowMemory"); }

    public void windowFocusChanged(boolean hasFocus) { Log.i(TAG, "windowFocusChanged " + hasFocus); }

    public void configurationChanged(Configuration configuration) { Log.i(TAG, "configurationChanged " + configuration.orientation); }

    public void displayChanged(int display, Surface surface) { Log.i(TAG, "displayChanged " + display + " " + (surface != null)); }

    public boolean injectEvent(MotionEvent event)
    {
        Log.i(TAG, "injectEvent " + event.getAction());
        return true;
    }
}
