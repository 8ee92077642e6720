/*
 * Drives the dashboard end to end in Robolectric against real local sockets: a plain server
 * socket, a closed port, and a TLS server with a key store from the test resources. Each case
 * writes a logged-in session with a JSON server list and builds DemoActivity. To connect, a case
 * plays the system's part: it opens GrantPermissionsActivity and hands the started service intent
 * to the OpenVpnService instance that hostService registered. Assertions poll screen texts and the
 * service state, since the tunnel runs on its own thread.
 */
package free.uae.kplabcpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import app.utils.UserDefaults;

import free.uae.kplabcpro.activity.DemoActivity;
import free.uae.kplabcpro.activity.GrantPermissionsActivity;
import free.uae.kplabcpro.service.OpenVpnService;
import free.uae.kplabcpro.vpn.R;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {

    Application app;
    OpenVpnService service;

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        // This instance is the one bound clients receive, so tests can call onStartCommand on it
        // and read its state directly.
        service = AppStart.hostService(app);
        Application.isConnected = Application.isConnectAttempted = Application.isAdsShown = false;
    }

    /* a logged-in session whose stored server list holds the given servers */
    static UserDefaults loggedIn(Application app, JSONObject... servers) {
        // All values go into one editor and are saved together. The server list is stored as the
        // text of a JSON array of the given objects.
        UserDefaults defaults = new UserDefaults(app);
        defaults.setUserName("demo");
        defaults.setPassword("secret");
        defaults.setValidity("31-Dec-2099");
        defaults.setLoggedIn(true);
        defaults.setServerList(new JSONArray(java.util.Arrays.asList(servers)).toString());
        defaults.save();
        return defaults;
    }

    /**
     * Builds one server entry under the list's own key names, connection_type and ssl_ip among
     * them, with the listed text fields filled with empty strings. type is fixed at 2 and platform
     * at "all".
     */
    static JSONObject server(String ipName, int network, int connectionType, String ip, String sslIp) throws Exception {
        JSONObject server = new JSONObject();
        for (String key : new String[]{"bundleName", "note", "typeTxt", "priority", "config", "countryName", "countryCode"}) {
            server.put(key, "");
        }
        return server.put("ipName", ipName).put("network", network).put("connection_type", connectionType)
                .put("ip", ip).put("ssl_ip", sslIp).put("type", 2).put("platform", "all");
    }

    /* taps Connect, then plays the host: opens the started GrantPermissionsActivity and hands the started intent to the service */
    void tapConnect(DemoActivity demo) {
        demo.findViewById(R.id.btnConnect).performClick();
        Intent grant = shadowOf(demo).getNextStartedActivity();
        Robolectric.buildActivity(GrantPermissionsActivity.class, grant).create();
        // Delivers the service intent started by GrantPermissionsActivity by hand, since
        // Robolectric starts no service itself. onStartCommand does not read the flag and id
        // passed here.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    static String text(DemoActivity demo, int id) {
        return ((TextView) demo.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsShowsTrafficAndDisconnects() throws Exception {
        // Port 0 lets the system pick a free port, read back with getLocalPort.
        try (ServerSocket vpnServer = new ServerSocket(0)) {
            loggedIn(app, server("Dubai", 2, 1, "localhost:" + vpnServer.getLocalPort(), ""));
            DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
            tapConnect(demo);
            // Blocks until the tunnel thread connects, which shows the service used the saved host
            // and port.
            Socket peer = vpnServer.accept();
            assertTrue(AppStart.waitFor(() -> text(demo, R.id.tv_status).equals("VPN IS ON")));
            assertEquals(OpenVpnService.CONNECTED, service.getConnectionState());
            // 1500 bytes from the server side are expected to show as "1.5 kB" of download, the
            // decimal-unit result of humanReadableByteCount.
            peer.getOutputStream().write(new byte[1500]);
            assertTrue(AppStart.waitFor(() -> text(demo, R.id.tv_download).equals("1.5 kB")));
            assertEquals("Dubai", text(demo, R.id.tvConnectedServer));

            // A second tap on the same button disconnects.
            demo.findViewById(R.id.btnConnect).performClick();
            assertTrue(AppStart.waitFor(() -> service.getConnectionState() == OpenVpnService.DISCONNECTED));
            assertEquals("VPN IS OFF", text(demo, R.id.tv_status));
            // With a timeout, the read fails instead of hanging if the tunnel never closes.
            peer.setSoTimeout(5000);
            int read;
            // Zero bytes are skipped. The loop stops at the first other value, and -1 (end of
            // stream) shows the tunnel closed its socket.
            while ((read = peer.getInputStream().read()) == 0) {
                // keep-alive bytes until the tunnel closes
            }
            assertEquals(-1, read);
        }
    }

    @Test
    public void serverNotListeningEndsDisconnected() throws Exception {
        int port;
        // Binding and releasing a port leaves nothing listening on it, so the tunnel's connect
        // fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        loggedIn(app, server("Dubai", 2, 1, "localhost:" + port, ""));
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        tapConnect(demo);
        // Both must hold: the service is back at DISCONNECTED and the dashboard's attempt flag is
        // cleared.
        assertTrue(AppStart.waitFor(() -> service.getConnectionState() == OpenVpnService.DISCONNECTED && !Application.isConnectAttempted));
        assertEquals("VPN IS OFF", text(demo, R.id.tv_status));
    }

    @Test
    public void sslServerIsReachedThroughLocalTunnelWithSni() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(getClass().getResourceAsStream("/tls.p12"), "secret123".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret123".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Server-side TLS context from the PKCS12 key store; the null arguments select the default
        // trust managers and randomness.
        tls.init(keys.getKeyManagers(), null, null);
        try (ServerSocket tlsServer = tls.getServerSocketFactory().createServerSocket(0)) {
            // Network 1 with connection type 2 makes an entry whose ssl_ip is the TLS server,
            // while its plain ip points at port 1.
            UserDefaults defaults = loggedIn(app, server("Abu Dhabi SSL", 1, 2, "localhost:1", "localhost:" + tlsServer.getLocalPort()));
            // Written straight into the file that UserDefaults.getSni reads. commit() stores it
            // synchronously, before the dashboard is built.
            app.getSharedPreferences("UserDefaults", 0).edit().putString("sni", "free.example.com").commit();
            DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
            tapConnect(demo);
            Socket peer = tlsServer.accept();
            InputStream in = peer.getInputStream();
            assertEquals(0, in.read());  // the tunnel's keep-alive, carried through the local port
            SSLSession session = ((SSLSocket) peer).getSession();
            // getRequestedServerName is reached by reflection on the session's class and made
            // accessible. It gives the server name the client sent in its handshake.
            Method requestedServerName = session.getClass().getMethod("getRequestedServerName");
            requestedServerName.setAccessible(true);
            assertEquals("free.example.com", requestedServerName.invoke(session));
            assertTrue(defaults.getAnyConnectServer().startsWith("127.0.0.1:"));
            assertTrue(AppStart.waitFor(() -> service.getConnectionState() == OpenVpnService.CONNECTED));

            demo.findViewById(R.id.btnConnect).performClick();
            // Disconnecting also closes the local tunnel, so the TLS peer reads end of stream.
            assertEquals(-1, in.read());
            // The local tunnel's address is read afresh, so the probe below can check that its
            // port stops accepting.
            String[] local = new UserDefaults(app).getAnyConnectServer().split(":");
            // the listener's accept thread lets the port go a moment after the close
            assertTrue(AppStart.waitFor(() -> !connects(local[0], Integer.parseInt(local[1]))));
        }
    }

    /**
     * True when a TCP connect succeeds; any failure, refusal or otherwise, gives false.
     */
    static boolean connects(String host, int port) {
        try (Socket socket = new Socket(host, port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void noServerKeptResumesAndConnectStartsNothing() throws Exception {
        loggedIn(app, server("Abu Dhabi", 1, 1, "localhost:1", ""));  // network 1 keeps only SSL servers
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        // With no server kept, the tap starts no activity and leaves the attempt flag false.
        demo.findViewById(R.id.btnConnect).performClick();
        assertEquals(null, shadowOf(demo).getNextStartedActivity());
        assertFalse(Application.isConnectAttempted);
    }

    @Test
    public void byteCountsReadInUnits() {
        // Edges: 999 stays in bytes, 1500 and 2,500,000 use powers of 1000, and 1024 gives the
        // binary KiB.
        assertEquals("999 B", OpenVpnService.humanReadableByteCount(999, true));
        assertEquals("1.5 kB", OpenVpnService.humanReadableByteCount(1500, true));
        assertEquals("1.0 KiB", OpenVpnService.humanReadableByteCount(1024, false));
        assertEquals("2.5 MB", OpenVpnService.humanReadableByteCount(2_500_000, true));
    }
}
