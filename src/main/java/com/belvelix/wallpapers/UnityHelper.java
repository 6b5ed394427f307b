/*
 * Forwards app events to the Unity scene's "UnityHelper" object and opens the system
 * live-wallpaper picker with this app's UnityWallpaperService preselected. Both message methods go
 * through the static UnityPlayer.UnitySendMessage, so neither needs a player instance.
 */
package com.belvelix.wallpapers;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

/**
 * Passes the app's events to the Unity side and starts the live-wallpaper picker.
 */
public class UnityHelper
{
    /** The Unity game object that receives the messages. */
    private static final String RECEIVER = "UnityHelper";

    public static void UpdateUnityRunMode(String mode)
    {
        UnityPlayer.UnitySendMessage(RECEIVER, "UpdateUnityRunMode", mode);
    }

    public static void notifyWallpaperChanged()
    {
        UnityPlayer.UnitySendMessage(RECEIVER, "OnWallpaperChanged", "");
    }

    /** Opens the picker for UnityWallpaperService; MainActivity.onActivityResult gets request code 1. */
    public static void applyWallpaperWithResult(Activity activity)
    {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        // The extra names which live wallpaper the system picker should offer for the user to set.
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(activity, UnityWallpaperService.class));
        activity.startActivityForResult(intent, 1);
    }
}
