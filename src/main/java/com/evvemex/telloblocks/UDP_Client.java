/*
 * Sends text commands to the drone over UDP from background threads, opening the shared socket in
 * MainActivity on first use and reusing it afterwards.
 */
package com.evvemex.telloblocks;

import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Each call sends one command datagram to MainActivity.DRONE_PORT on MainActivity.DRONE_ADDRESS,
 * off the main thread.
 */
public class UDP_Client {
    public void sendMessage(String msg)
    {
        // Each call starts its own task on the thread pool executor, so several sends can be in
        // flight at once and their order on the wire is not fixed.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {

                    // Shared UDP socket, bound to local port 9000 when none is open
                    if (MainActivity.UDP_SOCKET == null || MainActivity.UDP_SOCKET.isClosed())
                        MainActivity.UDP_SOCKET = new DatagramSocket(9000);

                    DatagramPacket p = new DatagramPacket(msg.getBytes(), msg.length(), MainActivity.DRONE_ADDRESS, MainActivity.DRONE_PORT);
                    MainActivity.UDP_SOCKET.send(p);
                } catch (Exception e) {
                    e.printStackTrace();
                    MainActivity.DRONE_SOCKET_ACTIVE = false;
                    MainActivity.EXCEPTION_ERROR_CLIENT=true;
                }
                // Logged after the attempt, whether or not the send succeeded.
                Log.i("respoo1", msg);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
