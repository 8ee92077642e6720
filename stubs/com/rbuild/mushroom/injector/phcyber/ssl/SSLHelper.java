package com.rbuild.mushroom.injector.phcyber.ssl;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the SSL injector library (not served): listens on this machine's localPort and
 * carries each connection over TLS, with the given SNI, to host:port, both ways. Like an injector
 * it only dresses the traffic in TLS, so it takes the server's certificate as it comes; the VPN
 * inside carries its own security.
 */
public class SSLHelper {

    private static ServerSocket listener;
    private static final List<Socket> sockets = new CopyOnWriteArrayList<>();

    public static synchronized void runSSL(Context context, int localPort, String host, int port, String sni) throws Exception {
        stop();
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        ServerSocket server = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
        listener = server;
        new Thread(() -> {
            try {
                while (true) {
                    Socket local = server.accept();
                    sockets.add(local);
                    new Thread(() -> carry(local, tls, host, port, sni), "SSLHelper connection").start();
                }
            } catch (IOException closed) {
                // stop() closed the listener
            }
        }, "SSLHelper").start();
    }

    private static void carry(Socket local, SSLContext tls, String host, int port, String sni) {
        try {
            Socket plain = new Socket(host, port);
            sockets.add(plain);
            // the name given for a layered socket is the one that TLS sends as SNI
            Socket remote = tls.getSocketFactory().createSocket(plain, sni.isEmpty() ? host : sni, port, true);
            sockets.add(remote);
            new Thread(() -> pipe(remote, local), "SSLHelper download").start();
            pipe(local, remote);
        } catch (IOException e) {
            close(local);
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    /* ends the listener and every connection it carries */
    public static synchronized void stop() {
        if (listener != null) {
            close(listener);
            listener = null;
        }
        for (Socket socket : sockets) {
            close(socket);
        }
        sockets.clear();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
