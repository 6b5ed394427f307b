/*
 * Hosts the Unity player activity and passes app events to UnityHelper: each resume sets run mode
 * "application", an OK result for request code 1 reports a wallpaper change, and applyWallpaper
 * hands this activity over.
 */
package com.belvelix.wallpapers;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.MessagingUnityPlayerActivity;

/**
 * Main entry point of the app on Android - extends MessagingUnityPlayerActivity and forwards events to UnityHelper
 */
public class MainActivity extends MessagingUnityPlayerActivity
{
    private static final String TAG = "MainActivity";

    @Override
    protected void onResume()
    {
        super.onResume();
        UnityHelper.UpdateUnityRunMode("application");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a cancelled result, is ignored and UnityHelper is not
        // notified.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            UnityHelper.notifyWallpaperChanged();
    }

    public void applyWallpaper() {
        UnityHelper.applyWallpaperWithResult(this);
    }
}
