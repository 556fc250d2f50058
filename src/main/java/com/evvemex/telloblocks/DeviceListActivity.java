/*
 * Shows the device list layout with an options menu that opens the code editor in MainActivity or
 * switches the interface between English and Hungarian. The language code is held in lang. It is
 * kept across recreation through the saved state bundle, and otherwise read from the current
 * resource configuration in onCreate. Picking a language updates LocaleHelper, stores the result
 * in shared preferences and restarts the activity so the screen is rebuilt in that language. A
 * runtime permission check against PERMISSIONS_NEEDED also runs, and the activity closes itself if
 * a request is refused.
 */
package com.evvemex.telloblocks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DeviceListActivity extends AppCompatActivity {
    private static final String TAG = "DeviceListActivity";
    /**
     * Runtime permissions checked in onCreate; with the array empty as it stands, the check loop
     * finds nothing missing and no request is made.
     */
    private static final String[] PERMISSIONS_NEEDED = new String[]{
    };
    private static final int REQUEST_CODE_PERMISSIONS_REQUEST = 1;
    public static final String EXTRA_DEVICE_SERVICE = "EXTRA_DEVICE_SERVICE";
    /**
     * Language code that drives onPrepareOptionsMenu; onCreate always sets it before any menu
     * callback, so it is not null there.
     */
    private String lang;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored so that a recreated instance, for example after rotation, keeps the chosen
        // language instead of rereading the configuration.
        savedInstanceState.putString("lang", lang);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        if (savedInstanceState != null) {
            lang = savedInstanceState.getString("lang"); // restore the remembered value
        }
        // Reached on first launch and whenever no saved value exists; the language then comes from
        // the configuration locale, for example "hu" when that locale is active.
        if (lang == null) //no lang passing, intiate default code
        {
            Resources r = getResources();
            Configuration currentConfig = r.getConfiguration();
            Locale l = currentConfig.locale;
            lang = l.getLanguage();
            invalidateOptionsMenu();
            LocaleHelper.setLocale(this, lang);
        }
        LocaleHelper.onAttach(this);

        // Android M Permission check
        Set<String> permissionsMissing = new HashSet<>();

        for (String permissionNeeded : PERMISSIONS_NEEDED) {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    permissionNeeded);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionsMissing.add(permissionNeeded);
            }
        }
        // Only permissions not yet granted are requested; the answer arrives in
        // onRequestPermissionsResult.
        if (permissionsMissing.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    permissionsMissing.toArray(new String[permissionsMissing.size()]),
                    REQUEST_CODE_PERMISSIONS_REQUEST);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionbar_discovery, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disables the item for the active language: "en" disables English and enables Hungarian,
        // while any other code, such as "hu" or "de", enables English and disables Hungarian.
        if (lang.equals("en")) {
            MenuItem item = menu.findItem(R.id.action_en);
            item.setEnabled(false);
            item = menu.findItem(R.id.action_hu);
            item.setEnabled(true);
        } else {
            MenuItem item = menu.findItem(R.id.action_en);
            item.setEnabled(true);
            item = menu.findItem(R.id.action_hu);
            item.setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocaleHelper.onAttach(this);
    }

    /**
     * Saves the language reported by LocaleHelper rather than the lang field, under the key
     * selectedLanguage in a private preferences file of the same name.
     */
    private void saveLanguage(){
        SharedPreferences sp = getSharedPreferences("selectedLanguage", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("selectedLanguage",LocaleHelper.getLanguage(this));
        editor.apply();
        editor.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_code:
                // Passes the current language to MainActivity in the lang extra; this activity
                // stays on the back stack.
                startActivity(new Intent(DeviceListActivity.this,MainActivity.class).putExtra("lang",lang));
                return true;
            case R.id.action_en:
                // Updates lang, the locale and the stored preference, then refreshes the menu.
                // This instance then finishes and a fresh one starts, with the transition
                // animation set to none so the swap is not animated.
                lang="en";
                LocaleHelper.setLocale(this, "en");
                saveLanguage();
                invalidateOptionsMenu();
                //re-create the activity
                finish();
                overridePendingTransition(0, 0);
                // The new instance gets no extras and no saved state, so its onCreate takes lang
                // from the resource configuration.
                startActivity(new Intent(DeviceListActivity.this,DeviceListActivity.class));
                return true;
            // Same sequence as the English branch, using "hu".
            case R.id.action_hu:
                lang = "hu";
                LocaleHelper.setLocale(this, "hu");
                saveLanguage();
                invalidateOptionsMenu();
                //re-create the activity
                finish();
                overridePendingTransition(0, 0);
                startActivity(new Intent(DeviceListActivity.this,DeviceListActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Finish the app if not all permissions are granted
        boolean allGranted = permissions.length != 0;
        for (int count = 0; count < permissions.length; count++) {
            if (grantResults[count] == PackageManager.PERMISSION_DENIED) {
                allGranted = false;
                break;
            }
        }
        // Any refusal shows the missing-permission message and closes the activity.
        if (!allGranted) {
            Toast.makeText(this, R.string.missing_permission, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
