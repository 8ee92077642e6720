/*
 * Decides on each resume whether the app needs remote config, the login screen or the main screen.
 * When the config URL or the DU server list is missing, it fetches a remote document, stores its
 * URLs and opens LoginActivity. Otherwise it binds to the VPN service through VPNConnector. On an
 * update it either performs a pending auto-logout, sends a logged-out user to login, or opens
 * DemoActivity. The binding is released in onPause.
 */
package free.uae.kplabcpro.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

import free.uae.kplabcpro.Application;
import free.uae.kplabcpro.service.OpenVpnService;
import free.uae.kplabcpro.vpn.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SplashActivity extends AppCompatActivity {

    /**
     * Connector created in connectVpn only when config and servers exist; otherwise it stays null,
     * which onPause checks.
     */
    private VPNConnector mConn;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void connectVpn() {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // An empty DU list also sends the app back through the remote config fetch; LoginActivity
        // clears this list on a "cannot use" reply, so that case lands here.
        if (userDefaults.getConfigURL().isEmpty() || userDefaults.getDUServerList().isEmpty()) {
            fetchRemoteConfig();
        } else {
            mConn = new VPNConnector(this, true) {
                @Override
                public void onUpdate(OpenVpnService service) {
                    Log.e("Splash : ", "Update Fired");
                    // When the VPN is not connected, a pending auto-logout flag is handled before
                    // the logged-in state is checked.
                    if (service.getConnectionState() != OpenVpnService.CONNECTED) {
                        Log.e("Splash : ", "VPN Disconnected");
                        UserDefaults userDefaults = new UserDefaults(SplashActivity.this.getApplicationContext());
                        if (userDefaults.shouldAutoLogout()) {
                            Log.e("Splash : ", "Auto Logout");
                            try {
                                // A failure while stopping is only logged, so the stored state is
                                // still cleared.
                                mConn.service.stopVPN();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Clears login state, validity, days and the two server lists, and
                            // resets the flag so this logout runs once.
                            userDefaults.setLoggedIn(false);
                            userDefaults.setValidity("");
                            userDefaults.setEtisalatServerList("");
                            userDefaults.setDuServerList("");
                            userDefaults.setRemainingDays("");
                            userDefaults.setShouldAutoLogout(false);
                            userDefaults.save();
                            openLoginActivity();
                            return;
                        } else {
                            Log.e("Splash : ", "Dashboard");
                            if (!userDefaults.isLoggedIn()) {
                                openLoginActivity();
                                return;
                            }
                        }
                    } else {
                        // A connected tunnel skips the login checks and goes straight to
                        // DemoActivity.
                        Log.e("Splash : ", "VPN Connected");
                        Application.isOpenConnect = true;
                        Application.isConnected = true;
                    }
                    openDemoActivity();
                }
            };
        }

    }

    /**
     * Reads the remote config document and saves its URLs and ads flag. LoginActivity opens only
     * when so_url is present and non-empty. A missing so_url leaves the app on the splash screen
     * with no message, while a missing document or a failed read shows a toast.
     */
    void fetchRemoteConfig() {
        Log.e("Splash : ", "Getting Firebase Data");
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        Application.getInstance().ref.get().addOnSuccessListener(documentSnapshot -> {
            if (documentSnapshot!= null && documentSnapshot.exists()) {
                String configURL = documentSnapshot.getString("so_url");
                boolean showAds = false;
                try {
                    // getBoolean returns a boxed value; when the field is absent, unboxing null
                    // throws and showAds stays false.
                    showAds = documentSnapshot.getBoolean("show_ads");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String pushUrl = documentSnapshot.getString("push_url");
                String privacyUrl = documentSnapshot.getString("privacyUrl");
                String aboutUrl = documentSnapshot.getString("aboutUrl");
                String termUrl = documentSnapshot.getString("termUrl");
                String faqUrl = documentSnapshot.getString("faqUrl");
                String disclaimerUrl = documentSnapshot.getString("disclaimerUrl");
                if (configURL != null && !configURL.isEmpty()) {
                    userDefaults.setConfigURL(configURL);
                    userDefaults.setShowAds(showAds);
                    userDefaults.setPushUrl(pushUrl);
                    userDefaults.setPrivacyUrl(privacyUrl);
                    userDefaults.setAboutUrl(aboutUrl);
                    userDefaults.setTermUrl(termUrl);
                    userDefaults.setFaqUrl(faqUrl);
                    userDefaults.setDisclaimerUrl(disclaimerUrl);
                    userDefaults.save();
                    openLoginActivity();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Somethings wrong with google.", Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(e->{
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Somethings wrong with google.", Toast.LENGTH_SHORT).show();
        });
    }

    void openDemoActivity() {
        startActivity(new Intent(SplashActivity.this, DemoActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    void openLoginActivity() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        // CLEAR_TOP removes activities above an existing LoginActivity, and finish drops this
        // splash screen from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TextView version = findViewById(R.id.tv_version);
        try {
            version.setText("Version: "+getPackageManager().getPackageInfo(getPackageName(),0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Stops any dialog the connector shows and unbinds, since onResume creates a new connector
        // on every resume.
        if (mConn!=null) {
            mConn.stopActiveDialog();
            mConn.unbind();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen repeats the config check and the
        // binding.
        connectVpn();
    }
}
