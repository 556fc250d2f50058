/*
 * Listens for drone datagrams on two background loops. One reads replies on the shared command
 * socket and only logs them. The other reads state text on MainActivity.UDP_SOCKET2 and publishes
 * it into MainActivity.DRONE_STATE with a receive timestamp. Both loops run until stop_UDP_Server
 * clears the shared serverActive flag or the socket throws, and each closes its socket on the way
 * out. Every packet is handed to the UI thread through publishProgress, where
 * MainActivity.DRONE_SOCKET_ACTIVE is set; the flag is cleared when a loop ends or on stop.
 */
package com.evvemex.telloblocks;

import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UDP_Server {
    /**
     * Last reply text; it is written on the worker thread and read in onProgressUpdate on the UI
     * thread.
     */
    private String droneResponse;
    // Kept apart from droneResponse, so a command reply is not stored as state
    private String droneState;
    private boolean serverActive=true;
    /**
     * Wall-clock time in milliseconds of the last state packet; it stays -1 until the first one
     * arrives, so callers can tell that no state has been seen.
     */
    private long tLastState=-1 ;


    public long getLastStateTime()
    {
        return tLastState;
    }


    public void runUdpServer()
    {
        // Reset before the task starts, so a loop started after stop_UDP_Server runs again.
        serverActive=true;
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                // The socket cuts datagrams longer than DRONE_BUFFER_SIZE to the buffer length.
                byte[] receiveData = new byte[MainActivity.DRONE_BUFFER_SIZE];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                try {

                    // Shared UDP socket, bound to local port 9000 when none is open
                    if (MainActivity.UDP_SOCKET == null || MainActivity.UDP_SOCKET.isClosed())
                        MainActivity.UDP_SOCKET = new DatagramSocket(9000);

                    // The flag is only tested between datagrams; a loop blocked in receive ends
                    // after its next packet or when the socket throws.
                    while(serverActive) {
                        MainActivity.UDP_SOCKET.receive(receivePacket);
                        // Only the received length is decoded, so leftover bytes from a longer
                        // earlier packet in the reused buffer are ignored.
                        droneResponse = new String(receiveData, 0, receivePacket.getLength());
                        publishProgress();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MainActivity.EXCEPTION_ERROR_SERVER=true;
                }
                finally{
                    // Closing here also closes the socket UDP_Client sends on; UDP_Client opens a
                    // new one on port 9000 when it finds it closed.
                    if (MainActivity.UDP_SOCKET != null) {
                        MainActivity.UDP_SOCKET.close();
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                MainActivity.DRONE_SOCKET_ACTIVE = true;
                Log.i("respoo", droneResponse.trim());

            }

            @Override
            protected void onPostExecute(Void result) {
                MainActivity.DRONE_SOCKET_ACTIVE = false;
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void stop_UDP_Server()
    {
        // Clears the link flag at once, but running loops only stop after their pending receive
        // returns.
        MainActivity.DRONE_SOCKET_ACTIVE=false;
        serverActive=false;
    }

    public boolean isServerActive(){return serverActive;}


    /**
     * Uses the same serverActive flag, so stop_UDP_Server ends both loops. Like runUdpServer, this
     * method sets the flag back to true.
     */
    public void runUdpStateServer()
    {
        serverActive=true;
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                byte[] receiveData = new byte[MainActivity.DRONE_BUFFER_SIZE];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                try {

                    // State socket, bound to local port 8890 when none is open
                    if (MainActivity.UDP_SOCKET2 == null || MainActivity.UDP_SOCKET2.isClosed())
                        MainActivity.UDP_SOCKET2 = new DatagramSocket(MainActivity.DRONE_STATE_PORT);

                    while(serverActive) {
                        MainActivity.UDP_SOCKET2.receive(receivePacket);
                        droneState = new String(receiveData, 0, receivePacket.getLength());
                        publishProgress();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MainActivity.EXCEPTION_ERROR_SERVER=true;
                }
                finally{
                    if (MainActivity.UDP_SOCKET2 != null) {
                        MainActivity.UDP_SOCKET2.close();
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                MainActivity.DRONE_SOCKET_ACTIVE = true;
                // The state text is trimmed before storing. The action bar refresh runs only when
                // the text starts with "mid". A short text such as "ok" fails the length test
                // first, so substring never gets fewer than three characters.
                MainActivity.DRONE_STATE=droneState.trim();
                // Timestamp read by getLastStateTime, so callers can tell how old the state is.
                tLastState= System.currentTimeMillis();
                if ((MainActivity.DRONE_STATE.length()>=3) && (MainActivity.DRONE_STATE.substring(0, 3).equals("mid")))
                     MainActivity.updateActionBar();
                Log.i("staat", droneState.trim());

            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread once the loop has ended and its socket is closed.
                MainActivity.DRONE_SOCKET_ACTIVE = false;
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
