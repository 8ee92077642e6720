/*
 * Drives the VPN main screen. It loads the cached server list from UserDefaults and lets the user
 * pick a server from a bottom sheet. It then starts or stops an OpenConnect tunnel, in some cases
 * through a local SSL relay on a random free port. Connection progress arrives through a
 * VPNConnector built in onResume, whose onUpdate callback moves to the UI thread to repaint status
 * and traffic counters. The static flags Application.isConnected, isConnectAttempted,
 * isOpenConnect and isAdsShown are shared state: the click handlers read them, while the UI
 * updater, stopVpn and connectToVPN write them. A repeating handler, started in onResume and
 * cleared in onPause, logs the user out when auto-logout is due and no tunnel is up.
 */
package free.uae.kplabcpro.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.LoadInterstitialAd;
import app.utils.OurUtility;
import app.utils.TimeInterval;
import app.utils.UserDefaults;

import com.google.android.gms.ads.MobileAds;
import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;
import com.skyfishjy.library.RippleBackground;

import free.uae.kplabcpro.Application;
import free.uae.kplabcpro.fragment.BottomSheetFragment;
import free.uae.kplabcpro.fragment.DrawerFragment;
import free.uae.kplabcpro.model.Server;
import free.uae.kplabcpro.service.OpenVpnService;
import free.uae.kplabcpro.vpn.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both fragment listener interfaces, so server picks from the bottom sheet and drawer
 * menu clicks are delivered back to this activity.
 */
public class DemoActivity extends AppCompatActivity implements BottomSheetFragment.SheetListener, DrawerFragment.DrawerListener {

    private DrawerLayout drawerLayout;
    private LinearLayout ll_menu;
    private TextView tvStatus, tvUpload, tvDownload;
    private LinearLayout viewStat;
    private ImageView imgBackground, imgConnectedFlag, btnConnect, imgUserConnected;
    private LinearLayout rl_status;

    private Server server;
    /**
     * Recreated on every onResume and unbound in onPause; it is null until the first onResume, and
     * its service field stays null until the binding completes.
     */
    VPNConnector mConn;

    private RippleBackground animationView;
    /**
     * Delay in milliseconds between auto-logout checks, so 5000 means one check every five seconds
     * while the screen is resumed.
     */
    public long HANDLER_INTERVAL = 5000;

    private Handler logoutHandler;
    private Runnable logoutRunnable;
    /**
     * Filled by parseServerArray and indexed with the saved selected position whenever no Server
     * object is saved.
     */
    private ArrayList<Server> allServers = new ArrayList<>();

    private BottomSheetFragment sheetFragment;
    private TextView tvConnectedServer, tv_remaining_days;
    private RelativeLayout rlServerConnected;

