package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import free.uae.kplabcpro.service.OpenVpnService;

/**
 * Stand-in for the VPN core's service connector (the core is not served). It binds
 * OpenVpnService and calls onUpdate on the main thread once bound and at every change of state;
 * while connected it samples the byte counters every second, so deltaStats holds what moved since
 * the last sample.
 */
public abstract class VPNConnector {

    public static class Stats {
        public long txBytes;
        public long rxBytes;
    }

    public OpenVpnService service;
    public boolean statsValid;
    public final Stats deltaStats = new Stats();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastTxBytes;
    private long lastRxBytes;
    private final Runnable stateListener = () -> handler.post(this::update);
    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            if (service.getConnectionState() == OpenVpnService.CONNECTED) {
                long tx = service.getTxBytes();
                long rx = service.getRxBytes();
                deltaStats.txBytes = tx - lastTxBytes;
                deltaStats.rxBytes = rx - lastRxBytes;
                lastTxBytes = tx;
                lastRxBytes = rx;
                statsValid = true;
                onUpdate(service);
            }
            handler.postDelayed(this, 1000);
        }
    };
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addListener(stateListener);
            update();
            handler.postDelayed(sampler, 1000);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handler.removeCallbacksAndMessages(null);
        }
    };

    public VPNConnector(Context context, boolean activityConnection) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    private void update() {
        if (service.getConnectionState() != OpenVpnService.CONNECTED) {
            statsValid = false;
            lastTxBytes = 0;
            lastRxBytes = 0;
        }
        onUpdate(service);
    }

    /* the stand-in shows no dialogs of its own (the core's asks for credentials) */
    public void stopActiveDialog() {
    }

    public void unbind() {
        if (service != null) {
            service.removeListener(stateListener);
        }
        handler.removeCallbacksAndMessages(null);
        context.unbindService(connection);
    }
}
