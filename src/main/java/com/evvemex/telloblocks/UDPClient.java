/*
 * Sends text commands to the drone and reads its replies over one UDP socket bound to local port
 * 8889. sendMessage queues each send on a single-thread executor, so sends leave in call order.
 * startReceiving runs the reply loop on a second single-thread executor. The caller threads and
 * that loop share three volatile flags: lastSentIsCommand, receivedOK and shutDownProgramRunning.
 * Replies are only read once startReceiving has been called, and stopUDPClient ends both threads
 * and frees the port.
 */
package com.evvemex.telloblocks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Sends text datagrams from port 8889 to the drone on MainActivity.DRONE_PORT and listens for
 * replies on the same socket, turning "ok"/"error" replies into a flag that callers poll with receivedOK().
 */
public class UDPClient {

    private DatagramSocket udpClientSocket;
    private final ExecutorService executor;
    private final ExecutorService receiverExecutor;
    // Volatile, as the sending, receiving, main and page threads read and write them
    private volatile boolean running;
    private volatile boolean receivedOK;
    private volatile boolean lastSentIsCommand;
    private volatile boolean shutDownProgramRunning = false;
    private final Handler handler;

    public UDPClient() {
        executor = Executors.newSingleThreadExecutor();
        receiverExecutor = Executors.newSingleThreadExecutor();
        running = true;
        receivedOK = false;
        lastSentIsCommand = false;

        try {
            // If binding fails, the socket stays null; later sends and the receive loop then
            // throw, and those exceptions are only logged.
            udpClientSocket = new DatagramSocket(8889);
        } catch (SocketException e) {
            Log.e("UDPClient", "Socket exception: " + e.getMessage());
        }

        // Bound to the main looper, so the 2-second timer started in the receive loop fires on the
        // main thread, not on the receiver thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public void sendMessage(final String message) {
        if (message == null || message.isEmpty()) {
            Log.e("UDPClient", "Invalid message, cannot send.");
            return;
        }

        executor.execute(() -> {
            try {
                DatagramPacket packet = new DatagramPacket(message.getBytes(), message.length(), MainActivity.DRONE_ADDRESS, MainActivity.DRONE_PORT);
                udpClientSocket.send(packet);
                Log.i("UDPClient", "Sent message: " + message);
                // A reply to the "command" handshake is thus kept from setting receivedOK, while
                // sending any other message clears the flag again.
                lastSentIsCommand = message.equals("command");
            } catch (Exception e) {
                Log.e("UDPClient", "Error sending message: " + e.getMessage());
            }
        });
    }

    public void startReceiving() {
        receiverExecutor.execute(() -> {
            try {
                // One buffer is reused for every packet, which is fine because the text is copied
                // into a String before the next receive; replies longer than 1024 bytes are cut
                // short.
                byte[] buffer = new byte[1024];
                while (running) {
                    DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
                    udpClientSocket.receive(receivePacket);

                    String receivedMessage = new String(receivePacket.getData(), 0, receivePacket.getLength());

                    // Both "ok" and "error" count as an answer, so receivedOK means the drone
                    // replied, not that the command succeeded.
                    if (receivedMessage.equals("ok") || receivedMessage.equals("error")) {
                        Log.i("UDPClient", "Received message: " + receivedMessage);
                        if (!lastSentIsCommand) {
                            receivedOK = true;
                            Log.i("UDPClient", "receivedOK set to true");
                        } else {
                            Log.i("UDPClient", "lastSentIsCommand");
                        }
                    } else if (receivedMessage.equals("error Motor stop")) {
                        // For 2 seconds receivedOK() leaves the flag set, so every poll in that
                        // window returns true rather than only the first.
                        shutDownProgramRunning = true;
                        receivedOK = true;

                        Log.i("UDPClient", "Starting 2-second shutDownProgramRunning");
                        handler.postDelayed(() -> {
                            shutDownProgramRunning = false;
                            Log.i("UDPClient", "shutDownProgram set to false after 2 seconds");
                        }, 2000);
                        Log.e("UDPClient", "Received message: " + receivedMessage);
                    } else {
                        Log.e("UDPClient", "Received message: " + receivedMessage);
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop for good; after stopUDPClient closes the socket,
                // running is already false, so the expected receive error is not logged.
                if (running) {
                    Log.e("UDPClient", "Error receiving message: " + e.getMessage());
                }
            }
        });
    }

    public void stopUDPClient() {
        running = false;

        if (executor != null && !executor.isShutdown()) {
            // shutdownNow discards queued sends that have not started yet.
            executor.shutdownNow();
        }
        if (receiverExecutor != null && !receiverExecutor.isShutdown()) {
            receiverExecutor.shutdownNow();
        }

        if (udpClientSocket != null && !udpClientSocket.isClosed()) {
            udpClientSocket.close();
        }
        // A receive in progress can keep the port bound after close, so wait for the receiver to
        // end before a new client binds the same port.
        try {
            receiverExecutor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reading also clears the flag, so each reply satisfies one poll. For example, after one "ok"
     * the first call returns true and the second returns false, unless shutDownProgramRunning
     * keeps the flag set.
     */
    public boolean receivedOK() {
        if (receivedOK) {
            if (!shutDownProgramRunning) {
                receivedOK = false;
            }
            Log.i("UDPClient", "receivedOK true");
            return true;
        } else {
            Log.i("UDPClient", "receivedOK false");
            return false;
        }
    }

    /**
     * Discards any reply that receivedOK() has not yet consumed, even inside the motor-stop
     * window.
     */
    public void resetOKStatus() {
        Log.i("UDPClient", "resetOKStatus");
        receivedOK = false;
    }
}
