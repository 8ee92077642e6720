package free.uae.kplabcpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import free.uae.kplabcpro.service.OpenVpnService;
import free.uae.kplabcpro.vpn.R;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import loginserver.LoginServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app inside Robolectric (its host here) from the manifest's launcher
 * activity, as a user opens it, and prints each screen it reaches with its visible texts.
 * mvn -B test -Dtest=AppStart [-Duser=demo -Dpassword=demo123] (the login server stand-in then
 * answers the login that these type). The host's part: OpenVpnService is built and its binder
 * registered for bindService.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        hostService(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Follows the screens as they start each other and ends when one starts none within five
        // seconds.
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("== " + activity.getClass().getSimpleName() + "\n" + texts(activity.getWindow().getDecorView()));
            String user = System.getProperty("user");
            // The login is typed at most once, and only when -Duser is given.
            if (activity.findViewById(R.id.btn_login) != null && user != null) {
                // Listens on port 8085 with its answers from stubs/loginserver/data.json, only
                // while this login runs.
                LoginServer server = new LoginServer(8085, new File("stubs/loginserver/data.json"));
                ((TextView) activity.findViewById(R.id.et_username)).setText(user);
                ((TextView) activity.findViewById(R.id.et_password)).setText(System.getProperty("password", ""));
                activity.findViewById(R.id.btn_login).performClick();
                // Waits for the screen the login opens before the server stops.
                waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
                server.stop();
                System.out.println("-- after login: " + texts(activity.findViewById(R.id.status)));
                // Cleared so that a later login screen is only printed.
                user = null;
            }
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            // Consumes the intent; null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    /* the host's part: Robolectric runs no service by itself */
    public static OpenVpnService hostService(Application app) {
        // Created once; the binder is registered, so every bindService in the app gets this same
        // instance.
        OpenVpnService service = Robolectric.buildService(OpenVpnService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(null));
        return service;
    }

    /* runs the main looper, its clock going with real time, until the condition holds, at most five seconds */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The sleep lets background threads progress in real time between looper steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }

    /* the class name of the screen that the activity opens, or null when it opens none within five seconds */
    public static String opened(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Peeks without consuming, so the caller may still take the intent.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /* the texts of the visible views, one a line */
    public static String texts(View view) {
        // INVISIBLE and GONE views are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field shows its hint instead.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
