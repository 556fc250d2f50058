package com.evvemex.telloblocks;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/*
 * The MainActivity class hosts the Blockly web view, keeps the UDP connection to the drone alive
 * and shows the drone state in the action bar.
 */
public class MainActivity extends AppCompatActivity {

    public static InetAddress DRONE_ADDRESS;

    public static DatagramSocket UDP_SOCKET;
    private boolean exceptionErrorInetAddress = false;

    private static ActionBar actionBar = null;

    // First two lines of the text display are determined here, along with all layout settings of the action bar
    private TextView firstLineTextView;
    private TextView secondLineTextView;

    // Variable class members for the classes mainly to be able to close them when the activity ends.
    public BlocklyWebViewFragment webFragment = null;
    private UDPClient udpClient=null;
    private UDPServer udpServer=null;

    /**
     * Raw state text read by parseState. Null or empty yields an empty map, so every getter
     * returns 0.
     */
    public static String DRONE_STATE;

    private static boolean lastDroneStateIsConnected = false;

    public static boolean DRONE_SOCKET_ACTIVE;

    /**
     * The command port; state packets arrive on DRONE_STATE_PORT. The system property drone.port
     * points it elsewhere, such as a drone stand-in on this machine.
     */
    public static final int DRONE_PORT=Integer.getInteger("drone.port", 8889);
    public static final int DRONE_STATE_PORT = 8890;

    /**
     * Receive buffer size in bytes.
     */
    public static final int DRONE_BUFFER_SIZE = 1518;

    private static Map<String, Float> stateMap = new HashMap<>();

    /**
     * Created during activity construction on the main thread, so the posted runnable runs on the
     * main thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * In milliseconds. It matches the 1.5 s staleness limit in isDroneConnected, so about one
     * missed state window flips the state.
     */
    private final int stateCheckPollInterval = 1500;

    // Task for keeping the connection to the drone alive. If the state of connection changes,
    // the task also updates the Action Bar menu accordingly to display the updated menu options.
    private final Runnable checkConnectionState = new Runnable() {
        @Override
        public void run() {
            updateMenu();
            connect();
            handler.postDelayed(this, stateCheckPollInterval);
            // Record the state after this tick so that the next updateMenu call compares against
            // it and reacts only to a change since now.
            lastDroneStateIsConnected = isDroneConnected();
        }
    };

    // This method updates the menu as per the current connection status.
    private void updateMenu(){
        // The menu and action bar are refreshed only on a change of state, not on every tick, so
        // onPrepareOptionsMenu runs once per connect or disconnect.
        if(!isDroneConnected() && lastDroneStateIsConnected){
            lastDroneStateIsConnected = false;
            // Force update menu when the drone got disconnected
            invalidateOptionsMenu();
            // Force reset the action bar when the drone got disconnected
            resetActionBar();
        }else if (isDroneConnected() && !lastDroneStateIsConnected){
            lastDroneStateIsConnected = true;
            invalidateOptionsMenu();
            resetActionBar();
        }

    }

