/*
 * Registers the test on the default EventBus, creates the UDP receiver service and sends it
 * datagrams on loopback port 10002, collecting each SignalStatusEvent the bus delivers.
 * sendUntilEvent first waits until some other socket holds the port, then sends one datagram and
 * waits up to ten seconds for the next event. The event for the second datagram still carries the
 * signal from the first, so the receiver keeps its last signal across datagrams. After destroy,
 * the test keeps trying to bind the port until it succeeds, which shows the service has released
 * it.
 */
package com.zalvania.xgate.mail;

import static org.junit.Assert.assertEquals;

import com.zalvania.xgate.event.SignalStatusEvent;
import com.zalvania.xgate.service.UdpReceiverService;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Slip 1: the router's signal and status datagrams become SignalStatusEvents. */
@RunWith(RobolectricTestRunner.class)
public class UdpReceiverTest {
    /**
     * A blocking queue, because events can be posted from the receiver's thread while the test
     * thread waits in poll.
     */
    private final LinkedBlockingQueue<SignalStatusEvent> events = new LinkedBlockingQueue<SignalStatusEvent>();

    @Subscribe
    public void onEvent(SignalStatusEvent event) {
        events.add(event);
    }

    @After
    public void unregister() {
        // Unregisters in @After so that a failing test does not leave this instance subscribed to
        // the shared default bus.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void signalAndStatusDatagramsBecomeEvents() throws Exception {
        EventBus.getDefault().register(this);
        ServiceController<UdpReceiverService> service = Robolectric.buildService(UdpReceiverService.class).create();

        byte[] signal = new byte[24];
        signal[4] = (byte) 0xA8;
        signal[5] = 45;
        signal[12] = 4;
        SignalStatusEvent event = sendUntilEvent(signal);
        assertEquals(4, event.signal);
        assertEquals("", event.status);

        byte[] status = new byte[24];
        status[4] = (byte) 0xA8;
        status[5] = 39;
        status[11] = 1;
        status[13] = 1;
        event = sendUntilEvent(status);
        // Byte 12 is zero in this datagram, yet the signal is still 4, so the value from the
        // earlier datagram has been kept.
        assertEquals(4, event.signal);
        assertEquals("data", event.status);

        // stopped, the service lets go of its port
        service.destroy();
        // Retries the bind every 50 ms for up to 5 s; a BindException after the deadline is
        // rethrown and fails the test.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
            try {
                new DatagramSocket(10002).close();
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    private SignalStatusEvent sendUntilEvent(byte[] datagram) throws Exception {
        // the receiver binds its port on its own thread: wait until the port is taken
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            try {
                new DatagramSocket(10002).close();
            } catch (java.net.BindException e) {
                break;
            }
        }
        DatagramSocket socket = new DatagramSocket();
        socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), 10002));
        socket.close();
        // poll returns null on timeout, and that is turned into an assertion failure with a
        // message.
        SignalStatusEvent event = events.poll(10, TimeUnit.SECONDS);
        if (event == null) {
            throw new AssertionError("no SignalStatusEvent");
        }
        return event;
    }
}
