/*
 * Robolectric tests that drive UnityWallpaperService through the wallpaper system's binder
 * interface: they bind the service, attach engines as home or preview, toggle visibility, change
 * or destroy surfaces and pass touches. Each action runs inside step, which clears the log, runs
 * it and drains the main looper. It returns only the player calls that action caused, so
 * assertions compare exact sequences. takeOver and DETACH spell the sequences expected when an
 * engine gains or gives up the player.
 */
package com.belvelix.wallpapers;

import static com.belvelix.wallpapers.MainActivityTest.playerLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.util.Log;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Plays the wallpaper system's part: binds the service and attaches engines to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityWallpaperServiceTest.PlainWallpaperManager.class)
public class UnityWallpaperServiceTest
{
    /** Robolectric's own shadow of WallpaperManager needs API 36 classes; this one lets the real code run. */
    @Implements(WallpaperManager.class)
    public static class PlainWallpaperManager {}

    /**
     * The wallpaper-system side of the link: it only keeps the engine handed back by attachEngine
     * so tests can call into it, and its token names the connection when detaching.
     */
    static class Connection extends IWallpaperConnection.Stub
    {
        final Binder token = new Binder();
        IWallpaperEngine engine;
        public void attachEngine(IWallpaperEngine engine, int displayId) { this.engine = engine; }
        public void engineShown(IWallpaperEngine engine) {}
        public ParcelFileDescriptor setWallpaper(String name) { return null; }
        public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {}
        public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {}
    }

    UnityWallpaperService service;
    IWallpaperService wallpapers;

    @Before
    public void bind()
    {
        // WallpaperService.Engine counts an engine on an off display as not visible, so the
        // default display is committed ON before the service starts; otherwise the visibility
        // calls in the tests would not reach the service.
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
        info.committedState = Display.STATE_ON;
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, info));
        // onBind with SERVICE_INTERFACE returns the framework's IWallpaperService binder, which
        // the test then calls as the system would.
        service = Robolectric.setupService(UnityWallpaperService.class);
        wallpapers = IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
    }

    Connection attach(boolean preview) throws Exception
    {
        Connection connection = new Connection();
        // The attach is posted to the main looper, so step's idle is what creates the engine and
        // fills connection.engine; preview chooses whether the engine is a preview.
        step(() -> wallpapers.attach(connection, connection.token, WindowManager.LayoutParams.TYPE_WALLPAPER, preview,
                100, 100, new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null));
        return connection;
    }

    interface Step { void run() throws Exception; }

    /** What one step hands the player. */
    static List<String> step(Step step) throws Exception
    {
        // Clearing first limits the result to this step, and idling the main looper runs the
        // engine work that binder calls post instead of running at once.
        ShadowLog.clear();
        step.run();
        shadowOf(Looper.getMainLooper()).idle();
        return playerLog();
    }

    static final String RUN_MODE = MainActivityTest.SEND + "UpdateUnityRunMode(";
    /**
     * Lines when an engine gives up the player: focus lost, paused, then cut from the surface
     * ("false" means null surface).
     */
    static final List<String> DETACH = List.of("windowFocusChanged false", "pause", "displayChanged 0 false");

    static List<String> takeOver(String mode)
    {
        // Lines when an engine takes the player: first the DETACH lines, then bound to the
        // engine's surface (true), resumed, focused and told its run mode; e.g.
        // takeOver("preview") ends with UpdateUnityRunMode(preview).
        return List.of("windowFocusChanged false", "pause", "displayChanged 0 true", "resume", "windowFocusChanged true", RUN_MODE + mode + ")");
    }

    static MotionEvent touch()
    {
        // A down event at (1,1); ACTION_DOWN is 0, so it logs as "injectEvent 0".
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
    }

    @Test
    public void homeEngineRunsThePlayerWhileVisible() throws Exception
    {
        Connection home = attach(false);
        // attach cleared the log first, so these first two lines come from creating the home
        // engine: the player is built and told it runs as a wallpaper.
        assertEquals(List.of("create", RUN_MODE + "wallpaper)"), playerLog().subList(0, 2));
        assertEquals(takeOver("wallpaper"), step(() -> home.engine.setVisibility(true)));
        // the player runs on in a resized surface
        WallpaperService.Engine engine = ReflectionHelpers.getField(home.engine, "mEngine");
        // A size change rebinds the surface and resumes, giving the first five takeOver lines but
        // no new run-mode message.
        assertEquals(takeOver("wallpaper").subList(0, 5), step(() -> engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 200, 100)));
        // the window takes touches only once the engine has enabled them
        WindowManager.LayoutParams window = ReflectionHelpers.getField(engine, "mLayout");
        // setTouchEventsEnabled(true) clears FLAG_NOT_TOUCHABLE, so zero here shows the engine
        // turned touches on.
        assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(List.of("injectEvent 0"), step(() -> home.engine.dispatchPointer(touch())));
        assertEquals(DETACH, step(() -> home.engine.setVisibility(false)));
        // Detaching the already hidden engine still logs the whole DETACH sequence again.
        assertEquals(DETACH, step(() -> wallpapers.detach(home.token)));
    }

    @Test
    public void previewOverTheWallpaperTakesThePlayer() throws Exception
    {
        Connection home = attach(false);
        step(() -> home.engine.setVisibility(true));
        Connection preview = attach(true);
        // The visible preview takes the player from the home engine and switches the run mode,
        // after which the home engine's touches reach nothing.
        assertEquals(takeOver("preview"), step(() -> preview.engine.setVisibility(true)));
        assertEquals(List.of(), step(() -> home.engine.dispatchPointer(touch())));

        WallpaperService.Engine engine = ReflectionHelpers.getField(preview.engine, "mEngine");
        // A repeated visible call for the engine that already holds the player adds nothing.
        assertEquals(List.of(), step(() -> engine.onVisibilityChanged(true)));
        // the surface goes without a visibility change, so one engine is left counted visible too many
        assertEquals(DETACH, step(() -> engine.onSurfaceDestroyed(engine.getSurfaceHolder())));
        assertEquals(DETACH, step(() -> home.engine.setVisibility(false)));
        // The framework's WallpaperService tag must show at least one error-level line from this
        // sequence.
        assertTrue(ShadowLog.getLogsForTag("WallpaperService").stream().anyMatch(item -> item.type == Log.ERROR));
    }

    @Test
    public void serviceRelaysToThePlayer() throws Exception
    {
        attach(false);
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The player receives the orientation constant, 2 for landscape.
        assertEquals(List.of("configurationChanged 2"), step(() -> service.onConfigurationChanged(landscape)));
        assertEquals(List.of("lowMemory"), step(service::onLowMemory));
        // Level 15 is TRIM_MEMORY_RUNNING_CRITICAL and is relayed as lowMemory; level 10,
        // TRIM_MEMORY_RUNNING_LOW, relays nothing.
        assertEquals(List.of("lowMemory"), step(() -> service.onTrimMemory(15)));
        assertEquals(List.of(), step(() -> service.onTrimMemory(10)));
        // Destroying the service unfocuses, pauses and destroys the player; subList(0, 3) ignores
        // any lines after these.
        assertEquals(List.of("windowFocusChanged false", "pause", "destroy"), step(service::onDestroy).subList(0, 3));
    }
}
