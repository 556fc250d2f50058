/*
 * The test plays the drone over UDP on loopback. Its socket at DRONE_PORT takes the app's
 * commands, and replies go back to the sender address that receive() records. A daemon thread
 * sends STATE to DRONE_STATE_PORT every 100 ms while sendingState is true. run() advances real
 * time and the main looper's clock together, because the app's network traffic needs real time and
 * its main-thread work needs the looper. connected() does the handshake that every connected test
 * starts with, and stop() ends the drone, its state thread and any open screen after each test.
 */
package com.evvemex.telloblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.time.Duration;

/**
 * The code screen against the test itself playing the drone on loopback, at drone.port (set by the pom).
 */
@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
    /**
     * Each field has a distinct value, so each number can be matched to its place: bat 77, time
     * 12, h 80, tof 90 and baro 101.5 go on the first line, and pitch through templ (1 to 6, then
     * 40) go on the second. The text after the last semicolon is only "\r\n", which holds no pair.
     */
    private static final String STATE = "pitch:1;roll:2;yaw:3;vgx:4;vgy:5;vgz:6;templ:40;temph:42;tof:90;h:80;"
            + "bat:77;baro:101.50;time:12;agx:0.00;agy:0.00;agz:0.00;\r\n";

    /**
     * Closing this socket in stop() also ends the state thread's loop.
     */
    private DatagramSocket drone;
    /**
     * Set by receive(), so reply() works only after at least one receive().
     */
    private SocketAddress app;
    /**
     * Written by the test thread and read by the state thread, hence volatile.
     */
    private volatile boolean sendingState;
    /**
     * Null means no screen is open; connected() builds one only then, and stop() tears it down
     * only when it is set.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void startDrone() throws Exception {
        drone = new DatagramSocket(MainActivity.DRONE_PORT, InetAddress.getLoopbackAddress());
        // After 3 s without a packet, receive() throws instead of hanging the test.
        drone.setSoTimeout(3000);
        Thread state = new Thread(() -> {
            // State lines go out from their own socket, so the drone socket carries only commands
            // and replies.
            try (DatagramSocket sender = new DatagramSocket()) {
                // The loop ends once the drone is closed; any exception, an interrupt included,
                // just ends the thread.
                while (!drone.isClosed()) {
                    if (sendingState) {
                        byte[] line = STATE.getBytes();
                        sender.send(new DatagramPacket(line, line.length, InetAddress.getLoopbackAddress(),
                                MainActivity.DRONE_STATE_PORT));
                    }
                    // About ten lines a second, far more often than the 3200 ms of silence used to
                    // make the app give up.
                    Thread.sleep(100);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive after the tests.
        state.setDaemon(true);
        state.start();
    }

    @After
    public void stop() {
        drone.close();
        // Pausing first matters: on pause the screen sends "land".
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Runs the main looper for about the given time, on its clock and the wall clock alike. */
    private static void run(long millis) throws InterruptedException {
        // 50 ms steps, so run(1700) is 34 steps, about 1.7 s on both clocks.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private String receive() throws Exception {
        // A datagram longer than 1518 bytes would be cut; getLength() gives the bytes actually
        // read.
        DatagramPacket packet = new DatagramPacket(new byte[1518], 1518);
        drone.receive(packet);
        app = packet.getSocketAddress();
        return new String(packet.getData(), 0, packet.getLength());
    }

    private void reply(String text) throws Exception {
        Thread.sleep(50); // a drone answers after it has acted, not the instant the command leaves
        // The replies are ASCII, so the character count equals the byte count.
        drone.send(new DatagramPacket(text.getBytes(), text.length(), app));
        // Gives the app's receiver time to take the reply before the caller asserts on it.
        Thread.sleep(200);
    }

    /** Opens the code screen, unless it is open, and lets it connect to the test's drone. */
    private MainActivity connected() throws Exception {
        // Reuses an already open screen, so a test can open it first, try it offline, then
        // connect.
        if (controller == null) controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first 1.7 s must be enough for the app to send "command".
        run(1700);
        assertEquals("command", receive());
        reply("ok");
        sendingState = true;
        // A second 1.7 s lets state lines arrive and reach the action bar.
        run(1700);
        return controller.get();
    }

    private static String line(MainActivity activity, int id) {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    /**
     * Clicks the item, presses a button on the dialog it opened, then idles the looper so the
     * button's posted work runs.
     */
    private static AlertDialog answer(MainActivity activity, int item, int button) {
        shadowOf(activity).clickMenuItem(item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void theActionBarShowsTheStateWhileItArrivesAndTheMenuFollows() throws Exception {
        MainActivity activity = connected();
        // The format arguments follow the order of the fields in STATE: battery, time, height, tof
        // and pressure.
        assertEquals(activity.getString(R.string.sensor_info_first_line, 77f, 12f, 80f, 90f, 101.5f),
                line(activity, R.id.first_line));
        assertEquals(activity.getString(R.string.sensor_info_second_line, 1f, 2f, 3f, 4f, 5f, 6f, 40f),
                line(activity, R.id.second_line));
        Menu menu = DeviceListActivityTest.menu(activity);
        assertTrue(menu.findItem(R.id.action_land).isVisible());
        assertTrue(menu.findItem(R.id.action_emergency).isVisible());
        assertFalse(menu.findItem(R.id.action_connect_to_wifi).isVisible());

        sendingState = false;
        // After 3.2 s with no state the bar falls back to the app name and credit, and the menu
        // swaps land for connect.
        run(3200);
        assertEquals(activity.getString(R.string.app_name), line(activity, R.id.first_line));
        assertEquals(activity.getString(R.string.developed_by_nebuland), line(activity, R.id.second_line));
        menu = DeviceListActivityTest.menu(activity);
        assertFalse(menu.findItem(R.id.action_land).isVisible());
        assertTrue(menu.findItem(R.id.action_connect_to_wifi).isVisible());
    }

    @Test
    public void landEmergencyAndRunAskFirstAndNeedTheDrone() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Without a drone, each of the three items opens a dialog whose neutral button leads to
        // the Wi-Fi settings.
        for (int item : new int[]{R.id.action_land, R.id.action_emergency, R.id.action_run}) {
            AlertDialog dialog = answer(activity, item, DialogInterface.BUTTON_NEUTRAL);
            assertEquals(activity.getString(R.string.wifi_settings), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        }
        connected();

        answer(activity, R.id.action_land, DialogInterface.BUTTON_POSITIVE);
        assertEquals("land", receive());
        // A "no" only shows a toast and sends nothing, so the next packet received is the
        // "emergency" from the "yes".
        answer(activity, R.id.action_emergency, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.answer_no_chosen), ShadowToast.getTextOfLatestToast());
        answer(activity, R.id.action_emergency, DialogInterface.BUTTON_POSITIVE);
        assertEquals("emergency", receive());

        // After takeoff is acknowledged, confirming run must leave the OK flag false and tell the
        // page to run its code.
        activity.takeoff();
        assertEquals("takeoff", receive());
        reply("ok");
        answer(activity, R.id.action_run, DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.receivedOK());
        assertEquals("javascript:runCode()", shadowOf(activity.webFragment.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void theBridgeSendsCommandsAndRepliesSetTheOkFlagOnce() throws Exception {
        MainActivity activity = connected();
        // The "ok" to the handshake must not count as an acknowledgement.
        assertFalse("the reply to \"command\" is no acknowledgement", activity.receivedOK());
        BlocklyWebViewFragment.JsObject bridge = (BlocklyWebViewFragment.JsObject)
                shadowOf(activity.webFragment.getWebView()).getJavascriptInterface("Drone");
        // Values come from the parsed STATE: battery 77, yaw 3.
        assertEquals(77f, bridge.getBatteryLevel(), 0);
        assertEquals(3f, bridge.getYaw(), 0);

        bridge.flyForward(50);
        assertEquals("forward 50", receive());
        reply("ok");
        // Reading the flag consumes it: true once after "ok", then false.
        assertTrue(bridge.receivedOK());
        assertFalse(bridge.receivedOK());

        bridge.rotateLeft(90);
        assertEquals("ccw 90", receive());
        // After a plain "error", resetOKStatus leaves the flag false.
        reply("error");
        bridge.resetOKStatus();
        assertFalse(bridge.receivedOK());

        bridge.flipRight();
        assertEquals("flip r", receive());
        reply("error Motor stop");
        // "error Motor stop" sets a flag that stays true across reads; after 2.1 s it reads true
        // once more, then false.
        assertTrue(bridge.receivedOK());
        assertTrue(bridge.receivedOK());
        run(2100);
        assertTrue(bridge.receivedOK());
        assertFalse(bridge.receivedOK());
    }

    @Test
    public void leavingLandsAndClosesAndOpeningAgainConnectsAgain() throws Exception {
        connected();
        // Pausing the connected screen sends "land".
        controller.pause();
        assertEquals("land", receive());
        controller.stop().destroy();
        controller = null;
        sendingState = false;
        // After destroy and 1.7 s both ports must bind again, which would throw if the old screen
        // still held them.
        run(1700);
        // The sockets are free again: the destroyed screen opens no new ones.
        new DatagramSocket(8889).close();
        new DatagramSocket(MainActivity.DRONE_STATE_PORT).close();

        MainActivity again = connected();
        // The regex keeps the first number on the first line, the battery, 77 after reconnecting.
        assertEquals("77", line(again, R.id.first_line).replaceAll("\\D*(\\d+).*", "$1"));
        again.setSpeed(30);
        assertEquals("speed 30", receive());

        // A dropped link is built again whole: the old client frees its port for the new one.
        again.disconnect();
        // Within 1.7 s the rebuilt link sends the handshake again.
        run(1700);
        assertEquals("command", receive());
    }

    @Test
    public void leavingJustAfterAPollDoesNotCrashOnItsPendingCommand() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Only looper time passes here, no wall time; the test passes if idling after destroy
        // throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1550));
        controller.pause();
        assertEquals("land", receive());
        controller.stop().destroy();
        controller = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void aMalformedPairOrValueReadsAsZeroAndTheRestStays() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // "broken" has no colon, "h:abc" is not a number and "x:1:2" has an extra colon; the valid
        // pairs before and after must still be read.
        MainActivity.DRONE_STATE = "bat:55;broken;h:abc;tof:30;x:1:2";
        controller.get().updateActionBarWithDroneState();
        assertEquals(55f, MainActivity.getBatteryLevel(), 0);
        assertEquals(0f, MainActivity.getHeight(), 0);
        assertEquals(30f, MainActivity.getTOF(), 0);
    }
}
