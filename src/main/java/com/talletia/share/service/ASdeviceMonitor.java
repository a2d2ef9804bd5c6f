package com.talletia.share.service;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASlocalInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;

/**
 * The Class ASdeviceMonitor.
 */
public class ASdeviceMonitor extends Thread {
    /** The Constant TAG. */
    private static final String TAG = "ASdeviceMonitor";

    /** The mob. */
    private ASdeviceMonitorObserver mob = null;

    /** The udp socket. */
    private volatile DatagramSocket udpSocket = null;

    /** Set once stopListener has been called. */
    private volatile boolean stopped = false;

    /**
     * Sets the on monitor.
     *
     * @param ob
     *            the ob
     */
    public void setOnMonitor(ASdeviceMonitorObserver ob) {
        this.mob = ob;
    }

    /**
     * Listen speaker.
     */
    public void listenSpeaker() {
        // A Thread starts only once. A second call throws IllegalThreadStateException, which is
        // logged and ignored, so each monitor listens at most once.
        ASlog.i(TAG, " listenSpeaker called");
        try {

            this.start();
        } catch (IllegalThreadStateException e) {
            ASlog.e(TAG, "[listenSpeaker] exception: " + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Speak.
     */
    public void speak() {
        // Each call sends one broadcast on a new thread, to the same port doListen uses.
        ASspeakHandle sh = new ASspeakHandle();
        sh.start();
    }

    /**
     * Run.
     */
    @Override
    public void run() {
        doListen();
    }

    /**
     * Stop listener.
     */
    public void stopListener() {
        // Closing the socket makes the blocked receive throw, which ends the loop in doListen.
        // Before doListen has created the socket, udpSocket is null; doListen then sees the
        // stopped flag and closes the socket itself.
        stopped = true;
        closeUdpSocket(udpSocket);
    }

    /**
     * Do listen.
     */
    private void doListen() {
        // Datagrams longer than this 20 KB buffer are cut to its size.
        byte[] buffer = new byte[20 * 1024];

        try {
            ASlog.i(TAG, "[doListen]: do listener begin");
            udpSocket = new DatagramSocket(ASconstant.UDP_PORT_ALIVESHARE);
            if (stopped) {
                return;
            }

            DatagramPacket receiveDp = null;
            String content = null;
            byte[] data = null;
            String clientIpAddress = null;
            ArrayList<String> localIP = null;

            while (true) {
                ASlog.i(TAG, "[doListen]: listening ...");

                /** 接收从邻居发过来的数据 */
                receiveDp = new DatagramPacket(buffer, buffer.length);
                udpSocket.receive(receiveDp);

                data = receiveDp.getData();
                content = new String(data, 0, receiveDp.getLength());
                clientIpAddress = receiveDp.getAddress().getHostAddress();

                ASlog.i(TAG, "[doListen]: received from: " + clientIpAddress
                        + ", content: " + content);

                // This device's own broadcasts also arrive on this port, so packets from any local
                // IP are skipped.
                localIP = ASlocalInfo.getLocalIp();
                if (null != localIP && localIP.size() > 0) {
                    if (localIP.contains(clientIpAddress)) {
                        ASlog.i(
                                TAG,
                                "[doListen]: receive broadcast message from myself, ignore this message!");
                        continue;
                    }
                }

                if (null != mob) {
                    // Only the sender address is passed on; the payload is not checked and the
                    // nick name is always empty.
                    mob.onMonitor(clientIpAddress, "");
                }
            }
        } catch (Exception e) {
            ASlog.e(TAG, "[doListen]: e: " + e.toString());
            e.printStackTrace();
        } finally {
            ASlog.i(TAG, "[doListen]: do listener end");

            // Runs on every exit from the loop, including the exception thrown by stopListener.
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
