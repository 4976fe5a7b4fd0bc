/*
 * Builds the fixed 22-byte big-endian control packet that asks the audio server to start or stop
 * streaming to an IPv4 address and port. Callers set the command, address and port, call generate,
 * and pass getLength as the packet size.
 */
package com.tallavik.pearlyn.audio;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ValiControl {
    private int uiVersion=1;
    private int uiHdrSize=22;
    private int uiCommand;
    private int uiIP;
    private short usPort;
    private int uiId;

    public ValiControl()
    {
        uiId = 0;
        uiId <<= 8; uiId |= 0xc0;
        uiId <<= 8; uiId |= 0xde;
        uiId <<= 8; uiId |= 0xc0;
        uiId <<= 8; uiId |= 0xde;
    }

    public void setCommandStart()
    {
        this.uiCommand = 1;
    }

    public void setCommandStop()
    {
        this.uiCommand = 2;
    }

    public void setIP(InetAddress addr)
    {
        // Masking with 0xff makes a byte of -64 add 192 instead of sign-extending. A non-IPv4
        // address leaves uiIP unchanged, which is 0 on a new object.
        byte [] bytes = addr.getAddress().clone();
        if(4==bytes.length) {
            uiIP = 0;
            uiIP |= (bytes[0] & 0xff); uiIP <<= 8;
            uiIP |= (bytes[1] & 0xff); uiIP <<= 8;
            uiIP |= (bytes[2] & 0xff); uiIP <<= 8;
            uiIP |= (bytes[3] & 0xff);
        }
    }

    /**
     * Ports above 32767 go negative as a short but keep their 16 bits: 50000 becomes -15536 and is
     * still written as 0xC3 0x50.
     */
    public void setPort(short usPort)
    {
        this.usPort = usPort;
    }

    public int getLength()
    {
        return this.uiHdrSize;
    }

    public byte [] generate()
    {
        // Five ints and one short fill exactly 4*5+2 = 22 bytes, so the order of the puts is the
        // wire layout.
        byte [] packet = new byte[this.uiHdrSize];
        ByteBuffer buf=ByteBuffer.wrap(packet);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.putInt(uiId);
        buf.putInt(uiVersion);
        buf.putInt(uiHdrSize);
        buf.putInt(uiCommand);
        buf.putInt(uiIP);
        buf.putShort(usPort);
        return packet;
    }
}
