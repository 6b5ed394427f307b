/*
 * Runs one shared UnityPlayer as a live wallpaper, even when several engines (such as a preview
 * and the home-screen wallpaper) exist at once. engines counts live surfaces and visibleEngines
 * counts shown engines. linkedEngine is the one engine whose surface the player draws on and whose
 * touches it receives. Moving the player to a surface always follows the same order: drop focus,
 * pause, call displayChanged, then resume and regain focus. The player is created on the first
 * surface and destroyed with the service.
 */
package com.belvelix.wallpapers;

import android.content.res.Configuration;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.unity3d.player.UnityPlayer;

public class UnityWallpaperService extends WallpaperService
  {
    private static final String TAG = "WallpaperService";
    private static final boolean DEBUG = true;

    /**
     * Shared by every engine; it stays null until the first surface is created and is never set
     * back to null.
     */
    protected volatile UnityPlayer unityPlayer = null;
    /**
     * Raised in onSurfaceCreated and lowered in onSurfaceDestroyed, so it counts engines holding a
     * surface.
     */
    protected int engines = 0;
    /**
     * Decides in onPauseUnityPlayer whether the player may pause; it is reset to 0 whenever the
     * first engine gets a surface.
     */
    protected int visibleEngines = 0;
    /**
     * Events from any other engine's surface are skipped or only logged, so only this engine
     * drives the player.
     */
    protected volatile UnityWallpaperEngine linkedEngine = null;
    // lock guarding linkedEngine updates
    volatile int[] sync = new int[] {};

    @Override
    public void onCreate()
    {
      super.onCreate();
    }

    @Override
    public void onDestroy()
    {
      super.onDestroy();
      // Null when no engine ever got a surface; otherwise the player loses focus and pauses before
      // it is destroyed.
      if (unityPlayer != null)
      {
        unityPlayer.windowFocusChanged(false);
        unityPlayer.pause();
        unityPlayer.destroy();
      }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
      super.onConfigurationChanged(configuration);
      if (unityPlayer != null)
        unityPlayer.configurationChanged(configuration);
    }

    @Override
    public void onLowMemory()
    {
      super.onLowMemory();
      if (unityPlayer != null)
        unityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level)
    {
      super.onTrimMemory(level);
      // Only the critical level is forwarded to the player; other trim levels go to super alone.
      if (level == TRIM_MEMORY_RUNNING_CRITICAL && unityPlayer != null)
        unityPlayer.lowMemory();
    }

    @Override
    public Engine onCreateEngine()
      {
        return new UnityWallpaperEngine();
      }

    protected void setLinkedEngine(UnityWallpaperEngine engine)
    {
        synchronized (sync)
        {
            linkedEngine = engine;
        }
    }

    private class UnityWallpaperEngine extends WallpaperService.Engine
    {
      protected boolean engineIsVisible = false;

      private UnityWallpaperEngine() {
        super();
      }

      @Override
      public void onCreate(SurfaceHolder surfaceHolder) {
        // engines and the link are logged before this engine's surface exists, so the count does
        // not include it yet.
        if (DEBUG) Log.d(TAG, "onCreate() running: " + engines + " linked: " + (linkedEngine == this) + " isPreview " +isPreview());
        super.onCreate(surfaceHolder);
        setTouchEventsEnabled(true);
      }

      @Override
      public void onSurfaceCreated(SurfaceHolder holder) {
        if (DEBUG) Log.d(TAG, " onSurfaceCreated() " + hashCode() + ", running: "
          + engines + ", linked: " + (linkedEngine == this) + " isPreview " + isPreview());
        // The count rises before the checks below, so engines == 1 marks the first surface, e.g.
        // the count going from 0 to 1.
        engines++;
        setLinkedEngine(this);
        super.onSurfaceCreated(holder);
        if (engines == 1) {
          visibleEngines = 0;
        }
        // Later engines reuse the same player; once created, the player is reused even after every
        // surface has gone.
        if (engines == 1 && unityPlayer == null) {
          unityPlayer = new UnityPlayer(getApplicationContext());
          UnityHelper.UpdateUnityRunMode(runMode());
        }
      }

      @Override
      public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (DEBUG) Log.d(TAG, " onSurfaceChanged() isPreview: " + isPreview() + ", " + hashCode() + ", running: "
          + engines + ", linked: " + (linkedEngine == this) + ", surface valid: "
          + getSurfaceHolder().getSurface().isValid() + " isPreview " + isPreview());
        super.onSurfaceChanged(holder, format, width, height);
        // The player is always paused against the new surface first, and it resumes only if this
        // engine is visible and still linked.
        notifySurfaceChanged();
        if (engineIsVisible && linkedEngine == this) {
          unityPlayer.resume();
          unityPlayer.windowFocusChanged(true);
        }
      }

      private void notifySurfaceChanged()
      {
        if (linkedEngine == this) {
          unityPlayer.windowFocusChanged(false);
          unityPlayer.pause();
          // Display index 0 is given this engine's current surface, replacing whatever surface the
          // player drew on before.
          unityPlayer.displayChanged(0, getSurfaceHolder().getSurface());
        }
        else
        {
          if (DEBUG) Log.d(TAG, " > engine is not active, skipping surfaceChanged event");
        }
      }

      @Override
      public void onVisibilityChanged(boolean visible)
        {
          if (DEBUG) Log.d(TAG, " onVisibilityChanged(visible: " + visible + " reportedVisible: " + isVisible() + ") " + hashCode() + ", surface valid: " + getSurfaceHolder().getSurface().isValid() + " isPreview " + isPreview());
          super.onVisibilityChanged(visible);

          // A repeated call with the same state is skipped, so visibleEngines is never counted
          // twice for one engine.
          if (engineIsVisible != visible) {
            engineIsVisible = visible;
            if (engineIsVisible)
              onResumeUnityPlayer();
            else
              onPauseUnityPlayer();
          }
          else
          {
            if (DEBUG) Log.d(TAG, " same visibility state, skip visibilityChanged event");
          }
        }

        private void onResumeUnityPlayer()
        {
          // Counted before the null check, so this stays balanced with the decrement in
          // onPauseUnityPlayer.
          visibleEngines++;
          if (DEBUG) Log.d(TAG, "onResume() " + hashCode() + ", running: "
                  + engines + ", linked: " + (linkedEngine == this) + ", visible: " + visibleEngines + " isPreview " + isPreview());

          // linkedEngine is null only after the last surface was destroyed, leaving no surface to
          // attach.
          if (linkedEngine == null)
            return;

          // setup linked engine
          if (linkedEngine != this)
          {
            // A newly visible engine takes over: e.g. a preview shown while the home wallpaper is
            // linked moves the player onto the preview's surface.
            setLinkedEngine(this);

            // detach the player from the previous surface before attaching this one
            unityPlayer.windowFocusChanged(false);
            unityPlayer.pause();
            unityPlayer.displayChanged(0, null);

            notifySurfaceChanged();
          }
          else
          {
            notifySurfaceChanged();
          }

          // The player was paused when it moved to this engine's surface, so the newly visible
          // engine always resumes it and reports its own run mode.
          unityPlayer.resume();
          unityPlayer.windowFocusChanged(true);
          UnityHelper.UpdateUnityRunMode(runMode());
        }

        private void onPauseUnityPlayer()
        {
          visibleEngines--;
          if (DEBUG) Log.d(TAG, "onPause() " + hashCode() + ", running: "
                  + engines + ", linked: " + (linkedEngine == this) + ", visible: " + visibleEngines + " isPreview " + isPreview());

          // After the decrement the count must stay below engines; e.g. engines 2 and
          // visibleEngines 2 becomes 1.
          if (visibleEngines >= engines)
          {
            Log.e(TAG, "wallpaper lifecycle error, counted too many visible engines! repairing..");
            visibleEngines = Math.max(engines - 1, 0);
          }

          if (linkedEngine == null)
            return;

          // Only the last visible engine hiding pauses and detaches the player; while another
          // engine is visible it keeps running.
          if (visibleEngines == 0)
          {
            unityPlayer.windowFocusChanged(false);
            unityPlayer.pause();
            unityPlayer.displayChanged(0, null);
          }
        }

      @Override
      public void onSurfaceDestroyed(SurfaceHolder holder) {
        // Lowered first so the check below sees 0 once the final surface is gone.
        engines--;
        if (DEBUG) Log.d(TAG, "onSurfaceDestroyed() " + hashCode() + ", running: "
                + engines + " ,linked: " + (linkedEngine == this) + ", isVisible: " + engineIsVisible + " isPreview " + isPreview());
        // An unlinked engine's surface is not the one in use, so its destruction leaves the player
        // alone.
        if (linkedEngine == this && unityPlayer != null) {
          unityPlayer.windowFocusChanged(false);
          unityPlayer.pause();
          unityPlayer.displayChanged(0, null);
        }
        if (engines == 0) {
          // Clearing the link makes onResumeUnityPlayer and onPauseUnityPlayer return early until
          // a new surface links an engine.
          linkedEngine = null;
        }
        super.onSurfaceDestroyed(holder);
      }

      @Override
      public void onDestroy() {
        super.onDestroy();
      }

      @Override
      public void onTouchEvent(MotionEvent event) {
        // Touches from any engine other than the linked one are dropped.
        if (linkedEngine == this && unityPlayer != null) {
          unityPlayer.injectEvent(event);
        }
      }

      private String runMode()
      {
        // Reported to UnityHelper as the run mode; isPreview is true while the engine runs as a
        // preview.
        return isPreview() ? "preview" : "wallpaper";
      }
    }
}
