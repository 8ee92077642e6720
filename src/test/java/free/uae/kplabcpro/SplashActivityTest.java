package free.uae.kplabcpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.utils.UserDefaults;

import free.uae.kplabcpro.activity.DemoActivity;
import free.uae.kplabcpro.activity.LoginActivity;
import free.uae.kplabcpro.activity.SplashActivity;
import free.uae.kplabcpro.vpn.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public TemporaryFolder firestore = new TemporaryFolder();
    Application app;

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        AppStart.hostService(app);
        System.setProperty("firestore.dir", firestore.getRoot().getPath());
        Application.isConnected = false;
    }

    void writeConfig(String json) throws Exception {
        File file = new File(firestore.getRoot(), "app/config.json");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), json);
    }

    @Test
    public void firstStartSavesConfigAndOpensLogin() throws Exception {
        writeConfig("{\"so_url\": \"http://localhost:1/login\", \"show_ads\": true, \"push_url\": \"http://localhost:1/push\","
                + " \"privacyUrl\": \"http://p\", \"aboutUrl\": \"http://a\", \"termUrl\": \"http://t\", \"faqUrl\": \"http://f\","
                + " \"disclaimerUrl\": \"http://d\"}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Version: 1.0.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(LoginActivity.class.getName(), AppStart.opened(splash));
        UserDefaults defaults = new UserDefaults(app);
        assertEquals("http://localhost:1/login", defaults.getConfigURL());
        assertTrue(defaults.isShowAds());
        assertEquals("http://localhost:1/push", defaults.getPushUrl());
        assertEquals("http://p", defaults.getPrivacyUrl());
        assertEquals("http://d", defaults.getDisclaimerUrl());
        assertTrue(app.getSharedPreferences("UserDefaults", 0).getAll().values().containsAll(List.of("http://a", "http://t", "http://f")));
    }

    @Test
    public void missingOrBrokenConfigShowsToastAndSavesNothing() throws Exception {
        for (String config : new String[]{null, "not json"}) {
            if (config != null) {
                writeConfig(config);
            }
            ShadowToast.reset();
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertNull(AppStart.opened(splash));
            assertEquals("Somethings wrong with google.", ShadowToast.getTextOfLatestToast());
            assertEquals("", new UserDefaults(app).getConfigURL());
        }
    }

    static void loggedInWithLists(UserDefaults defaults) {
        defaults.setConfigURL("http://localhost:1/login");
        defaults.setDuServerList("localhost:4443");
        defaults.setLoggedIn(true);
        defaults.setValidity("31-Dec-2099");
        defaults.setServerList("[]");
        defaults.save();
    }

    @Test
    public void loggedInStartWithVpnOffOpensDashboard() {
        loggedInWithLists(new UserDefaults(app));
        assertEquals(DemoActivity.class.getName(), AppStart.opened(Robolectric.buildActivity(SplashActivity.class).setup().get()));
    }

    @Test
    public void pendingAutoLogoutWithVpnOffClearsSessionAndOpensLogin() {
        UserDefaults defaults = new UserDefaults(app);
        loggedInWithLists(defaults);
        defaults.setShouldAutoLogout(true);
        defaults.save();
        assertEquals(LoginActivity.class.getName(), AppStart.opened(Robolectric.buildActivity(SplashActivity.class).setup().get()));
        assertFalse(defaults.isLoggedIn());
        assertFalse(defaults.shouldAutoLogout());
        assertEquals("", defaults.getDUServerList());
        assertEquals("", defaults.getValidity());
    }
}
