/*
 * Signs a user in against a remote config URL and stores the returned server lists for the VPN
 * screens. A click on the login button checks both fields. submitLogin then makes sure a device id
 * exists and calls login, which posts the credentials and device details on an IO thread and
 * handles the JSON reply on the main thread. A successful reply saves credentials and servers to
 * UserDefaults, splits the server bundle into per-network lists through parseServerArray,
 * schedules a 12-hour auto-logout job and moves to DemoActivity. The loading dialog is a single
 * lazily built Dialog shared by showProgressBar and hideProgressBar, and the pending request is
 * disposed in onDestroy.
 */
package free.uae.kplabcpro.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.utils.AutoLogout;
import app.utils.UserDefaults;

import free.uae.kplabcpro.Application;
import free.uae.kplabcpro.requestHandler.ApiUtils;
import free.uae.kplabcpro.vpn.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    EditText usernameField,passwordField;
    Button loginButton;
    TextView statusText;
    /**
     * Device id sent with each login; it stays null until onCreate loads it from UserDefaults or
     * submitLogin generates it.
     */
    String udid;

    private ProgressDialog pDialog;
    /**
     * Built once by Progressdialog and reused for every later show and hide; it is null until the
     * first showProgressBar call.
     */
    private Dialog progressDialog;
    /**
     * Handle of the latest login call, kept so onDestroy can dispose it; a new login replaces the
     * previous handle.
     */
    private Disposable loginRequest;

    /**
     * Builds a repeatable id from build properties and the salt, so the same device and salt give
     * the same value. The fields are joined with dashes, lower-cased, then stripped of underscores
     * and spaces; for example a model "Pixel_7 Pro" ends up as "pixel7pro" inside the id.
     */
    public static String UniqueDeviceId(String salt) {

        String uuid = Build.BOARD + "-" +
                Build.BRAND + "-" +
                Build.MODEL + "-" +
                Build.MANUFACTURER + "-" +
                Build.PRODUCT + "-" +
                Build.BOOTLOADER + "-" +
                Build.DISPLAY + "-" +
                Build.HOST + "-" +
                Build.ID + "-" +
                salt;

        String uid = uuid.toLowerCase();

        try {
            uid = uid.replaceAll("_","");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            uid = uid.replaceAll(" ","");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uid;
    }

    /**
     * Splits the ip_bundle array into three comma-separated server lists and saves them with their
     * show flags. Only entries whose platform is "all" or "android" (any case) and whose type is 2
     * are counted. Network 0 feeds both the etisalat side and du, network 1 feeds only the
     * etisalat side, and network 2 feeds only du. On the etisalat side, connection type 2 adds
     * ssl_ip to the pro list and any other type adds ip to the plain list.
     */
    final void parseServerArray(String jsonString) {
        String du = "";
        String etisalat = "";
        String etisalatPro = "";
        // A missing key or malformed entry throws out of the loop into the catch, so nothing is
        // saved and the previously stored lists stay as they were.
        try {
            JSONArray serverArray = new JSONArray(jsonString);
            for (int i=0; i<serverArray.length(); i++) {
                JSONObject obj = serverArray.getJSONObject(i);
                if (obj!=null) {
                    String ip = obj.getString("ip");
                    int networkType = obj.getInt("network");
                    int connectionType = obj.getInt("connection_type");
                    String sslIP = obj.getString("ssl_ip");
                    String platform = obj.getString("platform");
                    int scope = obj.getInt("type");
                    if (platform.equalsIgnoreCase("all") || platform.equalsIgnoreCase("android")) {
                        if (scope == 2) {
                            // Example: {network 0, connection_type 2, ssl_ip A, ip B} adds A to
                            // etisalatPro and B to du, and leaves etisalat unchanged.
                            if (networkType == 0) {
                                if (connectionType == 2) {
                                    if (etisalatPro.isEmpty()) etisalatPro = sslIP;
                                    else etisalatPro += "," + sslIP;
                                } else {
                                    if (etisalat.isEmpty()) etisalat = ip;
                                    else etisalat += "," + ip;
                                }
                                if (du.isEmpty()) du = ip;
                                else du += "," + ip;
                            } else if (networkType == 1) {
                                if (connectionType == 2) {
                                    if (etisalatPro.isEmpty()) etisalatPro = sslIP;
                                    else etisalatPro += "," + sslIP;
                                } else {
                                    if (etisalat.isEmpty()) etisalat = ip;
                                    else etisalat += "," + ip;
                                }
                            } else if (networkType == 2) {
                                if (du.isEmpty()) du = ip;
                                else du += "," + ip;
                            }
                        }
                    }
                }
            }
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            userDefaults.setEtiproserverList(etisalatPro);
            userDefaults.setEtisalatServerList(etisalat);
            userDefaults.setDuServerList(du);
            // Each show flag follows whether its list ended non-empty, e.g. a bundle with no
            // network 0 or 2 entries saves du as "" and showDu as false.
            userDefaults.setShowEtisalatPro(!etisalatPro.isEmpty());
            userDefaults.setShowEtisalat(!etisalat.isEmpty());
            userDefaults.setShowDu(!du.isEmpty());
            userDefaults.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enqueues AutoLogout to run 12 hours from now. Under the unique name with REPLACE, each new
     * login cancels any pending job and restarts the 12-hour wait; retries use a linear backoff
     * starting at 10 seconds.
     */
    final void scheduleAutoLogout() {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(AutoLogout.class)
                .setInitialDelay(12,TimeUnit.HOURS)
                .setConstraints(Constraints.NONE)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .addTag("AutoLogout").build();

        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(
                "AutoLogout", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
    }


    /**
     * Creates the transparent, non-cancelable loading dialog on the first call and starts its
     * frame animation; later calls return at once because progressDialog is already set.
     */
    public void Progressdialog() {
        if(progressDialog==null) {
            progressDialog = new Dialog(this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With both cancel options off, neither back nor an outside tap closes the dialog;
            // only hideProgressBar dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            ImageView main_progress = progressDialog.findViewById(R.id.main_progress);
            main_progress.setBackgroundResource(R.drawable.loading_main_progress);
            // The cast holds only while loading_main_progress is an animation-list drawable.
            AnimationDrawable progressAnimation = (AnimationDrawable)
                    main_progress.getBackground();
            main_progress.setVisibility(View.VISIBLE);
            progressAnimation.start();

        }
    }


        /**
         * Sends the login request with the credentials, device id and device details, then handles
         * the reply. The network call runs on an IO thread and the observer runs on the main
         * thread. Success needs response_code "1" and a non-empty ip_bundle. Every other path
         * hides the dialog, and it shows text in statusText only when the server sent a message or
         * an exception occurred.
         */
        void login(String url, String username, String password, String udid) {
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());

            showProgressBar();

            loginRequest = ApiUtils.getAPIService()
                    .login(url, username, password, udid,
                            "235", "4",
                            Application.getInstance().getDeviceCountryCode(getApplicationContext()),
                            Application.getInstance().getVersion(),
                            Build.MANUFACTURER,
                            Build.MODEL,
                            "Android",
                            Build.VERSION.RELEASE,
                            Build.CPU_ABI,
                            Application.getInstance().getRootedState(), "1", "1",
                            Application.getInstance().customAppID,
                            userDefaults.getOneSignalID())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<String>() {
                        @Override
                        public void onNext(String response) {
                            if (response!=null && ! response.equalsIgnoreCase("")) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    if (jsonObject.getString("response_code").equals("1")) {
                                        String remainingDays = jsonObject.getString("expire_in_days");
                                        JSONArray jsonArray = jsonObject.getJSONArray("ip_bundle");
                                        String validityDate = jsonObject.getString("validity_date");
                                        // An accepted response with an empty bundle only hides the
                                        // dialog, shows no text and leaves the user on this
                                        // screen.
                                        if (jsonArray!=null && jsonArray.length()>0) {
                                            // Credentials and lists are saved before the screen
                                            // change, so later screens and the next SplashActivity
                                            // launch find the user logged in.
                                            userDefaults.setUserName(username);
                                            userDefaults.setPassword(password);
                                            parseServerArray(jsonArray.toString());
                                            userDefaults.setServerList(jsonArray.toString());
                                            userDefaults.setValidity(validityDate);
                                            userDefaults.setRemainingDays(remainingDays);
                                            userDefaults.setLoggedIn(true);
                                            // Clears any auto-logout flag left from an earlier
                                            // session before the new 12-hour job is queued.
                                            userDefaults.setShouldAutoLogout(false);
                                            userDefaults.save();
                                            hideProgressBar();
                                            scheduleAutoLogout();
                                            openDemoActivity();
                                            // The push id is sent only once a OneSignal id has
                                            // been stored.
                                            if (!userDefaults.getOneSignalID().isEmpty()) {
                                                Application.getInstance().updatePushID();
                                            }
                                        } else {
                                            hideProgressBar();
                                        }
                                    } else {
                                        hideProgressBar();
                                        final String message = jsonObject.getString("message");
                                        runOnUiThread(()->{
                                            statusText.setText(message);
                                            // A message containing "cannot use" also empties the
                                            // du and etisalat lists and clears the logged-in flag.
                                            // The next launch then sees an empty DU list in
                                            // SplashActivity, refetches config and comes back
                                            // here.
                                            if (!message.isEmpty() && message.contains("cannot use")) {
                                                UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                                                userDefaults.setDuServerList("");
                                                userDefaults.setEtisalatServerList("");
                                                userDefaults.setLoggedIn(false);
                                                userDefaults.save();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    hideProgressBar();
                                    // Parsing failures such as a missing key are shown with the
                                    // exception's own message.
                                    runOnUiThread(()->statusText.setText(e.getLocalizedMessage()));
                                    e.printStackTrace();
                                }
                            } else {
                                hideProgressBar();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            hideProgressBar();
                            // Any network or HTTP failure shows the same fixed text.
                            runOnUiThread(()->statusText.setText("Could not connect to server"));
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });



    }

    @Override
    protected void onDestroy() {
        // Disposing stops the observer, so a late reply cannot touch this destroyed activity's
        // views or start DemoActivity.
        if (loginRequest != null) {
            loginRequest.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump can intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Reads the trimmed fields, makes sure a device id exists and logs in against the config URL
     * that SplashActivity saved earlier. The id is generated and persisted only when none was
     * loaded; because UniqueDeviceId is repeatable, the same device gets the same id either way.
     */
    void submitLogin() {
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        UserDefaults userDefaults;
        if (udid==null || udid.length()==0) {
            udid = UniqueDeviceId(getString(R.string.app));
            userDefaults = new UserDefaults(getApplicationContext());
            userDefaults.setUdid(udid);
            userDefaults.save();
        } else {
            userDefaults = new UserDefaults(getApplicationContext());
        }
        login(userDefaults.getConfigURL(), username, password, udid);
    }

    /**
     * Sets the global OpenConnect flag before leaving, then finishes so back does not return to
     * the login form.
     */
    void openDemoActivity() {
        Application.isOpenConnect = true;
        startActivity(new Intent(LoginActivity.this, DemoActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void hideProgressBar() {
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameField = findViewById(R.id.et_username);
        statusText = findViewById(R.id.status);
        passwordField = findViewById(R.id.et_password);
        loginButton = findViewById(R.id.btn_login);

        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // The saved id and credentials are loaded only when a username was stored; otherwise udid
        // stays null and submitLogin creates it.
        if (!userDefaults.getUserName().isEmpty()) {
            udid = userDefaults.getUdid();
            usernameField.setText(userDefaults.getUserName());
            passwordField.setText(userDefaults.getPassword());
        }


        loginButton.setOnClickListener((view)->{
            String username = usernameField.getText().toString().trim();
            String password = passwordField.getText().toString().trim();
            // The same trim as in submitLogin is applied, so whitespace-only input counts as
            // empty.
            if (!username.isEmpty() && !password.isEmpty()) {
                submitLogin();
            } else {
                statusText.setText("username or password required!");
            }
        });


      ImageView passToggle = findViewById(R.id.show_pass_btn);
        passToggle.setOnClickListener((view)->{
            if (view.getId() == R.id.show_pass_btn) {
                // Both transformation methods are singletons, so equals shows which mode is
                // active, and each click switches to the other.
                if(passwordField.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                    passToggle.setImageResource(R.drawable.hide);
                    //Show Password
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else{
                    passToggle.setImageResource(R.drawable.show);
                    //Hide Password
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Resetting the text trims the password, and the cursor is then moved to its end.
                String pass = passwordField.getText().toString().trim();
                passwordField.setText(pass);
                passwordField.setSelection(pass.length());
            }
        });

    }

    /**
     * Progressdialog runs first so progressDialog is built before show() is called.
     */
    public void showProgressBar() {
        Progressdialog();
        progressDialog.show();

    }
}
