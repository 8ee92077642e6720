/*
 * Checks the timed logout and the ad gate in Robolectric. Each case starts logged in with one
 * server entry and with the static flags cleared. The first case lets WorkManager run AutoLogout
 * and waits for the mark. The second marks the session and expects the dashboard to open login and
 * wipe the session. The third opens the dashboard three times, changing the saved ad settings
 * between openings.
 */
package free.uae.kplabcpro;

import static free.uae.kplabcpro.DemoActivityTest.loggedIn;
import static free.uae.kplabcpro.DemoActivityTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.utils.AutoLogout;
import app.utils.TimeInterval;
import app.utils.UserDefaults;

import free.uae.kplabcpro.activity.DemoActivity;
import free.uae.kplabcpro.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoLogoutAndAdsTest {

    Application app;
    UserDefaults defaults;

    @Before
    public void setUp() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        AppStart.hostService(app);
        // Reset because they are static and would otherwise carry over from earlier cases.
        Application.isConnected = Application.isConnectAttempted = Application.isAdsShown = false;
        defaults = loggedIn(app, server("Dubai du", 2, 1, "localhost:1", ""));
    }

    @Test
    public void autoLogoutWorkMarksTheSession() {
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(AutoLogout.class));
        // The worker runs asynchronously, so the mark is polled for up to five seconds rather than
        // read once.
        assertTrue(AppStart.waitFor(() -> defaults.shouldAutoLogout()));
    }

    @Test
    public void markedSessionWithVpnOffLogsOutOnTheDashboard() {
        defaults.setShouldAutoLogout(true);
        defaults.save();
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        // Besides opening login, the dashboard clears the login flag, the mark and the list that
        // getDUServerList reads, which then reads as "" like any unset string.
        assertEquals(LoginActivity.class.getName(), AppStart.opened(demo));
        assertFalse(defaults.isLoggedIn());
        assertFalse(defaults.shouldAutoLogout());
        assertEquals("", defaults.getDUServerList());
    }

    @Test
    public void adIsAskedForOnlyWhenShownAndDue() {
        Robolectric.buildActivity(DemoActivity.class).setup();
        assertFalse("show_ads off", Application.isAdsShown);

        defaults.setShowAds(true);
        // One minute ahead: ads are on but not yet due.
        defaults.setNextAdTime(TimeInterval.getCurrentTime() + 60_000);
        defaults.save();
        Robolectric.buildActivity(DemoActivity.class).setup();
        assertFalse("next ad still ahead", Application.isAdsShown);

        // One millisecond in the past, so the ad is due.
        defaults.setNextAdTime(TimeInterval.getCurrentTime() - 1);
        defaults.save();
        // read before the bound service's first update, which clears the flag for the next resume
        Robolectric.buildActivity(DemoActivity.class).create().start().resume();
        assertTrue(Application.isAdsShown);
    }
}
