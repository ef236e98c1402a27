/*
 * Serves CarrouseManager's current playlist over HTTP/1.1 on a loopback port that the system
 * picks. start binds the socket and then runs accept on one thread. That thread handles one
 * connection at a time and closes each one, until release closes the server socket; the loop then
 * ends and release joins the thread. Only a request whose query holds type=m3u8 gets 200 with
 * mManager.getM3u8() as its body. Anything else, including a connection that sends no request
 * line, gets 404 with an empty body. Every response closes the connection after one request.
 */
package com.alvilin.plugincenter.carrouse.proxy;

import com.alvilin.plugincenter.carrouse.CarrouseManager;
import com.alvilin.plugincenter.carrouse.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The local HTTP server on 127.0.0.1 that hands the live playlist to the player.
 */
public class ProxyServer {

    private static final String CONTENT_TYPE_M3U8 = "application/vnd.apple.mpegurl";

    private static ProxyServer sInstance;

    private CarrouseManager mManager;
    private ServerSocket mServerSocket;
    private Thread mThread;

    private ProxyServer(CarrouseManager manager) {
        mManager = manager;
    }

    public static ProxyServer getInstance(CarrouseManager manager) {
        if (sInstance == null) {
            sInstance = new ProxyServer(manager);
        }
        return sInstance;
    }

    public boolean isAlive() {
        return mThread != null && mThread.isAlive();
    }

    /**
     * Binds a free port before it returns, then accepts on a thread of its own.
     */
    public void start() throws IOException {
        mServerSocket = new ServerSocket(0, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        mThread = new Thread(this::accept, "proxy_server");
        mThread.start();
    }

    /**
     * Valid only after start; before it mServerSocket is null.
     */
    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    /**
     * Closes the server socket and waits for the thread to end, so isAlive() is false after it.
     */
    public void release() {
        // Closing the socket makes the blocked accept() throw. The loop logs that, then sees
        // isClosed() and ends, so the join below returns.
        Utils.safeClose(mServerSocket);
        try {
            if (mThread != null) {
                mThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void accept() {
        // The loop keeps watching the socket it was started with, even if mServerSocket is
        // replaced later.
        ServerSocket serverSocket = mServerSocket;
        while (!serverSocket.isClosed()) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
                handle(socket);
            } catch (Exception e) {
                Utils.logcat("proxy server: " + e);
            } finally {
                Utils.safeClose(socket);
            }
        }
    }

    private void handle(Socket socket) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String requestLine = reader.readLine();
        // the rest of the request is read so that closing the socket does not reset it
        String line = requestLine;
        while (line != null && !line.isEmpty()) {
            line = reader.readLine();
        }
        Utils.logcat("proxy request: " + requestLine);
        String type = null;
        // "GET /?type=m3u8 HTTP/1.1" splits into three parts, and parts[1] is the target. Its
        // query starts after the '?'.
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        int query = parts.length > 1 ? parts[1].indexOf('?') : -1;
        if (query >= 0) {
            for (String param : parts[1].substring(query + 1).split("&")) {
                // The limit of 2 keeps any '=' inside the value. If type appears more than once,
                // the last one wins.
                String[] pair = param.split("=", 2);
                if (pair.length == 2 && "type".equals(pair[0])) {
                    type = Utils.decodePercent(pair[1]);
                }
            }
        }
        byte[] body = new byte[0];
        String status = "404 Not Found";
        String header = "";
        if ("m3u8".equals(type)) {
            // The body is encoded before the header is written, so Content-Length counts bytes,
            // not characters.
            body = mManager.getM3u8().getBytes("UTF-8");
            status = "200 OK";
            header = "Content-Type: " + CONTENT_TYPE_M3U8 + "\r\n";
        }
        OutputStream os = socket.getOutputStream();
        os.write(("HTTP/1.1 " + status + "\r\n" + header + "Content-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        os.write(body);
        os.flush();
    }
}
