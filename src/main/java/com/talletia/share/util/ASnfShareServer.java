/*
 * Runs one background TCP listener on a port taken from the constants, and hands each accepted
 * socket to an AShttpRequestHandler on its own new thread. The static mNFShareThread is the shared
 * state. startNFShareServer creates or reuses it and starts it once. stopNFShareServer closes its
 * server socket, which ends the accept loop, then drops the reference so that the next start
 * builds a fresh thread.
 */
package com.talletia.share.util;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ASnfShareServer {
    private static final String TAG = "ASnfShareServer";

    /**
     * Null before the first start and after every stop.
     */
    public static NFShareThread mNFShareThread;

    /**
     * Description: start local server
     */
    public static void startNFShareServer() {
        ASlog.i(TAG, "startNFShareServer in");
        // Reuses the existing thread. It is started only if it has not been started yet, and
        // replaced once it has ended.
        if (mNFShareThread == null || mNFShareThread.getState() == Thread.State.TERMINATED) {
            mNFShareThread = new NFShareThread();
        }

        // A thread that is already running is left alone, so repeated calls start at most one
        // listener.
        if (mNFShareThread.getState() == Thread.State.NEW) {
            ASlog.i(TAG, "NFShareThread is not null");
            // isRun must be set before start, because run returns at once while it is false.
            mNFShareThread.isRun = true;
            mNFShareThread.start();
        }
    }

    /**
     * Description: stop local server
     */
    public static void stopNFShareServer() {
        ASlog.i(TAG, "stopNFShareServer");
        if (mNFShareThread != null) {
            if (mNFShareThread.isAlive()) {
                // Closing the server socket makes the blocked accept throw, which ends the loop; a
                // thread that is not alive needs no stop.
                mNFShareThread.stopThread();
            }
            mNFShareThread = null;
        }
    }

   
    private static class NFShareThread extends Thread {
        private volatile boolean isRun = false;
        private ServerSocket mSvrSocket;
        private int mCurrentPort = ASconstant.NFSHARE_PORT;
        /**
         * Backlog for the ServerSocket, the number of pending connections that may queue before
         * accept takes them.
         */
        private int mMaxClients = 5;

        /**
         * Synchronized with the block in run, so the socket cannot be created after isRun is
         * cleared and then left open.
         */
        public synchronized void stopThread() {
            if (this.isRun) {
                this.isRun = false;
                if (mSvrSocket != null) {
                    try {
                        mSvrSocket.close();
                    } catch (IOException e) {
                        ASlog.e(TAG, "NFShareThread.run() Error stoping server thread:" + e);
                        e.printStackTrace();
                    }
                }
            }
        }

        public void run() {
            try {
                // If stopThread already ran, isRun is false here and no socket is opened.
                synchronized (this) {
                    if (!this.isRun) {
                        return;
                    }
                    mSvrSocket = new ServerSocket(mCurrentPort, mMaxClients);
                }
                ASlog.i(TAG, "NFShareThread.run() running on port " + mCurrentPort);
            } catch (IOException e) {
                if (this.isRun) {
                    ASlog.e(TAG, "NFShareThread.run() Error accepting connections: " + e);
                }
                return;
            }

            {
                while (this.isRun) {
                    Socket tmpSocket = null;
                    try {
                        ASlog.i(TAG, "NFShareThread.run() running socket");
                        tmpSocket = mSvrSocket.accept();
                    } catch (IOException e) {
                        ASlog.e(TAG, "NFShareThread.run() running mSvrSocket.accept() error");
                        // After stopThread closes the socket, accept fails with isRun false, so
                        // the warning is logged only for an unexpected failure.
                        if (this.isRun) {
                            ASlog.e(TAG, "NFShareThread.run() Warning! One connection has been droped!");
                        }
                        break;
                    }
                    ASlog.i(TAG, "NFShareThread.run() New connection accepted " + tmpSocket.getInetAddress() + ":"
                            + tmpSocket.getPort());
                    
                    try {
                        // Each connection is served on its own thread, so a slow request does not
                        // hold up the next accept.
                        AShttpRequestHandler httpRequestHandler = new AShttpRequestHandler(tmpSocket, "");
                        Thread httpRequestHandlerThread = new Thread(httpRequestHandler);
                        httpRequestHandlerThread.start();
                    } catch (Exception e) {
                        ASlog.e(TAG, "NFShareThread.run() ERROR handing request: " + e.getMessage());
                        break;
                    }
                }
            }
        }
    }
}
