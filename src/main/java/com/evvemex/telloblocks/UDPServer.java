/*
 * Listens on MainActivity.DRONE_STATE_PORT for the drone's state datagrams and hands each one to
 * the main thread. The main thread stores the trimmed text in MainActivity.DRONE_STATE and
 * refreshes the action bar. The socket is the static MainActivity.UDP_SOCKET and the loop flag
 * serverActive is static, so both are shared by every instance. runUdpStateServer submits a loop
 * to the pool, and stopUDPServer clears the flags, stops the pool and closes the socket.
 */
package com.evvemex.telloblocks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UDPServer {

    /**
     * Set on the main thread when a state arrives and read through getLastStateTime; it stays -1
     * until the first state of 3 or more characters.
     */
    private long tLastState = -1;
    /**
     * Static, so stopping any instance ends every state loop; runUdpStateServer sets it again.
     */
    private static boolean serverActive = true;
    private final ExecutorService executor;
    /**
     * Held weakly so the server does not keep a destroyed activity alive; when the reference has
     * been cleared, the action-bar update is skipped.
     */
    private final WeakReference<MainActivity> mainActivityRef;

    public UDPServer(MainActivity mainActivity) {
        mainActivityRef = new WeakReference<>(mainActivity);
        executor = Executors.newFixedThreadPool(2);
    }

    public void stopUDPServer() {
        MainActivity.DRONE_SOCKET_ACTIVE = false;
        UDPServer.serverActive = false;

        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        if (MainActivity.UDP_SOCKET != null && !MainActivity.UDP_SOCKET.isClosed()) {
            // Closing the socket makes a blocked receive throw, which ends a loop that is waiting
            // on receive and so cannot see serverActive change.
            MainActivity.UDP_SOCKET.close();
        }
    }

    public void runUdpStateServer() {
        serverActive = true;
        executor.execute(new UdpStateServerRunnable());
    }

    private class UdpStateServerRunnable implements Runnable {
        @Override
        public void run() {
            byte[] receiveData = new byte[MainActivity.DRONE_BUFFER_SIZE];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

            try {
                // Reuses a socket that is still open and creates one only when none is open.
                if (MainActivity.UDP_SOCKET == null || MainActivity.UDP_SOCKET.isClosed()) {
                    MainActivity.UDP_SOCKET = new DatagramSocket(MainActivity.DRONE_STATE_PORT);
                }

                while (serverActive) {
                    MainActivity.UDP_SOCKET.receive(receivePacket);
                    // A local, as the posted runnable runs later and must keep this packet's text.
                    final String droneResponse = new String(receiveData, 0, receivePacket.getLength());

                    new Handler(Looper.getMainLooper()).post(() -> {
                        MainActivity.DRONE_SOCKET_ACTIVE = true;
                        MainActivity.DRONE_STATE = droneResponse.trim();
                        // Shorter texts are still stored, but they neither update tLastState nor
                        // refresh the action bar; a 2-character text, for example, is stored only.
                        if (MainActivity.DRONE_STATE.length() >= 3) {
                            tLastState = System.currentTimeMillis();
                            MainActivity mainActivity = mainActivityRef.get();
                            if (mainActivity != null) {
                                mainActivity.updateActionBarWithDroneState();
                            }
                        }
                        Log.i("Drone state:", droneResponse.trim());
                    });
                }
            } catch (Exception e) {
                Log.e("UDPServer", "Exception: " + e.getMessage());
            } finally {
                // Closes the shared static socket, so any other loop receiving on it stops too.
                if (MainActivity.UDP_SOCKET != null) {
                    MainActivity.UDP_SOCKET.close();
                }
            }
        }
    }

    public long getLastStateTime() {
        return tLastState;
    }

    public boolean isServerActive() {
        return serverActive;
    }
}
