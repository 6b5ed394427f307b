/*
 * Robolectric checks of the launcher activity, the wallpaper-picker round trip and the packaged
 * resources and manifest entries. Every player call and UnitySendMessage writes one line to the
 * log under UnityPlayer.TAG. Each test reads those lines back from ShadowLog and compares whole
 * lines such as "UnitySendMessage UnityHelper.OnWallpaperChanged()".
 */
package com.belvelix.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.zaldetia.livewallpaper.Manifest;
import com.zaldetia.livewallpaper.resources.R;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Prefix of a logged message to the "UnityHelper" object; appending method and argument gives
     * a full line, e.g. SEND + "UpdateUnityRunMode(application)".
     */
    static final String SEND = "UnitySendMessage UnityHelper.";

    /** What reached the stand-in player, in order. */
    static List<String> playerLog()
    {
        // Keeps only the message text and drops level and tag, so the result compares directly
        // with List.of or Collections.frequency; lines build up through a test until
        // ShadowLog.clear is called.
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void launcherStartsMainActivityShowingThePlayer() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the launcher intent from the packaged manifest, so this fails unless
        // MainActivity is the launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start, resume and visible, which is why both the run-mode message
        // and "resume" are expected in the log.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(R.style.UnityThemeSelector, activity.getThemeResId());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertTrue(playerLog().contains(SEND + "UpdateUnityRunMode(application)"));
        assertTrue(playerLog().contains("resume"));
    }

    @Test
    public void applyWallpaperOpensPickerAndReportsOnlyAnAcceptedResult()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.applyWallpaper();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.intent.getAction());
        assertEquals(new ComponentName(activity, UnityWallpaperService.class),
                started.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // A cancelled picker and a RESULT_OK with request code 2 must both leave the count at
        // zero; only request code 1 with RESULT_OK sends the notice, and exactly once.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals(0, Collections.frequency(playerLog(), SEND + "OnWallpaperChanged()"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(1, Collections.frequency(playerLog(), SEND + "OnWallpaperChanged()"));
    }

    @Test
    public void idsNameWhatTheAppPackages() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Every field of every nested R class must resolve to a packaged resource whose name, cut
        // after the ':' and with dots turned to underscores, equals "type/field"; e.g. field
        // UnityThemeSelector in class style must name "style/UnityThemeSelector".
        for (Class<?> type : R.class.getDeclaredClasses())
            for (Field id : type.getFields())
                assertEquals(type.getSimpleName() + "/" + id.getName(),
                        app.getResources().getResourceName(id.getInt(null)).split(":")[1].replace('.', '_'));

        PackageManager pm = app.getPackageManager();
        // GET_META_DATA is needed here, or service.metaData is null and the wallpaper XML check
        // below cannot run.
        ServiceInfo service = pm.getServiceInfo(new ComponentName(app, UnityWallpaperService.class), PackageManager.GET_META_DATA);
        assertEquals(android.Manifest.permission.BIND_WALLPAPER, service.permission);
        assertEquals(R.xml.wallpaper, service.metaData.getInt("android.service.wallpaper"));
        // The app's own C2D_MESSAGE permission must be declared with signature protection.
        PermissionInfo permission = pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.getProtection());
    }
}
