package app.openconnect.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Stand-in for the VPN core's tunnel device (the OpenConnect protocol and the tun interface, a
 * device that can't be had here): a plain TCP connection to the server that counts the bytes it
 * carries. It reads what the server sends and, after every quiet second, sends one keep-alive
 * byte, as a dead-peer check would.
 */
public class Tunnel implements Closeable {

    public volatile long txBytes;
    public volatile long rxBytes;
    private final Socket socket = new Socket();

    public Tunnel(String host, int port) throws IOException {
        socket.connect(new InetSocketAddress(host, port), 10000);
        socket.setSoTimeout(1000);
    }

    /* carries traffic until the server or close() ends the connection */
    public void run() {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = socket.getInputStream();
            while (true) {
                try {
                    int n = in.read(buffer);
                    if (n < 0) {
                        return;
                    }
                    rxBytes += n;
                } catch (SocketTimeoutException quiet) {
                    socket.getOutputStream().write(0);
                    txBytes++;
                }
            }
        } catch (IOException closed) {
            // the connection ended
        } finally {
            close();
        }
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
