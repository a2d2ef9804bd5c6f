/*
 * A one-shot thread that sends the fixed greeting as a single UDP datagram to ASconstant's
 * broadcast address, on the same port ASdeviceMonitor listens on, then closes its socket. Each
 * call to ASdeviceMonitor.speak starts a new instance. Failures are only printed, so the sender
 * never learns whether the datagram went out.
 */
package com.talletia.share.service;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The Class ASspeakHandle.
 */
class ASspeakHandle extends Thread {
    /** The Constant TAG. */
    private static final String TAG = "ASspeakHandle";

    /** The Constant message_broadcast. */
    private final String message_broadcast = "Hello AliveShare";

    /**
     * Run.
     */
    @Override
    public void run() {
        DatagramSocket udpSocket = null;
        try {

            // An unbound socket gets a system-chosen local port, so sending does not clash with
            // the listener that holds the fixed port.
            udpSocket = new DatagramSocket();

            // The greeting is turned into bytes with the platform default charset.
            byte[] buffer = message_broadcast.getBytes();
            DatagramPacket sendDp = new DatagramPacket(buffer, buffer.length,
                    InetAddress.getByName(ASconstant.getBroadcastAddress()),
                    ASconstant.UDP_PORT_ALIVESHARE);
            ASlog.i(TAG, "[speak]: send to neighbour...");
            udpSocket.send(sendDp);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the socket even when resolving the address or sending
            // fails; closeUdpSocket skips a null socket.
            closeUdpSocket(udpSocket);
        }
    }

    /**
     * Close udp socket.
     *
     * @param udpSocket
     *            the udp socket
     */
    private void closeUdpSocket(DatagramSocket udpSocket) {
        if (null != udpSocket) {
            try {
                udpSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