    private TextView tv_status_rocket;
    private LoadInterstitialAd ads;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that every view inflated by this activity passes
        // through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void checkAutoLogout() {
        // A new Handler and Runnable are created on each call; onPause clears every callback on
        // the handler, which ends the loop while the screen is paused.
        logoutHandler = new Handler();
        logoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Logs out only when no tunnel is up, so an active connection postpones the logout
                // to a later tick.
                if (new UserDefaults(getApplicationContext()).shouldAutoLogout() && !Application.isConnected) {
                    stopVpn();
                    logout();
                }
                // Reschedules itself on every run, whether or not it logged out, so the check
                // repeats until onPause removes it.
                logoutHandler.postDelayed(this, HANDLER_INTERVAL);
            }
        };

        logoutHandler.post(logoutRunnable);
    }

    void showInterstitialAd() {
        // Set before loading so that onResume does not request a second interstitial;
        // updateOpenConnectUI resets it on both the connected and disconnected states.
        Application.isAdsShown = true;
        ads = new LoadInterstitialAd();
        ads.initializeAndShowAd(this, false);
    }

    private void connectToVPN() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        Server selected = defaults.getServerSelected();
        // With neither a saved server nor a parsed list there is nothing to connect to, so the
        // flags are left unchanged.
        if (selected == null && allServers.isEmpty()) {
            return;
        }
        // A saved Server takes priority; otherwise the saved position indexes allServers, so
        // position 2 with three servers picks the third one. A position outside the list throws.
        server = selected == null ? allServers.get(defaults.getSelectedServerPosition()) : selected;
        // Marked before starting so that a second tap on the connect button acts as a stop
        // request; startServerConnection clears it again if the SSL relay fails.
        Application.isConnectAttempted = true;
        Application.isOpenConnect = true;
        startServerConnection(server);
    }


    private void copyCredential() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Builds two lines, "Username : x" and "Password : y", from the stored login.
        String credentials = "Username : " + defaults.getUserName() + "\n" + "Password : " + defaults.getPassword();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Login Credential", credentials);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getApplicationContext(), "Credential Copied !!!", Toast.LENGTH_SHORT).show();
    }

    /**
     * TimeUnit.convert truncates toward zero, so a 36-hour span gives 1 day and a negative span
     * gives a negative count.
     */
    private long getUnitBetweenDates(Date startDate, Date endDate, TimeUnit unit) {
        long diffInMillies = endDate.getTime() - startDate.getTime();
        return unit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    /*used to find the next available open port*/
    private boolean isLocalPortFree(int port) {
        // Binding a ServerSocket succeeds only when nothing holds the port, and closing it at once
        // releases the port for the caller; any IOException counts as busy.
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void openDisclaimer() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Does nothing when no URL is stored; an unparsable URL or a missing viewer app is caught
        // and printed instead of crashing the screen.
        if (defaults.getDisclaimerUrl() != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(defaults.getDisclaimerUrl())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openPrivacy() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Same guard as openDisclaimer, applied to the stored privacy URL.
        if (defaults.getPrivacyUrl() != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(defaults.getPrivacyUrl())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void openServerListBottomDialog() {
        sheetFragment.show(getSupportFragmentManager(), sheetFragment.getTag());
    }

    private ArrayList<Server> parseServerArray(String data) {
        // The field is reassigned here, and onCreate reassigns it again with the returned list.
        allServers = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object != null) {
                    // getString and getInt throw when a key is missing, so one bad entry aborts
                    // the whole parse into the catch instead of skipping only that entry.
                    String ip = object.getString("ip");
                    String bundleName = object.getString("bundleName");
                    String ipName = object.getString("ipName");
                    String note = object.getString("note");
                    String typeTxt = object.getString("typeTxt");
                    String priority = object.getString("priority");
                    String config = object.getString("config");

                    int type = object.getInt("type");
                    int network = object.getInt("network");
                    int connectType = object.getInt("connection_type");
                    String sslIP = object.getString("ssl_ip");

                    Server server = new Server();
                    server.ip = ip;
                    server.bundleName = bundleName;
                    server.ipName = ipName;
                    server.note = note;
                    server.typeTxt = typeTxt;
                    server.priority = priority;
                    server.type = type;
                    server.config = config;
                    server.network = network;
                    server.connectType = connectType;
                    server.sslIP = sslIP;

                    // Servers on network 0 or 1 are kept only when their connection type is 2, the
                    // relay path in startServerConnection; any other network keeps the entry
                    // whatever its type. For example, network 1 with type 1 is dropped, while
                    // network 2 with type 1 is kept.
                    if (network == 0 || network == 1) {
                        if (connectType == 2) {
                            allServers.add(server);
                        }
                    } else {
                        allServers.add(server);
                    }

                }
            }
            return allServers;
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse error, including a null or malformed string, returns an empty list, so
            // callers never receive null.
            return new ArrayList<>();
        }
    }

    private void sendCredentialViaMail() {
        try {
            UserDefaults defaults = new UserDefaults(getApplicationContext());
            // Same text as copyCredential, with the stored validity date added as a third line.
            String msg = "Username : " + defaults.getUserName() + "\n" + "Password : " + defaults.getPassword() + "\n" + "Expiry Date : " + defaults.getValidity();
            String subject = "Login Credential";
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, "");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            intent.setType("text/html");
            // Limits the send targets to a single mail package before the chooser is built.
            intent.setPackage("com.google.android.gm");
            startActivity(Intent.createChooser(intent, "Send mail"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startOpenConnectVPN(VpnProfile profile) {
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        // Only the profile UUID is passed, as a string extra keyed by the package name plus
        // ".UUID"; the receiving activity has to look the profile up by it.
        intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    @Override
    public void onBottomSheetListener(int position) {
        // Dismisses the sheet first, then stops any running or pending tunnel so the new selection
        // starts from a disconnected state.
        sheetFragment.dismiss();
        if (Application.isConnectAttempted || Application.isConnected) {
            stopVpn();
        }
        // connectToVPN reads the choice from UserDefaults rather than from position, so the sheet
        // must save the selection before calling back.
        connectToVPN();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_new);
        drawerLayout = findViewById(R.id.drawer_layout);
        ll_menu = findViewById(R.id.ll_menu);
        tvStatus = findViewById(R.id.tv_status);
        tvUpload = findViewById(R.id.tv_upload);
        tvDownload = findViewById(R.id.tv_download);
        viewStat = findViewById(R.id.view_stat);
        imgConnectedFlag = findViewById(R.id.imgConnectServerFlag);
        imgUserConnected = findViewById(R.id.imgUserConnected);
        imgBackground = findViewById(R.id.imgBackground);
        rl_status = findViewById(R.id.rl_status);
        animationView = findViewById(R.id.content);
        btnConnect = findViewById(R.id.btnConnect);
        tvConnectedServer = findViewById(R.id.tvConnectedServer);
        rlServerConnected = findViewById(R.id.rlServerConnected);
        tv_remaining_days = findViewById(R.id.tv_remaining_days);
        tv_status_rocket = findViewById(R.id.tv_status_rocket);

        sheetFragment = new BottomSheetFragment();
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.on,
                R.string.off);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // A count of 1, 0 or below takes the singular: 5 gives "5 days left", while 1 gives "1 day
        // left".
        String remaining_day = getDaysBetweenDates() > 1 ? getDaysBetweenDates() + " days left" : getDaysBetweenDates() + " day left";
        tv_remaining_days.setText(remaining_day);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Parsed once per activity creation; the list is not re-read on resume.
        allServers = parseServerArray(defaults.getServerList());


        /*click listener on connect button*/
        btnConnect.setOnClickListener(statusView -> {

            // Both flags must be false to start a connection; a pending attempt or a live tunnel
            // turns the tap into a stop.
            if (!Application.isConnectAttempted && !Application.isConnected) {
                connectToVPN();
            } else {
                stopVpn();
            }
        });

        /*click listener on menu*/
        ll_menu.setOnClickListener(v -> {
            drawerLayout.openDrawer(GravityCompat.START);
        });

        rlServerConnected.setOnClickListener(v -> {
            /*open the server list*/
            openServerListBottomDialog();
        });
    }


    final void updateOpenConnectUI(final OpenVpnService service) {
        // Ignores updates until the connector has bound to the service.
        if (mConn != null && mConn.service != null) {
            int level = mConn.service.getConnectionState();
            if (level == OpenVpnService.CONNECTING) {
                Application.isConnected = false;
                animationView.startRippleAnimation();
                tvStatus.setText("CONNECTING");
                imgUserConnected.setVisibility(View.VISIBLE);
            } else if (level == OpenVpnService.CONNECTED) {
                imgBackground.setImageResource(R.drawable.demo_bg_connected);
                Application.isConnected = true;
                animationView.stopRippleAnimation();
                tvStatus.setText("VPN IS ON");
                // Clearing isAdsShown here, and again on disconnect, lets onResume offer an ad
                // later once its time gate passes.
                Application.isAdsShown = false;
                rl_status.setVisibility(View.INVISIBLE);
                tv_status_rocket.setText("Change Server");
                btnConnect.setImageResource(R.drawable.icon_connected);
                viewStat.setVisibility(View.VISIBLE);
            } else if (level == OpenVpnService.DISCONNECTED) {
                imgBackground.setImageResource(R.drawable.demo_bg_disconnected);
                animationView.stopRippleAnimation();
                tvStatus.setText(R.string.disconnected);
                Application.isConnected = false;
                Application.isConnectAttempted = false;
                tvStatus.setText("VPN IS OFF");
                imgUserConnected.setVisibility(View.GONE);
                rl_status.setVisibility(View.VISIBLE);
                tv_status_rocket.setText("Select Server");
                Application.isAdsShown = false;
                btnConnect.setImageResource(R.drawable.icon_disconnected);
                viewStat.setVisibility(View.GONE);
            } else if (level == OpenVpnService.AUTHENTICATED) {
                // The authentication states still count as not connected, so traffic stats stay
                // hidden during them.
                Application.isConnected = false;
                tvStatus.setText("AUTHENTICATED");
            } else if (level == OpenVpnService.AUTHENTICATING) {
                Application.isConnected = false;
                tvStatus.setText("AUTHENTICATING");
            }
        }
    }

    void startServerConnection(Server obj) {
        /*updating selected server info in our shared preference class*/
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // Saves the real server address first; the relay branch below overwrites it with the local
        // relay address.
        userDefaults.setAnyConnectServer(obj.ip);
        userDefaults.save();
        VpnProfile profile;
        // Reuses the first stored profile, or creates one when none exist, so one profile is
        // shared by every server.
        if (ProfileManager.getProfiles().size() > 0) {
            profile = ProfileManager.getProfiles().iterator().next();
        } else {
            profile = ProfileManager.create("1.1.1.1");
        }

        if (obj.connectType == 2) {
            try {
                Log.e("---", "--expected--");
                int port = nextFreePort();
                // sslIP must have the form "host:port"; a missing colon or a non-numeric port
                // throws into the catch below. The relay listens on the chosen local port and uses
                // the stored SNI.
                SSLHelper.runSSL(this, port, obj.sslIP.split(":")[0], Integer.parseInt(obj.sslIP.split(":")[1]), userDefaults.getSni());
                // Points the VPN at getEncServer followed by the relay port; for example, relay
                // port 13250 appends ":13250".
                userDefaults.setAnyConnectServer(userDefaults.getEncServer() + ":" + port);
                userDefaults.save();
                /*finally connecting to vpn*/
                startOpenConnectVPN(profile);
            } catch (Exception e) {
                e.printStackTrace();
                // Clears the attempt flag so the next button tap tries to connect again instead of
                // stopping.
                Application.isConnectAttempted = false;
                Toast.makeText(getApplicationContext(), "SSL connection failed", Toast.LENGTH_SHORT).show();
            }
        } else {
            startOpenConnectVPN(profile);
        }
    }

    void updateTrafficStats(final OpenVpnService service) {
        // Stats are shown only when the tunnel is connected and the connector reports valid
        // numbers; the counters come from deltaStats.
        if (Application.isConnected && mConn.statsValid) {
            try {
                updateConnectedServerInfo();
                tvUpload.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true));
                tvDownload.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors the selection rule of connectToVPN: the saved Server comes first, otherwise the
     * saved position in allServers; with neither, the labels are left as they are.
     */
    void updateConnectedServerInfo() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        Server server = defaults.getServerSelected();
        if (server != null) {
            tvConnectedServer.setText(server.ipName);
            // Networks 1 and 2 each get their own flag drawable, and any other value shows a
            // placeholder.
            if (server.network == 1) {
                imgConnectedFlag.setImageDrawable(getResources().getDrawable(R.drawable.etisalat));
            } else if (server.network == 2) {
                imgConnectedFlag.setImageDrawable(getResources().getDrawable(R.drawable.du));
            } else {
                imgConnectedFlag.setImageDrawable(getResources().getDrawable(R.drawable.no_image));
            }
        } else if (!allServers.isEmpty()) {
            server = allServers.get(defaults.getSelectedServerPosition());
            tvConnectedServer.setText(server.ipName);
            if (server.network == 1) {
                imgConnectedFlag.setImageDrawable(getResources().getDrawable(R.drawable.etisalat));
            } else if (server.network == 2) {
                imgConnectedFlag.setImageDrawable(getResources().getDrawable(R.drawable.du));
            } else {
                imgConnectedFlag.setImageDrawable(getResources().getDrawable(R.drawable.no_image));
            }
        }
    }

    void stopVpn() {
        // Resets the UI and the attempt flag at once without waiting for a service callback;
        // isConnected is cleared only when the service later reports DISCONNECTED.
        animationView.stopRippleAnimation();
        tvStatus.setText("VPN IS OFF");
        Application.isConnectAttempted = false;
        // Stops the service only when the connector is bound to it.
        if (mConn != null && mConn.service != null) {
            mConn.service.stopVPN();
        }
        OurUtility.stop();
    }

    void logout() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Clears the login, the validity, both stored server lists and the remaining days, and
        // turns auto-logout off before saving.
        defaults.setLoggedIn(false);
        defaults.setValidity("");
        defaults.setEtisalatServerList("");
        defaults.setDuServerList("");
        defaults.setRemainingDays("");
        defaults.setShouldAutoLogout(false);
        defaults.save();
        Intent loginActivity = new Intent(this, LoginActivity.class);
        // Together with finish(), this removes this screen so that Back from the login screen does
        // not return to it.
        loginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(loginActivity);
        finish();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }

    public long getDaysBetweenDates() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        long diff = 0;
        try {
            UserDefaults defaults = new UserDefaults(getApplicationContext());
            String currentDate = sdf.format(new Date());
            // Today is formatted and then parsed back, so both dates fall at midnight and the
            // difference is a whole number of days; an unparsable validity string leaves the
            // result at 0.
            Date d1 = sdf.parse(currentDate);
            Date d2 = sdf.parse(defaults.getValidity());
            diff = getUnitBetweenDates(d1, d2, TimeUnit.DAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return diff;
    }


    public int nextFreePort() {
        // The first guess lies between 12999 and 13998, and each retry draws from 11999 to 12998;
        // the loop repeats until a port binds.
        int port = new Random().nextInt(1000) + 12999;
        while (!isLocalPortFree(port)) {
            port = new Random().nextInt(1000) + 11999;
        }
        return port;
    }

    @Override
    public void onDrawerListener(int id) {
        // Closes the drawer for every item before acting on it.
        drawerLayout.closeDrawers();
        switch (id) {
            case R.id.btn_copy:
                copyCredential();
                break;

            case R.id.btn_disclaimer:
                openDisclaimer();
                break;

            case R.id.btn_logout:
                // Stops the tunnel before the login data is cleared.
                stopVpn();
                logout();
                break;

            case R.id.btn_mail:
                sendCredentialViaMail();
                break;

            case R.id.btn_privacy:
                openPrivacy();
                break;

            case R.id.llMenuBack:
                drawerLayout.closeDrawers();
                break;
        }
    }

    @Override
    protected void onPause() {
        // Relies on onResume having created mConn; it is unbound here, and the next onResume
        // builds a fresh connector.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
        if (sheetFragment != null) {
            if (sheetFragment.isVisible()) {
                sheetFragment.dismiss();
            }
        }
        try {
            // Stops the auto-logout loop; the try keeps a handler failure from breaking the pause.
            logoutHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateConnectedServerInfo();
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                // View changes are posted to the UI thread, since the callback comes from the
                // connector rather than from a view event.
                runOnUiThread(() -> {
                    // Traffic stats refresh only in OpenConnect mode with a connected service,
                    // while the status UI refreshes on every update.
                    if (Application.isOpenConnect && mConn.service.getConnectionState() == OpenVpnService.CONNECTED) {
                        updateTrafficStats(service);
                    }
                    updateOpenConnectUI(service);
                });
            }
        };
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // An interstitial shows only when no tunnel is up, no ad is marked as shown, the stored
        // next-ad time has passed, and ads are enabled.
        if (!Application.isConnected && !Application.isAdsShown && TimeInterval.getCurrentTime() > defaults.getNextAdTime()) {
            if (defaults.isShowAds()) {
                showInterstitialAd();
            }
        }
        // Restarts the auto-logout loop, since onPause removed the previous one.
        checkAutoLogout();
    }

}
