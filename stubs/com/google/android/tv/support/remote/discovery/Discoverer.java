/*
 * Part of the replacement for the TV remote library, which no registry serves (see Device).
 * Finds TVs over UDP: every second it sends the probe "TV_REMOTE_DISCOVERY" to each address in the
 * system property tv.remote.discovery (comma-separated host:port; the broadcast address
 * 255.255.255.255:21450 by default). A TV answers to the sender with "TV_REMOTE_DEVICE <uri>", its
 * DeviceInfo URI. A TV is reported found at its first answer and lost once it has not answered for
 * three seconds.
 */
package com.google.android.tv.support.remote.discovery;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Discoverer {
    private static final String TAG = "Discoverer";
    private static final String PROBE = "TV_REMOTE_DISCOVERY";
    private static final String ANSWER = "TV_REMOTE_DEVICE ";
    private static final long PROBE_INTERVAL_MS = 1000;
    private static final long LOST_AFTER_MS = 3000;

    private Search search;

    /** The context is not needed by the UDP probe. */
    public Discoverer(Context context) {
    }

    /** Starts discovery afresh; the listener is called on the handler. */
    public synchronized void startDiscovery(DiscoveryListener listener, Handler handler) {
        stopDiscovery();
        List<InetSocketAddress> targets = new ArrayList<>();
        for (String target : System.getProperty("tv.remote.discovery", "255.255.255.255:21450").split(",")) {
            int colon = target.lastIndexOf(':');
            targets.add(new InetSocketAddress(target.substring(0, colon).trim(),
                    Integer.parseInt(target.substring(colon + 1).trim())));
        }
        try {
            DatagramSocket socket = new DatagramSocket();
            socket.setBroadcast(true);
            search = new Search(listener, handler, socket, targets);
            search.post(listener::onDiscoveryStarted);
            search.start();
        } catch (IOException e) {
            Log.e(TAG, "cannot open the discovery socket", e);
            handler.post(() -> listener.onStartDiscoveryFailed(-1));
        }
    }

    public synchronized void stopDiscovery() {
        if (search != null) {
            final DiscoveryListener listener = search.listener;
            search.running = false;
            search.socket.close();
            search.handler.post(listener::onDiscoveryStopped);
            search = null;
        }
    }

    private static class Search extends Thread {
        final DiscoveryListener listener;
        final Handler handler;
        final DatagramSocket socket;
        final List<InetSocketAddress> targets;
        final Map<String, Long> lastSeen = new HashMap<>();
        volatile boolean running = true;

        Search(DiscoveryListener listener, Handler handler, DatagramSocket socket, List<InetSocketAddress> targets) {
            this.listener = listener;
            this.handler = handler;
            this.socket = socket;
            this.targets = targets;
        }

        /** Runs the call on the handler unless discovery has stopped by then. */
        void post(Runnable call) {
            handler.post(() -> {
                if (running) {
                    call.run();
                }
            });
        }

        @Override
        public void run() {
            byte[] probe = PROBE.getBytes(StandardCharsets.US_ASCII);
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            while (running) {
                for (InetSocketAddress target : targets) {
                    try {
                        socket.send(new DatagramPacket(probe, probe.length, target));
                    } catch (IOException e) {
                        Log.w(TAG, "probe to " + target + " failed: " + e);
                    }
                }
                long next = System.currentTimeMillis() + PROBE_INTERVAL_MS;
                for (long now = System.currentTimeMillis(); running && now < next; now = System.currentTimeMillis()) {
                    try {
                        socket.setSoTimeout((int) (next - now));
                        answer.setLength(2048);
                        socket.receive(answer);
                    } catch (SocketTimeoutException e) {
                        break;
                    } catch (IOException e) {
                        return; // the socket was closed by stopDiscovery
                    }
                    String text = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
                    if (text.startsWith(ANSWER)) {
                        String uri = text.substring(ANSWER.length()).trim();
                        if (lastSeen.put(uri, now) == null) {
                            DeviceInfo device = DeviceInfo.fromUri(Uri.parse(uri));
                            post(() -> listener.onDeviceFound(device));
                        }
                    }
                }
                long now = System.currentTimeMillis();
                for (Iterator<Map.Entry<String, Long>> it = lastSeen.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Long> entry = it.next();
                    if (now - entry.getValue() > LOST_AFTER_MS) {
                        it.remove();
                        DeviceInfo device = DeviceInfo.fromUri(Uri.parse(entry.getKey()));
                        post(() -> listener.onDeviceLost(device));
                    }
                }
            }
        }
    }

    public abstract static class DiscoveryListener {
        public abstract void onDiscoveryStarted();

        public void onDiscoveryStopped() {
        }

        public abstract void onDeviceFound(DeviceInfo device);

        public abstract void onDeviceLost(DeviceInfo device);

        public abstract void onStartDiscoveryFailed(int errorCode);
    }
}
