/*
 * Runs as a thread that asks an audio server to stream to this device over UDP and passes each
 * received datagram to a PcmProcess. run reads the server address and port from the AudioControl
 * singleton. It opens a receive socket bound to that port and a control socket connected to the
 * server, then sends a ValiControl start packet carrying the local IPv4 address and the port. It
 * then receives datagrams and resends the start packet about every two seconds while
 * AudioControl's state stays true, and at the end sends a stop packet and closes both sockets.
 * While pProcess is null, received data is dropped.
 */
package com.tallavik.pearlyn.audio;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class UdpProcess extends Thread {
    private AudioControl pControl;
    private PcmProcess pProcess;
    private DatagramSocket pSocketControl;
    private DatagramSocket pSocketSnd;

    /**
     * Scans every interface and every address for a 4-byte (IPv4) address that is not loopback.
     * The break leaves only the inner loop, so a match on a later interface replaces an earlier
     * one. The result is the first such address of the last interface that has one, or null if
     * there is none or enumeration throws.
     */
    private String getLocalIpAddress() {
        String rip = null;
        try {
            Enumeration<NetworkInterface> dev = NetworkInterface.getNetworkInterfaces();
            while(dev.hasMoreElements()) {
                NetworkInterface intr = dev.nextElement();

                Enumeration<InetAddress> devip=intr.getInetAddresses();
                while(devip.hasMoreElements()) {
                    InetAddress devinet=devip.nextElement();
                    if(4==devinet.getAddress().length && !devinet.isLoopbackAddress())
                    {
                        rip = devinet.getHostAddress().toString();
                        break;
                    }
                }
            }
        }
        catch (SocketException ex) {
            ex.printStackTrace();
        }
        return rip;
    }

    public void setProcess(PcmProcess pProcess)
    {
        this.pProcess = pProcess;
    }

    @Override
    public void run()
    {
        InetAddress device = null;
        InetAddress server;

        long timelast = System.currentTimeMillis();
        boolean bError=false;

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        pControl = AudioControl.getInstance();

        String localIntr = getLocalIpAddress();
        String serverIntr = pControl.getAudioIP();

        ValiControl sndControl = new ValiControl();
        // The same port is the local receive port and the server's destination port; the control
        // packet carries it in two bytes.
        int sPort = Integer.parseInt(pControl.getAudioPort());
        // With no local IPv4 address or no configured server, the thread ends before any socket is
        // opened, so nothing is sent and nothing needs closing.
        if(null==localIntr || null==serverIntr)
        {
            return;
        }

        System.out.println("My ip ->"+localIntr);

        try {
            device = InetAddress.getByName(localIntr);
            pSocketSnd = new DatagramSocket(sPort);
            // The 2-second timeout stops receive from blocking forever, so the loop rechecks the
            // control state and the resend timer at least that often.
            pSocketSnd.setSoTimeout(2000);

            server = InetAddress.getByName(serverIntr);
            pSocketControl = new DatagramSocket();
            pSocketControl.connect(server, sPort);
            pSocketControl.setSoTimeout(2000);

        } catch (SocketException | UnknownHostException e) {
            e.printStackTrace();
            // Without both sockets no start or stop packet can be sent: close what was opened.
            if(null!=pSocketSnd) pSocketSnd.close();
            if(null!=pSocketControl) pSocketControl.close();
            return;
        }

        // The start packet is built once and the same packet is reused for every keep-alive resend
        // below.
        sndControl.setCommandStart();
        sndControl.setIP(device);
        sndControl.setPort((short) sPort);
        DatagramPacket sndPacket=new DatagramPacket(sndControl.generate(), sndControl.getLength());

        try {
            pSocketControl.send(sndPacket);
        } catch (IOException e) {
            bError = true;
            e.printStackTrace();
        }

        // Runs until the control state turns false or a control send fails (the first one
        // included). Either way the stop packet below is still sent.
        while(true==pControl.getState() && false==bError) {

            long timeCurrent;
            // A new buffer on each pass means the array handed to pProcess is not written into by
            // the next receive.
            byte[] sndMemory = new byte[4096];
            DatagramPacket sndData=new DatagramPacket(sndMemory, sndMemory.length);
            try {
                // When no audio arrives, the timeout lands in the empty catch below, which is the
                // normal idle path.
                pSocketSnd.receive(sndData);

                if(sndData.getLength()>0 && null!=pProcess) {
                    pProcess.add(sndMemory);
                }

            } catch (IOException e) {
            }

            // Resend the start packet every 2 seconds to keep the stream alive
            timeCurrent = System.currentTimeMillis();
            // Example: with timelast at 10000 ms, the first pass at 12001 ms or later resends.
            // Because receive can block up to 2 s, the actual gap can approach 4 s.
            if(2000<timeCurrent-timelast)
            {
                try {
                    pSocketControl.send(sndPacket);
                } catch (IOException e) {
                    bError = true;
                    System.out.println("Error Sending control packet\n");
                }
                timelast = timeCurrent;
            }
        }

        // The same ValiControl is reused, so the stop packet carries the same IP and port and only
        // the command changes.
        sndControl.setCommandStop();
        sndPacket=new DatagramPacket(sndControl.generate(), sndControl.getLength());
        try {
            pSocketControl.send(sndPacket);
        } catch (IOException e) {
            System.out.println("Error sending closing control packet\n");
        }
        pSocketControl.close();
        pSocketSnd.close();
    }
}
