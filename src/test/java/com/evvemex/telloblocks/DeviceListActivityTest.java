/*
 * Robolectric tests that start the app from the manifest's launch intent and check
 * DeviceListActivity's menu, language switching, the Code item and a denied permission. launch()
 * builds and sets up the launcher activity, and menu() fills a fresh menu from any activity. The
 * tests share the chosen language through the "selectedLanguage" preferences that LocaleHelper
 * also reads, so a choice made in one screen is what the restarted screen starts with.
 */
package com.evvemex.telloblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    /**
     * Runs create and then prepare, in the order Android uses, so whatever either step sets
     * (titles, enabled, visible) is in the returned menu; DroneLinkTest and MainActivityTest reuse
     * it.
     */
    static Menu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private DeviceListActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails if the manifest's launcher changes, rather than quietly testing another screen.
        assertEquals(DeviceListActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceListActivity.class, launch).setup().get();
    }

    @Test
    public void launcherOpensInTheDeviceLanguageWithItsMenu() throws Exception {
        Menu menu = menu(launch());
        assertEquals("Code", menu.findItem(R.id.action_code).getTitle().toString());
        // The current language's item is disabled and the other one is enabled, so in English only
        // Hungarian can be chosen.
        assertFalse(menu.findItem(R.id.action_en).isEnabled());
        assertTrue(menu.findItem(R.id.action_hu).isEnabled());
    }

    @Test
    public void choosingALanguageStoresItAndRestartsTheScreenInIt() throws Exception {
        DeviceListActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_hu);

        // The choice must be under the same preferences file and key that LocaleHelper uses.
        assertEquals("hu", activity.getSharedPreferences("selectedLanguage", Context.MODE_PRIVATE)
                .getString("selectedLanguage", null));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), restart.getComponent().getClassName());

        // Builds the restart intent into a new activity, as Android would, so its menu must come
        // out in Hungarian.
        DeviceListActivity hungarian = Robolectric.buildActivity(DeviceListActivity.class, restart).setup().get();
        Menu menu = menu(hungarian);
        assertEquals("Kód", menu.findItem(R.id.action_code).getTitle().toString());
        assertTrue(menu.findItem(R.id.action_en).isEnabled());
        assertFalse(menu.findItem(R.id.action_hu).isEnabled());

        // Going back to English updates both the stored language and this activity's resources at
        // once.
        shadowOf(hungarian).clickMenuItem(R.id.action_en);
        assertEquals("en", LocaleHelper.getLanguage(hungarian));
        assertEquals("Code", hungarian.getString(R.string.code));
    }

    @Test
    public void codeOpensTheCodeScreen() throws Exception {
        DeviceListActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_code);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeniedPermissionClosesTheScreen() throws Exception {
        DeviceListActivity activity = launch();
        // Request code 1 with a denied result must show the missing_permission toast and finish
        // the screen.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.INTERNET},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.missing_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
