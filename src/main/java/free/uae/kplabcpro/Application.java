/*
 * The process-wide Application. At start it records itself as a static instance and looks up the
 * Firestore config document once. It also hands WorkManager a default configuration and carries
 * static flags shared by screens and tests. Its helpers gather device facts of the kind the login
 * form posts, such as country, version name and a root check, and it sends a push id update
 * without waiting for the result.
 */
package free.uae.kplabcpro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import app.utils.UserDefaults;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import free.uae.kplabcpro.requestHandler.ApiUtils;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Locale;

public class Application extends android.app.Application implements Configuration.Provider {

    /**
     * Static, so they outlive any activity and are shared by every screen; the tests reset them in
     * setUp.
     */
    public static boolean isOpenConnect = false;
    public static boolean isConnected = false;
    public static boolean isConnectAttempted = false;
    public static boolean isAdsShown = false;

    private static Application instance;

    /* the remote config document: so_url, show_ads and the links */
    public DocumentReference ref;
    public String customAppID;

    /**
     * Null until onCreate has run.
     */
    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        customAppID = getPackageName();
        ref = FirebaseFirestore.getInstance().collection("app").document("config");
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public String getDeviceCountryCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Falls back to the locale's country when there is no telephony service or the network
        // reports no country. Upper-casing with a fixed locale makes "ae" give "AE" whatever the
        // device language.
        String code = manager == null ? "" : manager.getNetworkCountryIso();
        if (code == null || code.isEmpty()) {
            code = Locale.getDefault().getCountry();
        }
        return code.toUpperCase(Locale.US);
    }

    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns "" instead of failing when the package can't be found.
            return "";
        }
    }

    public String getRootedState() {
        // Gives "1" as soon as any of these three su paths exists, and "0" otherwise.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return "1";
            }
        }
        return "0";
    }

    /* sends the stored push id with the user name and device id to the saved push_url */
    public void updatePushID() {
        UserDefaults defaults = new UserDefaults(this);
        // The call runs on an IO thread. A success is ignored and an error is only printed, so a
        // failed update is not retried.
        ApiUtils.getAPIService()
                .updatePushID(defaults.getPushUrl(), defaults.getUserName(), defaults.getUdid(), defaults.getOneSignalID())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {}, Throwable::printStackTrace);
    }
}
