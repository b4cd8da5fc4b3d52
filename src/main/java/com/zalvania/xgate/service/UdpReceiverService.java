/*
 * Runs a background thread that listens for UDP datagrams on a fixed port, decodes a few bytes of
 * each one and posts the result as a SignalStatusEvent on the default EventBus. onCreate starts
 * the worker. onDestroy stops it by clearing its running flag, interrupting it and closing its
 * socket. The worker keeps the last signal byte and a state text across packets, so each posted
 * event carries the newest value together with what the other kind of packet set earlier.
 */
package com.zalvania.xgate.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.zalvania.xgate.event.SignalStatusEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.greenrobot.eventbus.EventBus;

// UDP for signal, misc info

public class UdpReceiverService extends Service {
	
	/**
	 * Local port the worker binds on all addresses; being static, it is shared by every instance
	 * of the service.
	 */
	private static int UDP_PORT = 10002;
    private Thread thread = null;

	/**
	 * Any existing worker is interrupted before a new one replaces it, so onDestroy only ever sees
	 * the newest thread.
	 */
	@Override 
    public void onCreate() { 
        Log.i("@@@", "Service onCreate"); 

        if(thread != null){
            thread.interrupt();
        }

        thread = new WorkerThread();
        thread.start();
    } 

    /**
     * With START_NOT_STICKY, the system does not recreate the service by itself after its process
     * is killed; the worker was already started in onCreate.
     */
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) { 
        Log.i("@@@", "Service onStartCommand"); 

        return Service.START_NOT_STICKY; 
    }

    @Override 
    public IBinder onBind(Intent intent) { 
        Log.i("@@@", "Service onBind"); 
        return null; 
    } 
  
    @Override 
    public void onDestroy() { 
        Log.i("@@@", "Service onDestroy"); 
        // the worker ends its loop and lets go of the port
        WorkerThread worker = (WorkerThread) thread;
        // running is cleared before the interrupt because the worker swallows an interrupt during
        // its 4-second sleep, and then only the flag ends the loop. Closing the socket makes a
        // blocked receive fail at once.
        worker.running = false;
        worker.interrupt();
        if (worker.client_socket != null) {
            worker.client_socket.close();
        }
    }

    private void scan(){
        return;
    }

    class WorkerThread extends Thread {
        /**
         * Checked at the top of each pass; it is written by onDestroy on another thread, hence
         * volatile.
         */
        volatile boolean running = true;
        volatile DatagramSocket client_socket = null;
        DatagramPacket receivePacket = null;

        public void run() {

            try {

                // These two persist across packets: a status packet posts the signal byte from the
                // last signal packet, and a signal packet keeps the last status text unless it
                // changes it.
                String local_state = "";
                byte signal = 0;

                while (running) {

                    try {

                        // The socket is created once and then reused. If creation fails, the
                        // worker sleeps 3 s and retries on the next pass, and an interrupt during
                        // that sleep ends the thread through the outer catch.
                        if (client_socket == null) {
                            client_socket = new DatagramSocket(
                                    UDP_PORT, // always listen on UDP_PORT
                                    InetAddress.getByName("0.0.0.0")); // always listen on any address
                            client_socket.setReuseAddress(true);
                            client_socket.setBroadcast(true);
                            // The 30-second timeout makes receive throw at least that often when
                            // nothing arrives, so the loop gets back to its running check.
                            client_socket.setSoTimeout(30000);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        sleep(3000);
                    }

                    Log.d("@@@", UdpReceiverService.this + " client_socket=" + client_socket);
                    Log.d("@@@", "receivePacket=" + receivePacket);

                    try {

                        if (client_socket != null) {
                            try {
                                Log.d("@@@", "BEFORE RECEIVE");

                                WifiManager wifi =
                                        (WifiManager) UdpReceiverService.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                WifiManager.MulticastLock multicastLock = wifi.createMulticastLock("lock");
                                // The lock is held while receive waits, so Wi-Fi keeps delivering
                                // broadcast and multicast packets during that time.
                                multicastLock.acquire();

                                // buffer for the incoming bytes
                                byte[] incomingMessage = new byte[24];

                                // A fresh 24-byte buffer is used each pass: longer datagrams are
                                // cut to 24 bytes and shorter ones leave the rest zero, so offsets
                                // 4 to 13 read below are always in range.
                                receivePacket = new DatagramPacket(incomingMessage, incomingMessage.length);
                                client_socket.receive(receivePacket);

                                multicastLock.release();

                                Log.d("@@@", "GOT PACKET");

                                String dataFromServer = new String(receivePacket.getData());

                                Log.d("@@@@@", "got UDP" + incomingMessage[4]);

                                // Only datagrams with this value at offset 4 are decoded and
                                // posted. Offset 5 then picks the signal or status branch, and a
                                // datagram matching neither still posts the unchanged values.
                                if (incomingMessage[4] == -88)
                                {
                                    if (incomingMessage[5] == 45)
                                    {// signal
                                        // For example, a 6 at offset 12 is stored as -1, which
                                        // sets the state to "unreg". Any other value, say 3,
                                        // clears an earlier "unreg" state to empty but leaves
                                        // other states as they are.
                                        if (incomingMessage[12] == 6) incomingMessage[12] = -1;
                                        Log.d("@@@@@", "signal --> " + incomingMessage[12] + "/" + incomingMessage[10]);
                                        signal = incomingMessage[12];

                                        if (signal == -1)
                                        {
                                            local_state = "unreg";
                                        }
                                        else if (local_state.indexOf("unreg") != -1)
                                        {
                                            Log.d("@@@@@", "Clearing status");
                                            local_state = "";
                                        }
                                    }

                                    if (incomingMessage[5] == 39)
                                    {// status
                                        // A zero at offset 11 gives idle. Otherwise offset 13
                                        // picks voice (0) or data (1), and any other value keeps
                                        // the previous state.
                                        if (incomingMessage[11] == 0)
                                        {
                                            Log.d("@@@@@", "status Idle\n");
                                            local_state = "idle";
                                        }
                                        else
                                        {
                                            if (incomingMessage[13] == 0)
                                            {
                                                Log.d("@@@@@", "status Voice\n");
                                                local_state = "voice";
                                            }

                                            if (incomingMessage[13] == 1)
                                            {
                                                Log.d("@@@@@", "status Data\n");
                                                local_state = "data";
                                            }
                                        }
                                    }

                                    EventBus.getDefault().post(new SignalStatusEvent(signal, local_state));
                                }

                                // This sleep sits inside the catch-all, so an interrupt here is
                                // logged and swallowed, and the loop then ends only if running was
                                // cleared.
                                Thread.sleep(4000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            Log.d("@@@", "NO SOCKET, sleeping");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Unlike the inner 4-second sleep, an interrupt here escapes to the outer
                        // catch and stops the thread.
                        sleep(2000);
                    }

                }
            } catch (InterruptedException e) {
                // Reached from an interrupted 3 s or 2 s sleep; the socket is then closed below if
                // it was opened.
                running = false;
            }
            if (client_socket != null) {
                client_socket.close();
            }
            Log.d("@@@", "end thread");
        }

    }

}
