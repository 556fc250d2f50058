/*
 * Robolectric tests of MainActivity with no drone present. Each test gets a freshly set-up screen
 * and tears it down afterwards, so no state carries over between tests other than stored
 * preferences. The tests check the Blockly page URL and its "Drone" bridge, the Wi-Fi dialog, the
 * language items, the version item and the Makerlab link in the action bar.
 */
package com.evvemex.telloblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // Closes the screen in Android's order, pause first, so each test leaves no open screen
        // for the next.
        controller.pause().stop().destroy();
    }

    private String loadedUrl() {
        // The last URL the fragment's WebView loaded, which covers page loads and javascript:
        // calls alike.
        return shadowOf(activity.webFragment.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void thePageLoadsInTheLanguageWithTheDroneBridge() {
        WebView webView = activity.webFragment.getWebView();
        // The page takes the current language as its lang query, "en" by default here.
        assertEquals("file:///android_asset/blockly/index.html?lang=en", loadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Drone") instanceof BlocklyWebViewFragment.JsObject);
    }

    @Test
    public void connectToWifiOpensTheSystemWifiSettings() {
        shadowOf(activity).clickMenuItem(R.id.action_connect_to_wifi);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aLanguageItemReloadsThePageOnlyWhenTheLanguageChanges() {
        // The click reports handled: it reloads the page with lang=zh and stores "zh" as the
        // language.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_zh));
        assertEquals("file:///android_asset/blockly/index.html?lang=zh", loadedUrl());
        assertEquals("zh", LocaleHelper.getLanguage(activity));
        // A second click on the current language reports not handled and reloads nothing.
        assertFalse(shadowOf(activity).clickMenuItem(R.id.action_zh));
    }

    @Test
    public void theVersionItemShowsTheVersionNameDisabled() {
        MenuItem version = DeviceListActivityTest.menu(activity).findItem(R.id.version_number);
        // The title carries the version name, and the item is disabled so it cannot be chosen.
        assertEquals("Version 1.0", version.getTitle().toString());
        assertFalse(version.isEnabled());
    }

    @Test
    public void theMakerlabLinkOpensTheDevelopersPage() {
        TextView secondLine = activity.getSupportActionBar().getCustomView().findViewById(R.id.second_line);
        Spanned text = (Spanned) secondLine.getText();
        // The second line is a Spanned whose first clickable span covers exactly "Makerlab".
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("Makerlab", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(secondLine);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // Clicking it starts an ACTION_VIEW intent with an http address.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());
    }
}
