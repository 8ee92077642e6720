package free.uae.kplabcpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.utils.UserDefaults;

import free.uae.kplabcpro.activity.DemoActivity;
import free.uae.kplabcpro.activity.LoginActivity;
import free.uae.kplabcpro.vpn.R;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import loginserver.LoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    Application app;
    LoginServer server;
    UserDefaults defaults;

    @Before
    public void setUp() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        server = new LoginServer(0, new File("stubs/loginserver/data.json"));
        defaults = new UserDefaults(app);
        defaults.setConfigURL("http://localhost:" + server.getPort() + "/login");
        defaults.setPushUrl("http://localhost:" + server.getPort() + "/push");
        defaults.save();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /* types the credentials, taps login and gives the login screen once the answer is in */
    LoginActivity login(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(username);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        AppStart.waitFor(() -> status(login).length() > 0 || shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    static String status(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void emptyFieldAsksForBoth() {
        LoginActivity login = login("demo", "");
        assertEquals("username or password required!", status(login));
        assertEquals("", defaults.getUdid());
    }

    @Test
    public void goodLoginStoresSessionSchedulesLogoutAndOpensDashboard() throws Exception {
        app.getSharedPreferences("UserDefaults", 0).edit().putString("oneSignalID", "push-1").commit();
        LoginActivity login = login("demo", "demo123");
        assertEquals(DemoActivity.class.getName(), AppStart.opened(login));
        assertEquals("demo", defaults.getUserName());
        assertEquals("demo123", defaults.getPassword());
        assertTrue(defaults.isLoggedIn());
        assertEquals("31-Dec-2030", defaults.getValidity());
        assertEquals(3, new org.json.JSONArray(defaults.getServerList()).length());
        assertEquals("localhost:4443", defaults.getDUServerList());
        assertTrue(app.getSharedPreferences("UserDefaults", 0).getAll().values()
                .containsAll(List.of("localhost:4445", "localhost:4444")));
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("AutoLogout").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertTrue(AppStart.waitFor(() -> server.pushIds.containsKey("demo")));
        assertEquals("push-1", server.pushIds.get("demo"));
    }

    @Test
    public void refusedLoginShowsTheServersMessage() {
        assertEquals("Invalid username or password", status(login("demo", "wrong")));
        assertEquals("Your account expired on 01-Jan-2024", status(login("expired", "expired123")));
        assertFalse(defaults.isLoggedIn());
    }

    @Test
    public void accountOfAnotherDeviceClearsListsAndLogsOut() {
        defaults.setDuServerList("localhost:4443");
        defaults.setLoggedIn(true);
        defaults.save();
        assertTrue(status(login("bound", "bound123")).contains("cannot use"));
        assertEquals("", defaults.getDUServerList());
        assertFalse(defaults.isLoggedIn());
    }

    @Test
    public void noServerListening() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            defaults.setConfigURL("http://localhost:" + closed.getLocalPort() + "/login");
        }
        defaults.save();
        LoginActivity login = login("demo", "demo123");
        assertEquals("Could not connect to server", status(login));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void passwordToggleShowsAndHides() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.et_password);
        login.findViewById(R.id.show_pass_btn).performClick();
        assertEquals(HideReturnsTransformationMethod.getInstance(), password.getTransformationMethod());
        login.findViewById(R.id.show_pass_btn).performClick();
        assertEquals(PasswordTransformationMethod.getInstance(), password.getTransformationMethod());
    }
}
