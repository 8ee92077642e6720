package free.uae.kplabcpro;

import static free.uae.kplabcpro.DemoActivityTest.loggedIn;
import static free.uae.kplabcpro.DemoActivityTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.utils.OurUtility;
import app.utils.UserDefaults;

import free.uae.kplabcpro.activity.DemoActivity;
import free.uae.kplabcpro.activity.GrantPermissionsActivity;
import free.uae.kplabcpro.activity.LoginActivity;
import free.uae.kplabcpro.fragment.BottomSheetFragment;
import free.uae.kplabcpro.vpn.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    Application app;

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        AppStart.hostService(app);
        Application.isConnected = Application.isConnectAttempted = false;
    }

    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    static int connectedStateImage(RecyclerView list, int row) {
        ImageView image = list.getChildAt(row).findViewById(R.id.imgConnectedState);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sheetListsMarksSearchesAndPicksAServer() throws Exception {
        UserDefaults defaults = loggedIn(app, server("Dubai du", 2, 1, "localhost:1", ""),
                server("Sharjah plain", 1, 1, "localhost:2", ""), server("Abu Dhabi SSL", 1, 2, "localhost:3", "localhost:4"));
        defaults.setSelectedServerPosition(1);
        defaults.save();
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        demo.findViewById(R.id.rlServerConnected).performClick();
        AppStart.waitFor(() -> !demo.getSupportFragmentManager().getFragments().isEmpty());
        BottomSheetFragment sheet = (BottomSheetFragment) demo.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof BottomSheetFragment).findFirst().get();
        RecyclerView list = laidOut(sheet.getView().findViewById(R.id.rvServersList));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(R.drawable.round_background_white, connectedStateImage(list, 0));
        assertEquals(R.drawable.round_background_selected, connectedStateImage(list, 1));

        ((EditText) sheet.getView().findViewById(R.id.etSearch)).setText("sSl");
        assertTrue(AppStart.waitFor(() -> list.getAdapter().getItemCount() == 1));
        laidOut(list).getChildAt(0).findViewById(R.id.rlCountry).performClick();
        assertEquals("Abu Dhabi SSL", defaults.getServerSelected().ipName);
        assertEquals(0, defaults.getSelectedServerPosition());
        assertEquals(GrantPermissionsActivity.class.getName(), AppStart.opened(demo));
        OurUtility.stop();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerShowsAccountAndRunsItsButtons() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
        for (String validity : new String[]{"01-Jan-2020", format.format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10)))}) {
            UserDefaults defaults = loggedIn(app, server("Dubai du", 2, 1, "localhost:1", ""));
            defaults.setValidity(validity);
            defaults.save();
            DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
            View drawer = demo.getSupportFragmentManager().findFragmentById(R.id.drawer_fragment).getView();
            assertEquals("demo", text(drawer, R.id.tvUserName));
            assertEquals("Expiry Date: " + validity, text(drawer, R.id.tvExpiryDate));
            assertEquals("Version 1.0.0", text(drawer, R.id.tv_version));
            String daysLeft = text(drawer, R.id.tv_remaining_days);
            assertTrue(daysLeft, validity.endsWith("2020") ? daysLeft.matches("-\\d+ day left") : daysLeft.equals("10 days left"));
        }
        UserDefaults defaults = new UserDefaults(app);
        defaults.setPrivacyUrl("http://localhost/privacy");
        defaults.save();
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        demo.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("Username : demo\nPassword : secret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        demo.findViewById(R.id.btn_privacy).performClick();
        Intent privacy = shadowOf(demo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://localhost/privacy", privacy.getDataString());

        demo.findViewById(R.id.btn_logout).performClick();
        assertEquals(LoginActivity.class.getName(), AppStart.opened(demo));
        assertFalse(defaults.isLoggedIn());
        assertEquals("", defaults.getValidity());
    }
}
