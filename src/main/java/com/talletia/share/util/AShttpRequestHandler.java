package com.talletia.share.util;

import com.talletia.share.log.ASlog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Answers one HTTP request of the "zero share" download server (ASnfShareServer, port 5766). A GET
 * of "/" or "/share.apk" returns this app's own APK as share.apk; anything else gets 404. The
 * socket is closed afterwards.
 */
public class AShttpRequestHandler implements Runnable {
    private static final String TAG = "AShttpRequestHandler";

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private static final int BUFFER_SIZE = 8192;

    private Socket mSocket;

    /**
     * @param socket the accepted connection
     * @param root   root folder of the server; unused, since the APK is the only content served
     */
    public AShttpRequestHandler(Socket socket, String root) {
        mSocket = socket;
    }

    public void run() {
        try {
            InputStream in = mSocket.getInputStream();
            OutputStream out = mSocket.getOutputStream();

            String requestLine = readLine(in);
            ASlog.i(TAG, "request: " + requestLine);

            // Reads the headers up to the blank line, so the request is consumed before the
            // answer and the close.
            String header = readLine(in);
            while (header != null && header.length() > 0) {
                header = readLine(in);
            }

            String path = getRequestPath(requestLine);
            File apk = getApkFile();
            if (path != null && ("/".equals(path) || "/share.apk".equals(path))
                    && apk != null && apk.isFile()) {
                sendApk(out, apk);
            } else {
                sendNotFound(out);
            }
            out.flush();
        } catch (IOException e) {
            ASlog.e(TAG, "run error: " + e.toString());
        } finally {
            try {
                mSocket.close();
            } catch (IOException e) {
                ASlog.e(TAG, "close error: " + e.toString());
            }
        }
    }

    /**
     * The path of a GET request line ("GET /share.apk HTTP/1.1" gives "/share.apk") without its
     * query string; null for other methods or a malformed line.
     */
    private String getRequestPath(String requestLine) {
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2 || !"GET".equals(parts[0])) {
            return null;
        }
        String path = parts[1];
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path;
    }

    private File getApkFile() {
        String apkPath = ASapplication.getAppContext().getApplicationInfo().publicSourceDir;
        ASlog.i(TAG, "apk path: " + apkPath);
        if (apkPath == null) {
            return null;
        }
        return new File(apkPath);
    }

    private void sendApk(OutputStream out, File apk) throws IOException {
        String head = "HTTP/1.1 200 OK\r\n"
                + "Content-Type: " + APK_MIME_TYPE + "\r\n"
                + "Content-Length: " + apk.length() + "\r\n"
                + "Content-Disposition: attachment; filename=share.apk\r\n"
                + "Connection: close\r\n"
                + "\r\n";
        out.write(head.getBytes("US-ASCII"));

        FileInputStream fileIn = new FileInputStream(apk);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = fileIn.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            fileIn.close();
        }
        ASlog.i(TAG, "apk sent, " + apk.length() + " bytes");
    }

    private void sendNotFound(OutputStream out) throws IOException {
        byte[] body = "404 Not Found".getBytes("US-ASCII");
        String head = "HTTP/1.1 404 Not Found\r\n"
                + "Content-Type: text/plain\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n"
                + "\r\n";
        out.write(head.getBytes("US-ASCII"));
        out.write(body);
    }

    /**
     * One line without its CR LF, or null at the end of the stream before any byte.
     */
    private String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = in.read();
        if (c == -1) {
            return null;
        }
        while (c != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
            c = in.read();
        }
        return line.toString("ISO-8859-1");
    }
}
