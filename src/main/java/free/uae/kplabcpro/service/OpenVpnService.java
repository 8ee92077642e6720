/*
 * Runs one tunnel at a time on a background thread and publishes its progress as an integer state.
 * Bound clients read that state through LocalBinder and hear of changes through Runnable
 * listeners. onStartCommand reads the saved host:port, and connect replaces any earlier tunnel,
 * steps the state up to CONNECTED, then blocks in Tunnel.run until the tunnel ends or fails.
 * stopVPN closes the current tunnel and reports DISCONNECTED. The traffic counters read whichever
 * tunnel is current and give zero when there is none.
 */
package free.uae.kplabcpro.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.openconnect.core.Tunnel;
import app.utils.UserDefaults;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/* connects the profile that GrantPermissionsActivity hands in to the server saved with setAnyConnectServer */
public class OpenVpnService extends VpnService {

    /**
     * AUTHENTICATED and CONNECTING are set back to back in connect, with no work between them.
     */
    public static final int AUTHENTICATING = 1;
    public static final int AUTHENTICATED = 3;
    public static final int CONNECTING = 4;
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 6;

    /**
     * Volatile because the connect thread writes these while bound clients read them from other
     * threads.
     */
    private volatile int connectionState = DISCONNECTED;
    private volatile Tunnel tunnel;
    /**
     * Copy-on-write, so setConnectionState can iterate while listeners are added or removed on
     * another thread.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String server = new UserDefaults(this).getAnyConnectServer();
        // Each start command gets its own thread so the blocking run stays off the main thread.
        // The next connect stops an earlier tunnel through closeTunnel.
        new Thread(() -> connect(server), "OpenVpnService").start();
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    private void connect(String server) {
        closeTunnel();
        setConnectionState(AUTHENTICATING);
        // For example, "localhost:1" gives host localhost and port 1, while "localhost" alone uses
        // 443. A bad port number throws NumberFormatException, which is caught below as a
        // RuntimeException.
        String[] hostPort = server.split(":");
        Tunnel current = null;
        try {
            current = new Tunnel(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 443);
            // Published before run() so that stopVPN and the byte counters can reach it while
            // run() blocks.
            tunnel = current;
            setConnectionState(AUTHENTICATED);
            setConnectionState(CONNECTING);
            setConnectionState(CONNECTED);
            // Blocks until the tunnel closes or fails.
            current.run();
        } catch (IOException | RuntimeException e) {
            Log.e("OpenVpnService", "connect " + server + ": " + e);
        }
        // a tunnel that stopVPN() or a newer connection already replaced leaves the state to them
        if (tunnel == current) {
            stopVPN();
        }
    }

    private void closeTunnel() {
        // Clearing the field first makes the check at the end of connect see that its tunnel was
        // replaced, so that thread reports no second DISCONNECTED.
        Tunnel current = tunnel;
        tunnel = null;
        if (current != null) {
            current.close();
        }
    }

    public void stopVPN() {
        closeTunnel();
        setConnectionState(DISCONNECTED);
    }

    public int getConnectionState() {
        return connectionState;
    }

    public long getTxBytes() {
        Tunnel current = tunnel;
        return current == null ? 0 : current.txBytes;
    }

    public long getRxBytes() {
        Tunnel current = tunnel;
        return current == null ? 0 : current.rxBytes;
    }

    /* the listener runs on the service's thread at every change of state */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void setConnectionState(int state) {
        connectionState = state;
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        // Example with si: 1500 gives exp = floor(ln 1500 / ln 1000) = 1, prefix "k" and "1.5 kB".
        // With binary units, 1024 gives "1.0 KiB". Values below one unit print as whole bytes, and
        // Locale.US keeps the decimal point a dot.
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