    // Code to set up the action bar and the Blockly fragment
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_webview);
        webFragment = (BlocklyWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.blockly_webview);

        // This field is static, so the last created activity's action bar is the one that
        // updateActionBarWithDroneState writes to.
        actionBar =  getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false); // Disable the default title

            // Enable the custom view
            actionBar.setDisplayShowCustomEnabled(true);

            // Inflate your custom layout
            LayoutInflater inflater = LayoutInflater.from(this);
            // When the action bar has no custom view yet, the root is null and the inflated layout
            // itself is returned. That layout is the view whose text lines are kept below.
            View customView = inflater.inflate(R.layout.custom_actionbar_code, (ViewGroup) actionBar.getCustomView());

            // Get references to your TextViews
            firstLineTextView = customView.findViewById(R.id.first_line);
            secondLineTextView = customView.findViewById(R.id.second_line);

            // Set the initial text
            resetActionBar();

            // Set the custom view to the action bar
            actionBar.setCustomView(customView);
        }

        // The stored language must be applied before refreshLanguage reads it back for the web
        // view.
        LocaleHelper.onAttach(this);

        refreshLanguage();

        // The first connect attempt happens one poll interval after creation, not immediately.
        handler.postDelayed(this.checkConnectionState, this.stateCheckPollInterval);
    }

    /*
    This method creates the udpClient and udpServer objects, so it runs only when they do not exist
    or the server is not active.
     */
    public void connect() {
        // Both server and client are rebuilt together when the server is missing or inactive, or
        // the client is missing, so they always come from the same attempt.
        if (udpServer == null || !udpServer.isServerActive() || udpClient == null) {
            try {
                DRONE_ADDRESS = InetAddress.getByName(System.getProperty("drone.address", "192.168.10.1"));
            } catch (Exception e) {
                // This flag is never cleared, so after one failed lookup no later call creates the
                // server or client, and the "command" message below is skipped as well.
                exceptionErrorInetAddress = true;
            }
            if (!exceptionErrorInetAddress) {
                // Stop the pair being replaced, so its sockets and threads are released and the new
                // client can bind its port
                if (udpServer != null) udpServer.stopUDPServer();
                if (udpClient != null) udpClient.stopUDPClient();
                udpServer = new UDPServer(MainActivity.this);
                udpServer.runUdpStateServer();
                udpClient = new UDPClient();
                udpClient.startReceiving();
            }
        }

        // Sent on every poll tick while no fresh state has arrived, so the drone is asked to enter
        // command mode again until state packets start.
        if(udpClient != null && !isDroneConnected()) {
            // The lambda reads the udpClient field when it runs, 100 ms later, not when it is
            // posted.
            handler.postDelayed(() -> {
                udpClient.sendMessage("command"); // Connect to drone
            }, 100); // Short delay before sending the command
        }
    }

    private static void parseState(){
        // The map is replaced rather than cleared, so a key missing from the latest state text
        // reads as 0 through getStateValue instead of keeping its old value.
        stateMap = new HashMap<>();

        if (DRONE_STATE == null || DRONE_STATE.isEmpty()) {
            System.err.println("Error: Returned Drone state string is empty or null.");
        }else {
            // Split the input string by ";"
            String[] pairs = DRONE_STATE.split(";");

            // Iterate through each pair
            for (String pair : pairs) {
                // Split each pair by ":"
                String[] keyValue = pair.split(":");

                // Check if the pair is correctly formatted
                if (keyValue.length == 2) {
                    try {
                        // Try to convert value to Float
                        Float value = Float.valueOf(keyValue[1]);
                        stateMap.put(keyValue[0], value);
                    } catch (NumberFormatException e) {
                        // If value cannot be converted to Float, report an error
                        System.err.println("Error parsing the follwing drone sate float value: " + keyValue[1]);
                    }
                } else {
                    // Pair is not correctly formatted
                    System.err.println("Error: Incorrect pair format in returned drone sate" + pair);
                }
            }
        }
    }

    public void updateActionBarWithDroneState(){
        if (actionBar != null) {
            parseState();

            // Use resources with format specifiers rather than concatenating strings directly
            String firstLine = getString(R.string.sensor_info_first_line, getBatteryLevel(), getFlyTime(), getHeight(), getTOF(), getBarometer());
            String secondLine = getString(R.string.sensor_info_second_line, getPitch(), getRoll(), getYaw(), getSpeedX(), getSpeedY(), getSpeedZ(), getTemperature());

            // Set the text of the custom view
            firstLineTextView.setText(firstLine);
            secondLineTextView.setText(secondLine);
        }
    }

    public void resetActionBar(){
        if (actionBar != null) {
            // Custom layout for the action bar and text views for 1st and 2nd line
            String appName = getResources().getString(R.string.app_name);
            firstLineTextView.setText(appName);

            String developedByNebulandText = getString(R.string.developed_by_nebuland);
            SpannableString spannableString = new SpannableString(developedByNebulandText);

            // Here, make the developer name a hyperlink
            int startIndex = developedByNebulandText.indexOf("Makerlab");
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {

                    // Code to open the url
                    String url = "http://developer.example";
                    Intent e = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(e);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // The super call keeps the link colour; only the underline is removed after
                    // it.
                    super.updateDrawState(ds);
                    // remove underline from here
                    ds.setUnderlineText(false);
                }
            }, startIndex, startIndex + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Set the SpannableString to the second line text view
            secondLineTextView.setText(spannableString);
            // Without a movement method the ClickableSpan never receives taps.
            secondLineTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    // Runs when the activity becomes active/visible to the user
    @Override
    protected void onResume() {
        super.onResume();
    }

    // Runs when the activity becomes inactive/not visible to the user
    @Override
    protected void onPause() {
        // Any pause sends "land", including when this activity opens Wi-Fi settings or the
        // browser.
        if (udpClient != null) {udpClient.sendMessage("land");}
        super.onPause();
    }

    // Runs when the activity is destroyed completely
    @Override
    protected void onDestroy() {
        // Stop the connection loop and a pending "command", which would otherwise go on creating
        // sockets for this activity or send through the stopped client
        handler.removeCallbacksAndMessages(null);
        // Stop the UDPServer thread
        if (udpServer != null) udpServer.stopUDPServer();
        // Stop the UDPClient thread
        if (udpClient != null) udpClient.stopUDPClient();
        invalidateOptionsMenu();

        super.onDestroy();
    }

    // Runs when the activity is started up
    @Override
    protected void onStart() {
        super.onStart();
        LocaleHelper.onAttach(this); // Sets previously selected language
    }

    // Method for checking the drone connection state
    private boolean isDroneConnected() {
        if (udpServer == null) {
            return false;
        }

        // Get the last state time from the UDP server
        long lastTime = udpServer.getLastStateTime();

        // If there's no state, we're not connected
        if (lastTime == -1) {
            return false;
        }

        // Calculate the time difference in M.secs
        long currentTime = System.currentTimeMillis();
        long timeDifference = currentTime - lastTime;

        // Check if the time difference is greater than 1.5 secs
        return !(timeDifference / 1000.0 > 1.5);
    }

    //Generating menu options for the Action Bar and update the version number for the release
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actionbar_code, menu);
        // onCreateOptionsMenu runs again after invalidateOptionsMenu, so the version title is set
        // on each rebuilt menu.
        updateVersionNumber(menu);
        return true;
    }

    private void updateVersionNumber(Menu menu){
        MenuItem versionItem = menu.findItem(R.id.version_number);
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            String versionNumber = packageInfo.versionName;
            versionItem.setTitle(getString(R.string.version_number, versionNumber));
            versionItem.setEnabled(false); // Disable the menu item from being clickable here
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    //Showing the menu options of the Action Bar that fit the connection state
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility follows the connection state only when the menu is prepared, which updateMenu
        // triggers on each change.
        if (isDroneConnected()) {
            // Make "action_land" and "action_emergency" visible and "action_connect_to_wifi" invisible
            menu.findItem(R.id.action_land).setVisible(true);
            menu.findItem(R.id.action_emergency).setVisible(true);
            menu.findItem(R.id.action_connect_to_wifi).setVisible(false);
        } else {
            // Make "action_land" and "action_emergency" invisible and "action_connect_to_wifi" visible.
            menu.findItem(R.id.action_land).setVisible(false);
            menu.findItem(R.id.action_emergency).setVisible(false);
            menu.findItem(R.id.action_connect_to_wifi).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //Showing dialog window if drone is not connected to Wi-Fi
    private void showConnectToWifiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.not_connected);
        builder.setMessage(R.string.please_connect);
        resetActionBar();

        builder.setPositiveButton(R.string.answer_back, null);
        builder.setNeutralButton(R.string.wifi_settings, (dialog, which) -> {
            Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(wifiIntent);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //Showing dialog window if Land button is pressed
    private void showLandingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.trying_land);
        builder.setMessage(R.string.are_you_sure);

        builder.setPositiveButton(R.string.answer_yes, (dialog, which) -> land());

        builder.setNegativeButton(R.string.answer_no, (dialog, which) -> Toast.makeText(getApplicationContext(),
                R.string.answer_no_chosen, Toast.LENGTH_SHORT).show());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //Showing dialog window if Emergency button is pressed
    private void showEmergencyLandingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.trying_emergency);
        builder.setMessage(R.string.are_you_sure);

        builder.setPositiveButton(R.string.answer_yes, (dialog, which) -> emergency());

        builder.setNegativeButton(R.string.answer_no, (dialog, which) -> Toast.makeText(getApplicationContext(),
                R.string.answer_no_chosen, Toast.LENGTH_SHORT).show());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //Showing dialog window if Run Code button is pressed
    private void showRunCodeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.flying_starts);
        builder.setMessage(R.string.ready);

        builder.setPositiveButton(R.string.answer_yes, (dialog, which) -> {
            // Reset receivedOK to false before running the code
            udpClient.resetOKStatus();

            BlocklyWebViewFragment blocklyWebViewFragment =
                    (BlocklyWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.blockly_webview);
            if (blocklyWebViewFragment != null && blocklyWebViewFragment.getWebView() != null) {
                // Run the JavaScript code in the WebView
                blocklyWebViewFragment.getWebView().loadUrl("javascript:runCode()");
            }
        });

        builder.setNegativeButton(R.string.answer_no, (dialog, which) -> Toast.makeText(getApplicationContext(),
                R.string.answer_no_chosen, Toast.LENGTH_SHORT).show());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //Method for setting the language
    private void setLanguageAndRefresh(String lang) {
        LocaleHelper.setLocale(this, lang);
        refreshLanguage();
    }

    //Method for refreshing page after switching the language in the Options menu
    private void refreshLanguage() {
        invalidateOptionsMenu();
        String currentLang = LocaleHelper.getLanguage(this); // get the current language
        // webFragment comes from findFragmentById in onCreate and must be non-null here, since
        // refreshLanguage also runs from onCreate.
        webFragment.setLanguage(currentLang);
        resetActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem selectedItem) {
        int id = selectedItem.getItemId();

        if (id == R.id.action_connect_to_wifi) {
            showConnectToWifiDialog();
            return true;
        }
        if (id == R.id.action_land) {
            if (!isDroneConnected()) {
                showConnectToWifiDialog();
            } else {
                showLandingDialog();
            }
            return true;
        }
        if (id == R.id.action_emergency) {
            if (!isDroneConnected()) {
                showConnectToWifiDialog();
            } else {
                showEmergencyLandingDialog();
            }
            return true;
        }

        if (id == R.id.action_run) {
            if (!isDroneConnected()) {
                showConnectToWifiDialog();
            } else if (isDroneConnected()) {
                showRunCodeDialog();
            }
            return true;
        }

        // Choosing the language already in use falls through to the superclass and changes
        // nothing.
        if (id == R.id.action_en && !LocaleHelper.getLanguage(this).equals("en")) {
            setLanguageAndRefresh("en");
            return true;
        }
        if (id == R.id.action_hu && !LocaleHelper.getLanguage(this).equals("hu")) {
            setLanguageAndRefresh("hu");
            return true;
        }
        if (id == R.id.action_ru && !LocaleHelper.getLanguage(this).equals("ru")) {
            setLanguageAndRefresh("ru");
            return true;
        }
        if (id == R.id.action_uk && !LocaleHelper.getLanguage(this).equals("uk")) {
            setLanguageAndRefresh("uk");
            return true;
        }
        if (id == R.id.action_ko && !LocaleHelper.getLanguage(this).equals("ko")) {
            setLanguageAndRefresh("ko");
            return true;
        }
        if (id == R.id.action_es && !LocaleHelper.getLanguage(this).equals("es")) {
            setLanguageAndRefresh("es");
            return true;
        }
        if (id == R.id.action_fr && !LocaleHelper.getLanguage(this).equals("fr")) {
            setLanguageAndRefresh("fr");
            return true;
        }
        if (id == R.id.action_de && !LocaleHelper.getLanguage(this).equals("de")) {
            setLanguageAndRefresh("de");
            return true;
        }
        if (id == R.id.action_pt && !LocaleHelper.getLanguage(this).equals("pt")) {
            setLanguageAndRefresh("pt");
            return true;
        }
        if (id == R.id.action_ja && !LocaleHelper.getLanguage(this).equals("ja")) {
            setLanguageAndRefresh("ja");
            return true;
        }
        if (id == R.id.action_ar && !LocaleHelper.getLanguage(this).equals("ar")) {
            setLanguageAndRefresh("ar");
            return true;
        }
        if (id == R.id.action_hi && !LocaleHelper.getLanguage(this).equals("hi")) {
            setLanguageAndRefresh("hi");
            return true;
        }
        if (id == R.id.action_zh && !LocaleHelper.getLanguage(this).equals("zh")) {
            setLanguageAndRefresh("zh");
            return true;
        }
        return super.onOptionsItemSelected(selectedItem);
    }

    // Drone control methods
    public void takeoff() {
        udpClient.sendMessage("takeoff");
    }

    public void land() {
        udpClient.sendMessage("land");
    }

    public void emergency() {
        udpClient.sendMessage("emergency");
    }

    /**
     * The shared socket flag is cleared before the server is stopped.
     */
    public void disconnect() {
        DRONE_SOCKET_ACTIVE = false;
        udpServer.stopUDPServer();
        invalidateOptionsMenu(); //Forcing the menu update when the connection status of the drone changes

    }

    /**
     * The value is sent as decimal text, e.g. rotateLeft(90) sends "ccw 90". No range check is
     * done here.
     */
    public void rotateLeft(int value) {
        udpClient.sendMessage("ccw " + value);
    }

    public void rotateRight(int value) {
        udpClient.sendMessage("cw " + value);
    }

    public void flyLeft(int value) {
        udpClient.sendMessage("left " + value);
    }

    public void flyRight(int value) {
        udpClient.sendMessage("right " + value);
    }

    public void flyUp(int value) {
        udpClient.sendMessage("up " + value);
    }

    public void flyDown(int value) {
        udpClient.sendMessage("down " + value);
    }

    public void flyForward(int value) {
        udpClient.sendMessage("forward " + value);
    }

    public void flyBackward(int value) {
        udpClient.sendMessage("back " + value);
    }

    /**
     * The letter after "flip" selects the direction: f, b, l or r.
     */
    public void flipForward() {
        udpClient.sendMessage("flip f");
    }

    public void flipBackward() {
        udpClient.sendMessage("flip b");
    }

    public void flipLeft() {
        udpClient.sendMessage("flip l");
    }

    public void flipRight() {
        udpClient.sendMessage("flip r");
    }

    public void setSpeed(int value) {
        udpClient.sendMessage("speed " + value);
    }

    /**
     * A missing key and a real reading of 0 both return 0, so callers cannot tell them apart.
     */
    private static Float getStateValue(String key) {
        if (stateMap.containsKey(key)) {
            return stateMap.get(key);
        } else {
            System.err.println("Warning: Key '" + key + "' not found in stateMap. Returning default value.");
            return 0f;
        }
    }

    // Battery Level
    public static float getBatteryLevel() {
        // This logs "null" for a missing key before getStateValue substitutes 0.
        Log.i("qw bat", String.valueOf(stateMap.get("bat")));
        return getStateValue("bat");
    }

    // Time of Flight Distance
    public static float getTOF() {
        Log.i("qw tof", String.valueOf(stateMap.get("tof")));
        return getStateValue("tof");
    }

    // Height
    public static float getHeight() {
        Log.i("qw h", String.valueOf(stateMap.get("h")));
        return getStateValue("h");
    }

    // Barometer Altitude
    public static float getBarometer() {
        Log.i("qw baro", String.valueOf(stateMap.get("baro")));
        return getStateValue("baro");
    }

    // Temperature
    public static float getTemperature() {
        Log.i("qw templ", String.valueOf(stateMap.get("templ")));
        return getStateValue("templ");
    }

    // Speed along the X Axis
    public static float getSpeedX() {
        Log.i("qw vgx", String.valueOf(stateMap.get("vgx")));
        return getStateValue("vgx");
    }

    // Speed along the Y Axis
    public static float getSpeedY() {
        Log.i("qw vgy", String.valueOf(stateMap.get("vgy")));
        return getStateValue("vgy");
    }

    // Speed along the Z Axis
    public static float getSpeedZ() {
        Log.i("qw vgz", String.valueOf(stateMap.get("vgz")));
        return getStateValue("vgz");
    }

    // Pitch, Roll, Yaw
    public static float getPitch() {
        Log.i("qw pitch", String.valueOf(stateMap.get("pitch")));
        return getStateValue("pitch");
    }

    public static float getRoll() {
        Log.i("qw roll", String.valueOf(stateMap.get("roll")));
        return getStateValue("roll");
    }

    public static float getYaw() {
        Log.i("qw yaw", String.valueOf(stateMap.get("yaw")));
        return getStateValue("yaw");
    }

    // Acceleration along the X Axis
    public static float getAccelerationX() {
        Log.i("qw agx", String.valueOf(stateMap.get("agx")));
        return getStateValue("agx");
    }

    // Acceleration along the Y Axis
    public static float getAccelerationY() {
        Log.i("qw agy", String.valueOf(stateMap.get("agy")));
        return getStateValue("agy");
    }

    // Acceleration along the Z Axis
    public static float getAccelerationZ() {
        Log.i("qw agz", String.valueOf(stateMap.get("agz")));
        return getStateValue("agz");
    }

    // Flight time
    public static float getFlyTime() {
        Log.i("qw time", String.valueOf(stateMap.get("time")));
        return getStateValue("time");
    }

    public void takePhoto() {
    }

    /**
     * Both methods need udpClient to exist, which happens only after connect has succeeded once.
     */
    public boolean receivedOK() {
        Log.i("MainActivity", "receivedOK called");
        return udpClient.receivedOK();
    }

    public void resetOKStatus() {
        Log.i("MainActivity", "resetOKStatus called");
        udpClient.resetOKStatus();
    }
}
